/*
 * Stand-in for the Firebase instance id part that reads the registration reply, which the given
 * BundleContinuation calls: the token from the reply Bundle, or an IOException with its error.
 */
package com.google.firebase.iid;

import android.os.Bundle;

import java.io.IOException;

final class zzr {
    private final FirebaseInstanceId owner;

    zzr(FirebaseInstanceId owner) {
        this.owner = owner;
    }

    static String zza(zzr owner, Bundle reply) throws IOException {
        if (reply == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String token = reply.getString("registration_id");
        if (token == null) {
            throw new IOException(reply.getString("error", "INVALID_REPLY"));
        }
        return token;
    }
}
