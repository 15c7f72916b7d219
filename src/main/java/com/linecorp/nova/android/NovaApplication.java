package com.linecorp.nova.android;

import android.app.Application;

public class NovaApplication extends Application 
{
    /**
     * Native code acts only once started and at TRIM_MEMORY_UI_HIDDEN or above.
     */
    @Override
    public void onTrimMemory(int level) {
        NovaNative.onTrimMemory(level);
    }
}
