/*
 * Stand-in for Google Play's in-app billing service (version 3), for runs and
 * tests: a plain in-memory store that sells the SKUs it is given, keeps the
 * purchases and consumes them by their token. Its purchase screen (answer)
 * takes no payment, so the buyer cancels, unless a test's own call sets pays.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {

	public boolean pays = false;

	Context _context;
	List<String> _catalogue;
	// purchase data (JSON) by SKU
	Map<String, String> _owned = new LinkedHashMap<String, String>();
	// SKU by purchase token
	Map<String, String> _tokens = new HashMap<String, String>();
	int _orders = 0;

	public BillingStore(Context context, String... skus) {
		_context = context;
		_catalogue = Arrays.asList(skus);
	}

	static Bundle reply(int response) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", response);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (_catalogue.contains(sku)) {
				// Details hold only productId and type here, while Play's also give price, title
				// and description.
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
			}
		}
		Bundle b = reply(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	// 4: not sold here; 7: already owned
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!_catalogue.contains(sku)) {
			return reply(4);
		}
		if (_owned.containsKey(sku)) {
			return reply(7);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle b = reply(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	// Play's purchase screen: its answer to a buy intent, with the purchase
	// when the buyer pays, else cancelled (RESPONSE_CODE 1)
	public synchronized Intent answer(Intent buyIntent) {
		if (!pays) {
			return new Intent().putExtra("RESPONSE_CODE", 1);
		}
		String data = buy(buyIntent.getStringExtra("packageName"), buyIntent.getStringExtra("sku"), buyIntent.getStringExtra("developerPayload"));
		// There is no INAPP_DATA_SIGNATURE extra here, unlike Play's purchase screen.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
	}

	// Keeps a purchase and returns its data
	public synchronized String buy(String packageName, String sku, String developerPayload) {
		_orders++;
		String token = packageName + "." + sku + "." + _orders;
		String data = "{\"orderId\":" + JSONObject.quote("GPA." + _orders) + ",\"packageName\":" + JSONObject.quote(packageName)
				+ ",\"productId\":" + JSONObject.quote(sku) + ",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"developerPayload\":" + JSONObject.quote(developerPayload)
				+ ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
		_owned.put(sku, data);
		_tokens.put(token, sku);
		return data;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = reply(0);
		// Only the data list is returned here; Play also returns the SKU and signature lists.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_owned.values()));
		return b;
	}

	// 8: no purchase has this token
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String sku = _tokens.remove(purchaseToken);
		if (sku == null) {
			return 8;
		}
		_owned.remove(sku);
		return 0;
	}
}
