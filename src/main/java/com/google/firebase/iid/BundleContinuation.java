/*
 * Adapts a completed Task for the owner it was built with: then() takes the task's Bundle result,
 * rethrowing a stored IOException, and returns what zzr.zza yields for that owner and Bundle.
 */
package com.google.firebase.iid;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

final class BundleContinuation implements Continuation {
    private final zzr owner;
    
    BundleContinuation(zzr owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final Object then(@NonNull Task task) throws Exception {
        Bundle result = (Bundle)((Task<?>)task).getResult(IOException.class);
        return zzr.zza(this.owner, result);
    }
}
