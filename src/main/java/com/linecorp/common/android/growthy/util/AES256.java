/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. A 32-byte key and a
 * block-sized IV are derived by EVP_BytesToKey from a password plus NativeAdapter.getSeed(), using
 * SHA-1 with 5 rounds. The one-argument encrypt and decrypt take the password from
 * NativeAdapter.getKey(); the two-argument forms take it from the caller. Each call derives the
 * key and IV again and reinitialises the single shared Cipher. Any exception is logged and turned
 * into a null result.
 */
package com.linecorp.common.android.growthy.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {

    private static final String TAG = AES256.class.getSimpleName();
    private static final Object sInstanceLock = new Object();
    private static AES256 mInstance = null;
    /**
     * Static and reused by every call on the single instance; set to null when the constructor
     * can't create it.
     */
    private static Cipher m_aesCipher = null;
    private static MessageDigest m_digest = null;
    /**
     * 32 key bytes select AES-256; ROUND is the number of digests computed per derivation block.
     */
    private static final int KEY_SIZE = 32;
    private static final int KEY_INDEX = 0;
    private static final int IV_INDEX = 1;
    private static final int ROUND = 5;

    private AES256() {
        try {
            m_aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            m_digest = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            GLog.e(TAG, "Exception happens:" + e);
            m_aesCipher = null;
            m_digest = null;
        }
    }

    /**
     * Returns null when the cipher or the digest is unavailable. Because mInstance is reset as
     * well, the next call tries construction again.
     */
    public static AES256 getInstance() {
        synchronized (sInstanceLock) {
            if (mInstance == null) {
                mInstance = new AES256();
            }

            if (m_aesCipher == null || m_digest == null) {
                mInstance = null;
            }

            return mInstance;
        }
    }

    public byte[] decrypt(final byte[] aInput) {
        byte[] content = null;

        try {
            // The IV length is the cipher block size, 16 bytes for AES.
            byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE, m_aesCipher.getBlockSize(), m_digest,
                    NativeAdapter.getSeed(), NativeAdapter.getKey().getBytes(), ROUND);
            SecretKeySpec sKey = new SecretKeySpec(keyAndIV[KEY_INDEX], "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyAndIV[IV_INDEX]);

            m_aesCipher.init(Cipher.DECRYPT_MODE, sKey, ivSpec);
            content = m_aesCipher.doFinal(aInput);
        } catch (Exception e) {
            GLog.e(TAG, "Exception happens:" + e);
            content = null;
        }
        return content;
    }

    public byte[] decrypt(final byte[] aKey, final byte[] aInput) {
        byte[] content = null;

        try {
            byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE, m_aesCipher.getBlockSize(), m_digest,
                    NativeAdapter.getSeed(), aKey, ROUND);
            SecretKeySpec sKey = new SecretKeySpec(keyAndIV[KEY_INDEX], "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyAndIV[IV_INDEX]);

            m_aesCipher.init(Cipher.DECRYPT_MODE, sKey, ivSpec);
            content = m_aesCipher.doFinal(aInput);
        } catch (Exception  e) {
            GLog.e(TAG, "Exception happens:" + e);
            content = null;
        }
        return content;
    }

    public byte[] encrypt(final byte[] aInput) {
        byte[] content = null;

        try {
            byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE, m_aesCipher.getBlockSize(), m_digest,
                    NativeAdapter.getSeed(), NativeAdapter.getKey().getBytes(), ROUND);
            SecretKeySpec sKey = new SecretKeySpec(keyAndIV[KEY_INDEX], "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyAndIV[IV_INDEX]);

            m_aesCipher.init(Cipher.ENCRYPT_MODE, sKey, ivSpec);
            content = m_aesCipher.doFinal(aInput);
        } catch (Exception e) {
            GLog.e(TAG, "Exception happens:" + e);
            content = null;
        }

        return content;
    }

    public byte[] encrypt(final byte[] aKey, final byte[] aInput) {
        byte[] content = null;

        try {
            byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE, m_aesCipher.getBlockSize(), m_digest,
                    NativeAdapter.getSeed(), aKey, ROUND);
            SecretKeySpec sKey = new SecretKeySpec(keyAndIV[KEY_INDEX], "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyAndIV[IV_INDEX]);

            m_aesCipher.init(Cipher.ENCRYPT_MODE, sKey, ivSpec);
            content = m_aesCipher.doFinal(aInput);
        } catch (Exception e) {
            GLog.e(TAG, "Exception happens:" + e);
            content = null;
        }

        return content;
    }

    /**
     * Fills key and then iv from a chain of digest blocks. Each block hashes the previous block
     * (from the second block on), then data, then the first 8 salt bytes, and rehashes the result
     * count-1 more times. With SHA-1 (20 bytes), key_len 32 and iv_len 16: block 1 gives
     * key[0..19]; block 2 gives key[20..31] and iv[0..7]; block 3 gives iv[8..15], and its last 12
     * bytes are unused.
     */
    public static byte[][] EVP_BytesToKey(int key_len, int iv_len, MessageDigest md, byte[] salt,
            byte[] data, int count) {

        byte[][] both = new byte[2][];
        byte[] key = new byte[key_len];
        int key_ix = 0;
        byte[] iv = new byte[iv_len];
        int iv_ix = 0;
        both[0] = key;
        both[1] = iv;
        byte[] md_buf = null;
        int nkey = key_len;
        int niv = iv_len;
        // With no data, both arrays are returned unfilled and no digest is computed.
        if (data == null) {
            return both;
        }
        int addmd = 0;

        for (;;) {
            md.reset();
            if (addmd++ > 0) {
                md.update(md_buf);
            }

            md.update(data);

            if (null != salt) {
                // Only the first 8 bytes of the salt take part, whatever its length.
                md.update(salt, 0, 8);
            }

            md_buf = md.digest();

            // Together with the digest above, this yields count digests per block.
            for (int i = 1; i < count; i++) {
                md.reset();
                md.update(md_buf);
                md_buf = md.digest();
            }
            int i = 0;

            if (nkey > 0) {
                for (;;) {
                    if (nkey == 0) {
                        break;
                    }
                    if (i == md_buf.length) {
                        break;
                    }
                    key[key_ix++] = md_buf[i];
                    nkey--;
                    i++;
                }
            }

            // The IV takes only bytes this block has left after the key is complete, so in a block
            // that fills the key, bytes beyond it go to the IV.
            if (niv > 0 && i != md_buf.length) {
                for (;;) {
                    if (niv == 0) {
                        break;
                    }
                    if (i == md_buf.length) {
                        break;
                    }
                    iv[iv_ix++] = md_buf[i];
                    niv--;
                    i++;
                }
            }

            if (nkey == 0 && niv == 0) {
                break;
            }
        }

        // Clears the last digest block, which holds derivation output.
        for (int i = 0; i < md_buf.length; i++) {
            md_buf[i] = 0;
        }

        return both;
    }
}
