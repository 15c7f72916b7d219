/*
 * Holds one sequential-flow event and converts it to the JSON object that GrowthyOnlineManager
 * queues; the name is fixed, while value, user state and extra vary.
 */
package com.linecorp.common.android.growthy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class GrowthySequentialEvent extends GrowthyEvent {
	private String mName;
	private String mValue;
	private int mUserState;
	private Map<String, String> mExtra;
	
	public GrowthySequentialEvent(String value, int userState, Map<String, String> extra) {
		super();
		
		// Every instance gets the same name, sent as seqName.
		mName = "INFLOW_SEQUENTIAL";
		mValue = value;
		mUserState = userState;
		mExtra = extra;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
	
	public int getUserState() {
		return mUserState;
	}
	
	public Map<String, String> getExtra() {
		return mExtra;
	}

	/**
	 * extra is always written, as an empty object when the map is null; a null map gives
	 * "extra":{}.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject body = new JSONObject();
		body.put("seqName", mName);
		body.put("seqValue", mValue);
		body.put("userState", mUserState);
		
		JSONObject extra = new JSONObject();
		if (mExtra != null) {
			for (Map.Entry<String, String> entry: mExtra.entrySet()) {
				extra.put(entry.getKey(), entry.getValue());
			}
		}
		
		body.put("extra", extra);
		
		return body;
	}
}
