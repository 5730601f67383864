/*
 * Wraps the billing binder for the activity. startSetup binds the service and keeps it in _service
 * once it connects, and every later call goes through that field. A purchase takes two calls:
 * launchPurchaseFlow keeps the request code and listener, then the activity passes its
 * onActivityResult to handleActivityResult, which parses the purchase and calls that listener
 * once. queryInventory and its async form fill an Inventory with the owned purchases and, when
 * asked, the SKU details. consumeAsync releases a purchase by its token, and dispose unbinds the
 * service and drops the shared state.
 */
package fr.mivodor.donate.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// The app's in-app billing helper: talks to Google Play's billing service
// (version 3) through its binder interface. Listeners are called on the main
// thread. No signature check is done: the activity checks the developer payload.
public class IabHelper {

	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Indexed by Play's code, so each entry sits at its own number: code 7 reads entry 7, "7:Item
	 * Already Owned".
	 */
	static final String[] RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
			+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	/**
	 * Indexed by -1000 minus the helper's code, so -1005 gives index 5, "-1005:User cancelled".
	 * Entry 0 keeps the indexes aligned.
	 */
	static final String[] IABHELPER_RESPONSES = ("0:OK/-1001:Remote exception/-1002:Bad response received/"
			+ "-1003:Unknown/-1004:Send intent failed/-1005:User cancelled").split("/");

	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Always the application context (see the constructor). It is used for binding, unbinding and
	 * the package name sent with each billing call.
	 */
	Context _context;
	/**
	 * Set when the connection is made and cleared on disconnect or dispose. Every billing call
	 * goes through it, so they must wait for setup's listener.
	 */
	IInAppBillingService _service;
	ServiceConnection _serviceConn;
	/**
	 * The request code and listener of the purchase in progress. A second launchPurchaseFlow
	 * replaces both.
	 */
	int _requestCode;
	OnIabPurchaseFinishedListener _purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		_context = ctx.getApplicationContext();
	}

	/**
	 * Checks the helper's negative codes first, then Play's. Anything outside both tables becomes
	 * "<code>:Unknown": for example -999, 9, or -1006, whose index 6 is past the end.
	 */
	public static String getResponseDesc(int code) {
		if (code <= -1000 && -1000 - code < IABHELPER_RESPONSES.length) {
			return IABHELPER_RESPONSES[-1000 - code];
		}
		if (code >= 0 && code < RESPONSES.length) {
			return RESPONSES[code];
		}
		return code + ":Unknown";
	}

	// Binds Play's billing service and checks that it sells in-app items
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// After Play drops the binding, later calls see null. Setup is not retried here.
				_service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				_service = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks for version 3 with in-app items. The listener gets Play's raw answer,
					// so 0 means usable and any other code is a setup failure.
					int response = _service.isBillingSupported(3, _context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// bindService answers false when nothing handles the intent, and the listener then hears 3
		// at once. Only a bound connection is kept, so dispose unbinds only what was bound.
		if (_context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			_serviceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		Log.d(TAG, "Disposing.");
		// A second call finds _serviceConn null and skips the unbind.
		if (_serviceConn != null) {
			_context.unbindService(_serviceConn);
		}
		_serviceConn = null;
		_service = null;
		_purchaseListener = null;
	}

	// Starts Play's purchase screen; its answer comes back through
	// handleActivityResult
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Any code but 0, such as 7 for an item already owned, goes straight to the listener
			// with no Purchase. Nothing is kept for handleActivityResult.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the screen opens, because its answer arrives later through the
			// activity's onActivityResult.
			_requestCode = requestCode;
			_purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a stray result with this request code is not taken as this
			// purchase's result.
			_purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	// Returns false when the result is not the purchase flow's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes, and results that arrive after the listener was used or
		// dropped by dispose. The caller then handles the result itself.
		if (requestCode != _requestCode || _purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		// Cleared before the call, so each launch reports at most one result.
		_purchaseListener = null;

		// Missing data becomes -1002. A data intent without RESPONSE_CODE counts as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancel wins over the response code. Play's code-1 answer comes with RESULT_CANCELED and
		// is reported as -1005.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Any other result code, or RESULT_OK with a nonzero code, reports the code read
			// above.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			try {
				// Only JSON that fails to parse turns a success into -1002.
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	// The purchases owned and, when asked, the details of the SKUs listed
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// Called once with a null continuation token, so only this reply's list is read.
			Bundle owned = _service.getPurchases(3, _context.getPackageName(), ITEM_TYPE_INAPP, null);
			checkResponse(owned, "Error refreshing inventory (querying owned items).");
			for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				Purchase p = new Purchase(json);
				// Keyed by SKU, so when two purchases share an SKU the later one is kept.
				inv._purchaseMap.put(p.getSku(), p);
			}
			if (querySkuDetails) {
				Bundle query = new Bundle();
				// moreSkus is copied into the list Play reads, so it must be non-null when details
				// are asked for.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = _service.getSkuDetails(3, _context.getPackageName(), ITEM_TYPE_INAPP, query);
				checkResponse(details, "Error refreshing inventory (querying prices of items).");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails d = new SkuDetails(json);
					inv._skuMap.put(d._sku, d);
				}
			}
		} catch (RemoteException e) {
			// Either failure discards the partly filled Inventory, and the caller gets only a code
			// and a message.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	/**
	 * Turns a nonzero RESPONSE_CODE into an IabException that carries that code. For example, 6
	 * from getPurchases becomes a failure reading "6:Error". A bundle without the key reads as 0
	 * and passes.
	 */
	void checkResponse(Bundle bundle, String message) throws IabException {
		int response = bundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, message);
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			// Set in the background and read in onPostExecute, which AsyncTask runs after
			// doInBackground. It stays null when the query failed.
			Inventory _inv;

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					_inv = queryInventory(querySkuDetails, moreSkus);
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (IabException e) {
					// Billing errors come back as results, not exceptions, so a failed query still
					// reaches the listener, with a null Inventory.
					return e.getResult();
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, _inv);
			}
		}.execute();
	}

	// A purchase that Play no longer has (null) is refused by Play
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// Play answers 0 once the token is consumed. A nonzero code, such as 8 for an
					// unknown token, becomes a failed result.
					int response = _service.consumePurchase(3, _context.getPackageName(), purchase == null ? null : purchase._token);
					return new IabResult(response, "Consume");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The same Purchase object is handed back, so the listener can tell which item the
				// result is for.
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}
}
