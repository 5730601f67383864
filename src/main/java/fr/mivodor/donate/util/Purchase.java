/*
 * Parses one purchase's JSON text into its order, package, SKU, payload and token fields, and
 * keeps the raw text for getOriginalJson.
 */
package fr.mivodor.donate.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Play returns it (INAPP_PURCHASE_DATA)
public class Purchase {

	String _orderId;
	String _packageName;
	String _sku;
	String _developerPayload;
	/**
	 * Has no getter; consumeAsync reads it directly within the package.
	 */
	String _token;
	String _originalJson;

	public Purchase(String json) throws JSONException {
		_originalJson = json;
		// Only malformed JSON throws. optString returns a default for missing keys instead of
		// failing.
		JSONObject o = new JSONObject(json);
		_orderId = o.optString("orderId");
		_packageName = o.optString("packageName");
		_sku = o.optString("productId");
		_developerPayload = o.optString("developerPayload");
		_token = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getPackageName() {
		return _packageName;
	}

	public String getSku() {
		return _sku;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getOriginalJson() {
		return _originalJson;
	}
}
