/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): the intent that opens
 * the stand-in login screen for a channel and the asked permissions.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class LineLoginApi {
    public static Intent getLoginIntent(Context context, LineAuthenticationConfig config,
                                        List<String> permissions) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_CHANNEL_ID, config.getChannelId());
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        return intent;
    }
}
