package com.linecorp.nova.android;

import android.app.Application;

public class NovaApplication extends Application 
{
    /**
     * Native code acts only once started and at TRIM_MEMORY_UI_HIDDEN or above. The base call
     * hands the event on to the registered component callbacks.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NovaNative.onTrimMemory(level);
    }
}
