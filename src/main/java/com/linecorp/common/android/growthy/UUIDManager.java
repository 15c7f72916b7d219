/*
 * Keeps one device identifier per process and caches it in a static field. get() returns the
 * cached value, or calls init(), which first reads an encrypted JSON file under external storage
 * (or app-private preferences when that file is absent or can't be opened) and, only if nothing is
 * found, creates and stores a new random id. The file is written under an exclusive file lock; if
 * the file can't be opened, the id is put in preferences with a "G_" prefix instead. A failed
 * store leaves the cache null, so the next get() tries the whole sequence again.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.AES256;
import com.linecorp.common.android.growthy.util.GLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class UUIDManager {

    // Log tag
    private static final String TAG = UUIDManager.class.getSimpleName();

    // Keychain file name and the JSON key holding the UUID.
    private static final String FNAME = "com.linecorp.trident.keychain";
    private static final String UUID_KEY = "com.linecorp.trident.uuid";
    // Directory under external storage that holds the keychain file.
    private static final String FNAME_SD_SUBDIR = "/ZW4U99SQQ3.com.linecorp.trident.shared";

    /**
     * Cached id, shared by get(), init() and makeAndSave(); it stays null until a load or a store
     * succeeds.
     */
    private static String mUUID = null;
    /**
     * tryLock attempts per store; a sleep follows every failed attempt, the last one included, so
     * a busy lock costs 5 × 100 = 500 ms before the write is given up.
     */
    private static final int MAX_RETRY_TIMES = 5;
    private static final int SLEEP_TIME_MILLISECONDS = 100;

    private static final Object sInstanceLock = new Object();

    private UUIDManager() {
    }

    /**
     * Order matters: an id already on disk or in preferences is reused, and a new one is generated
     * only when loading returns null. A keychain file that fails to decrypt or parse also yields
     * null, so it is overwritten with a fresh id.
     */
    synchronized private static String init(final Context context) {
        if (mUUID != null) {
            return mUUID;
        }

        mUUID = loadFromSharedKeyChain(context);
        GLog.d(TAG, "loadFromSharedKeyChain uuid:" + mUUID);
        if (mUUID == null) {
            mUUID = makeAndSave(context);
        }

        return mUUID;
    }

    /**
     * Returns null when no id could be loaded or stored; callers must allow for that.
     */
    public static String get(final Context context) {
        synchronized (sInstanceLock) {
            return (mUUID == null ? init(context) : mUUID);
        }
    }

    private static String makeAndSave(final Context context) {
        String uuid = null;

        // Called from init() only while mUUID is null, so this path always generates. Example:
        // "550e8400-e29b-41d4-a716-446655440000" becomes the 32-character
        // "550e8400e29b41d4a716446655440000".
        if (mUUID == null) {
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
        } else {
            uuid = mUUID;
        }

        GLog.d(TAG, "makeAndSave uuid:" + uuid);

        String new_uuid = storeUUIDToSharedKeyChain(context, uuid);

        // An empty string from the store means failure and is mapped to null, both for the caller
        // and for the cache.
        uuid = TextUtils.isEmpty(new_uuid) ? null : new_uuid;

        mUUID = !TextUtils.isEmpty(new_uuid) ? new_uuid : null;

        return uuid;
    }

    private static String loadFromSharedKeyChain(final Context context) {
        String uuid = null;

        // Get the shared keychain path.
        File f = new File(getSharedKeyChainPath(), FNAME);

        if (f.exists()) {
            // The whole file is read into one buffer sized to its length, because the cipher needs
            // the full ciphertext at once.
            int size = (int) f.length();
            byte[] bytes = new byte[size];

            RandomAccessFile rf = null;

            try {
                rf = new RandomAccessFile(f, "r");
                rf.readFully(bytes);

                byte[] decBytes = AES256.getInstance().decrypt(bytes);

                if (decBytes != null) {
                    JSONTokener tokenizer = new JSONTokener(new String(decBytes));
                    // The file must hold a single JSON object. A missing key makes getString throw
                    // JSONException, which is logged, and null is returned.
                    JSONObject json_obj = (JSONObject) tokenizer.nextValue();

                    uuid = json_obj.getString(UUID_KEY);
                }
            } catch (JSONException e) {
                GLog.e(TAG, "Failed to parse json data. " + e);
            } catch (FileNotFoundException e) {
                GLog.e(TAG, "File not found exception. " + e);
                GLog.e(TAG, "File Access error, change load location.");

                // The file exists but can't be opened, so the id is looked up where
                // storeUUIDToSharedKeyChain puts it in the same situation.
                SharedPreferences preferences = context.getSharedPreferences(
                        "GROWTHY_Terminal_ID", Context.MODE_PRIVATE);
                uuid = preferences.getString("GROWTHY_Key_Terminal_ID", null);
            } catch (IOException e) {
                GLog.e(TAG, "Failed to read file. " + e);
            } finally {
                try {
                    if (rf != null) {
                        rf.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            // Without the file (external storage not writable) the id lives in the preferences.
            SharedPreferences preferences = context.getSharedPreferences(
                    "GROWTHY_Terminal_ID", Context.MODE_PRIVATE);
            uuid = preferences.getString("GROWTHY_Key_Terminal_ID", null);
        }

        return uuid;
    }

    private static String storeUUIDToSharedKeyChain(final Context context, String uuid) {
        RandomAccessFile rf = null;
        FileLock lock = null;
        byte[] outBuf = null;

        File f = new File(getSharedKeyChainPath(), FNAME);
        String new_uuid = "";

        // If the directory can't be created, opening the file below throws FileNotFoundException
        // and the preference branch stores the id instead.
        f.getParentFile().mkdirs();

        try {
            rf = new RandomAccessFile(f, "rw");
            JSONObject jsonObj = new JSONObject();

            jsonObj.put(UUID_KEY, uuid);

            outBuf = AES256.getInstance().encrypt(jsonObj.toString().getBytes());

            int tryTimes = 0;
            // tryLock returns null, without blocking, while another process holds the lock.
            while (tryTimes++ < MAX_RETRY_TIMES) {
                lock = rf.getChannel().tryLock();

                if (lock != null) {
                    break;
                }

                Thread.sleep(SLEEP_TIME_MILLISECONDS);
            }

            // If no lock was obtained or encryption returned null, nothing is written and "" is
            // returned as failure.
            if (lock != null) {
                if (outBuf != null) {
                    // Writes from the start of the file, at offset 0.
                    rf.write(outBuf);
                    new_uuid = uuid;
                }
            }
        } catch (JSONException e) {
            GLog.e(TAG, "Failed to create json data. " + e);
        } catch (FileNotFoundException e) {
            GLog.e(TAG, "File not found exception. " + e);
            GLog.e(TAG, "File Access error, change save location.");

            // The prefix is stored as part of the id, and loadFromSharedKeyChain returns it
            // unchanged, e.g. "G_550e8400e29b41d4a716446655440000".
            new_uuid = "G_" + uuid;

            SharedPreferences preferences = context.getSharedPreferences("GROWTHY_Terminal_ID",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("GROWTHY_Key_Terminal_ID", new_uuid);
            // commit() writes synchronously; if it reports failure, "" signals that nothing was
            // stored.
            if (!editor.commit()) {
                new_uuid = "";
            }
        } catch (IOException e) {
            GLog.e(TAG, "Failed to write file. " + e);
        } catch (InterruptedException e) {
            GLog.e(TAG, "Sleep interrupted. " + e);
        } finally {
            try {
                // The lock is released before its channel is closed.
                if (lock != null && lock.isValid()) {
                    lock.release();
                }
                if (rf != null) {
                    rf.close();
                }
            } catch (IOException e) {
            }
        }

        return new_uuid;
    }

    private static String getSharedKeyChainPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + FNAME_SD_SUBDIR;
    }
}
