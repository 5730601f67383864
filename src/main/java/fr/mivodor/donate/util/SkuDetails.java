package fr.mivodor.donate.util;

import org.json.JSONException;
import org.json.JSONObject;

// An SKU that Play sells (one item of getSkuDetails' DETAILS_LIST)
public class SkuDetails {

	String _sku;

	public SkuDetails(String json) throws JSONException {
		// Unlike Purchase, a missing productId throws here, which fails the whole inventory query.
		_sku = new JSONObject(json).getString("productId");
	}
}
