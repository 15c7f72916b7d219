package com.linecorp.common.android.growthy;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Public entry of the tracking client: each call posts one event on the GrowthyContext's bus,
 * handled by GrowthyOnlineManager.
 */
public class GrowthyManager {

    /**
     * Picks the collector server.
     */
    public enum GrowthyPhase {
        REAL, ALPHA, SANDBOX
    }

    public enum LoginType {
        BEFORE_LOGIN(0);

        private final int mValue;

        LoginType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Configuration read by GrowthyContext. An empty market code falls back to "gp".
     */
    public static class GrowthyProperty {
        public String mAppID;
        public GrowthyPhase mPhase;
        public String mMarketCode;
        public boolean mTrackAllUser;
        public boolean mTrackPurchase;
    }

    private GrowthyContext mContext;
    private GrowthyOnlineManager mOnlineManager;

    public GrowthyManager(Context context, GrowthyProperty property) {
        mContext = new GrowthyContext(context.getApplicationContext(), property);
        mOnlineManager = new GrowthyOnlineManager(mContext);
        mContext.getEventBus().register(mOnlineManager);
    }

    /**
     * True only for the first GrowthyManager created after install.
     */
    public boolean isFirstExecuted() {
        return mContext.isFirstExecuted();
    }

    public void start() {
        mContext.setStarted(true);
        mContext.getEventBus().post(new GrowthyStartEvent());
    }

    public void stop() {
        mContext.setStarted(false);
        mContext.getEventBus().post(new GrowthyStopEvent());
    }

    /**
     * Queued until the next flush or start.
     */
    public void trackCustomEvent(String name, Map<String, String> extra) {
        mContext.getEventBus().post(new GrowthyCustomEvent(name, extra));
    }

    /**
     * Queued until the next flush or start.
     */
    public void trackSequentialEvent(String value, int userState, Map<String, String> extra) {
        mContext.getEventBus().post(new GrowthySequentialEvent(value, userState, extra));
    }

    public void sendProfile(JSONObject profile, boolean isUpdate) {
        mContext.getEventBus().post(new GrowthyProfileEvent(profile, isUpdate));
    }

    /**
     * Ignored unless the property's mTrackPurchase is set.
     */
    public void trackPurchase(JSONObject purchase) {
        if (mContext.isTrackPurchase()) {
            mContext.getEventBus().post(new GrowthyPurchaseEvent(purchase));
        }
    }

    public void flushAllEvents() {
        mContext.getEventBus().post(new GrowthyFlushAllEvent());
    }

    /**
     * The old user's play time and queued events are sent before the change, the new user's
     * return time, advertising id and heartbeat after it.
     */
    public void changeUserId(String userId) {
        mContext.getEventBus().post(new GrowthyWillUserChangeEvent());
        mContext.setUserId(userId);
        mContext.getEventBus().post(new GrowthyDidUserChangeEvent());
    }
}
