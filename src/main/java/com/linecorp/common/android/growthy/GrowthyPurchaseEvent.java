/*
 * Carries one purchase JSON object over the bus to GrowthyOnlineManager, which sends it unchanged.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

final class GrowthyPurchaseEvent extends GrowthyEvent {
	private JSONObject mPurchase;
	
	public GrowthyPurchaseEvent(JSONObject purchase) {
		super();
		
		mPurchase = purchase;
	}
	
	public JSONObject getmPurchase() {
		return mPurchase;
	}
}
