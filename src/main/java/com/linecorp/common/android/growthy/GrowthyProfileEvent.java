package com.linecorp.common.android.growthy;

import org.json.JSONObject;

/**
 * Holds the profile JSON as passed in and whether it updates the stored profile.
 */
final class GrowthyProfileEvent extends GrowthyEvent {
	private JSONObject mProfile;
	private boolean mIsUpdate;

	public GrowthyProfileEvent(JSONObject profile, boolean isUpdate) {
		super();

		mProfile = profile;
		mIsUpdate = isUpdate;
	}

	public JSONObject getProfile() {
		return mProfile;
	}

	public boolean isUpdate() {
		return mIsUpdate;
	}
}
