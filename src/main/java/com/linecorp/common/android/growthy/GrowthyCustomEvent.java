/*
 * Holds one custom event's name and extra map and turns them into the JSON body {"eventName":
 * name, "extra": {...}}. Extra's values are copied as strings, so {"step":"3"} becomes
 * "extra":{"step":"3"}.
 */
package com.linecorp.common.android.growthy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class GrowthyCustomEvent extends GrowthyEvent {
	private String mName;
	private Map<String, String> mExtra;

	public GrowthyCustomEvent(String name, Map<String, String> extra) {
		super();

		mName = name;
		// Only the reference to the map is kept, and it is read when toJsonObject runs, so changes
		// made to the map after tracking appear in the sent event.
		mExtra = extra;
	}

	/**
	 * A null extra map becomes an empty object, so "extra" is always present.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject body = new JSONObject();
		body.put("eventName", mName);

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
