/*
 * Lets the user make in-app donations, shows which donations are already owned, and reports each
 * verified purchase to a remote server. onCreate sets up the billing helper asynchronously; the
 * inventory query then fills the donate rows through checkSKU and checks older SKUs through
 * silentCheckSKU without touching any view. A purchase goes from makeDonation through the purchase
 * listener to UpsertPurchase, which posts the purchase details and, on HTTP 200 or 201, stores 1
 * under the SKU in the "Settings" preferences so later inventory checks skip the post. _currentSku
 * is shared state that ties the latest click or owned purchase to its row of views.
 * onActivityResult must forward results to the helper for a purchase flow to finish.
 */
package fr.mivodor.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fr.mivodor.donate.util.IabException;
import fr.mivodor.donate.util.IabHelper;
import fr.mivodor.donate.util.IabResult;
import fr.mivodor.donate.util.Inventory;
import fr.mivodor.donate.util.Purchase;
import fr.mivodor.donate.util.SkuDetails;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockActivity extends Activity {

	// Debug tag, for logging
	static final String TAG = "UnlockActivity";

	// UI
	static final int COLOR_ACTIVE = Color.parseColor("#FFFFFF");
	static final int COLOR_INACTIVE = Color.parseColor("#CCCCCC");
	static final int COLOR_LABEL_DONE = Color.parseColor("#669900");
	static final int COLOR_LABEL_DEFAULT = Color.parseColor("#000000");

	/**
	 * These three SKUs have their own rows on screen; the m_donate_* SKUs checked in the inventory
	 * listener have none.
	 */
	static final String SKU_DONATE_001 = "m_esd_001";
	static final String SKU_DONATE_002 = "m_esd_002";
	static final String SKU_DONATE_005 = "m_esd_005";

	AdView _adView;
	/**
	 * Set to null in onDestroy; every async listener tests for null first so a callback that
	 * arrives after disposal returns without touching views.
	 */
	IabHelper _iabHelper;
	// UI element of the SKU currently being bought or consumed
	UIelement _currentSku = null;
	/**
	 * Maps a SKU to 1 once the server has accepted its purchase; a missing key reads as 0, meaning
	 * not yet registered.
	 */
	SharedPreferences _settings;

	/**
	 * Groups a SKU with the view ids of its row: the label whose color marks the state, the donate
	 * button, the done marker and the consume button.
	 */
	class UIelement {
		public String sku;
		public int idTypeLabel;
		public int idBtn;
		public int idLabel;
		public int idConsume;

		public UIelement(String sk, int typeLabel, int btn, int label, int consume) {
			sku = sk;
			idTypeLabel = typeLabel;
			idBtn = btn;
			idLabel = label;
			idConsume = consume;
		}
	}

	/**
	 * The test SKU and SKU_DONATE_001 share the first row's views. getUIElement returns the first
	 * match in this order, so either SKU resolves to that row.
	 */
	UIelement uiElements[] = { 
			new UIelement("android.test.purchased", R.id.ui_tv_label_1, R.id.ui_btn_donate_1, R.id.ui_ok_1, R.id.ui_consume_1),
			new UIelement(SKU_DONATE_001, R.id.ui_tv_label_1, R.id.ui_btn_donate_1, R.id.ui_ok_1, R.id.ui_consume_1),
			new UIelement(SKU_DONATE_002, R.id.ui_tv_label_2, R.id.ui_btn_donate_2, R.id.ui_ok_2, R.id.ui_consume_2),
			new UIelement(SKU_DONATE_005, R.id.ui_tv_label_5, R.id.ui_btn_donate_5, R.id.ui_ok_5, R.id.ui_consume_5) };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_es);

		// Must be loaded before billing setup starts, because the listeners reached from setup
		// read and write these preferences.
		_settings = getSharedPreferences("Settings", MODE_PRIVATE);

		String base64EncodedPublicKey = getEncodedPublicKey();

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		_iabHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener will be
		// called once setup completes.
		_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				// On failure nothing is queried, so the ui_wait view stays visible and no row is
				// updated.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (_iabHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of the
				// user's current purchases.
				Log.d(TAG, "Setup successful. Querying inventory.");
				List<String> skus = Skus.getAllSkus();

				// The listener needs SKU details in the inventory, since checkSKU hides any donate
				// button whose SKU has no details.
				_iabHelper.queryInventoryAsync(true, skus, _queryInventoryListener);
			}
		});

		// Banner ad
		if (Config.SHOW_ADS) {
			_adView = new AdView(this);
			_adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			_adView.setAdSize(AdSize.SMART_BANNER);
			// The banner is only created when Config.SHOW_ADS is set; otherwise _adView stays
			// null, which the lifecycle methods below check.
			LinearLayout ll = findViewById(R.id.ui_p_ads);
			ll.addView(_adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			_adView.loadAd(adRequest);
		}
	}

	@Override
	protected void onPause() {
		if (_adView != null) {
			_adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (_adView != null) {
			_adView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (_adView != null) {
			_adView.destroy();
		}
		_adView = null;

		// very important:
		Log.d(TAG, "Destroying helper.");
		// Nulling the field after dispose is what the listeners' null checks rely on to detect
		// disposal.
		if (_iabHelper != null) {
			_iabHelper.dispose();
			_iabHelper = null;
		}
		super.onDestroy();
	}

	private Boolean donationRegisteredLocally(String sku) {
		// Any stored value above 0 counts as registered; registerDonationLocally only ever stores
		// 1.
		return getDonationSettings(sku) > 0;
	}

	private int getDonationSettings(String sku) {
		return _settings.getInt(sku, 0);
	}

	private void registerDonationLocally(String sku) {
		SharedPreferences.Editor e = _settings.edit();
		e.putInt(sku, 1);
		e.commit();
	}

	/**
	 * Removing the key makes getDonationSettings fall back to 0, so a repurchase of the same SKU
	 * is posted to the server again.
	 */
	private void consumeDonationLocally(String sku) {
		SharedPreferences.Editor e = _settings.edit();
		e.remove(sku);
		e.commit();
	}

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener _queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (_iabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				// complain only shows a dialog outside release mode; in release mode the user sees
				// no message, and the wait view stays up.
				complain("Failed to query inventory: " + result);
				return;
			}

			if (result.isSuccess()) {
				Log.d(TAG, "Query inventory was successful.");

				// Check the donation SKUs
				checkSKU(inv, SKU_DONATE_001, R.id.ui_tv_label_1, R.id.ui_btn_donate_1, R.id.ui_ok_1);
				// Each row's button tag, visibility and colors are set from the inventory; rows
				// are handled independently.
				checkSKU(inv, SKU_DONATE_002, R.id.ui_tv_label_2, R.id.ui_btn_donate_2, R.id.ui_ok_2);
				checkSKU(inv, SKU_DONATE_005, R.id.ui_tv_label_5, R.id.ui_btn_donate_5, R.id.ui_ok_5);

				// Older SKUs have no views; an owned, verified one is only reported to the server
				// if it has not been registered locally.
				silentCheckSKU(inv, "m_donate_001");
				silentCheckSKU(inv, "m_donate_002");
				silentCheckSKU(inv, "m_donate_005");
				silentCheckSKU(inv, "m_donate_010");

				// The wait view is hidden only after a successful query.
				findViewById(R.id.ui_wait).setVisibility(View.GONE);
			}
		}
	};

	// User clicked a donate button; the SKU is stored in the button's tag
	public void makeDonation1(View v) {
		// The tag was set by checkSKU and may be the test SKU in place of SKU_DONATE_001 when
		// Config.USE_TEST_SKU is set.
		String sku = v.getTag().toString();
		makeDonation(sku);
	}

	public void onConsumeClick(View v) {

		
		// The consume view's tag is set by checkSKU or the purchase listener to the SKU of the
		// owned purchase.
		final String sku = v.getTag().toString();

		List<String> lst = new ArrayList<String>();
		lst.add(sku);

		_currentSku = getUIElement(sku);

		try {
			// Reads the current purchase for this one SKU before consuming it; if this throws
			// IabException, the trace is printed and nothing is consumed.
			Inventory inv = _iabHelper.queryInventory(false, lst);
			Purchase p = inv.getPurchase(sku);

			_iabHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (result.isFailure()) {
						complain("failed to consume : " + sku);
					} else {
						// Reads _currentSku when the callback runs, so the row reset is the one
						// set by this click unless another click replaced it first.
						if (_currentSku != null) {
							findViewById(_currentSku.idConsume).setVisibility(View.GONE);
							((TextView) findViewById(_currentSku.idTypeLabel)).setTextColor(COLOR_LABEL_DEFAULT);
							findViewById(_currentSku.idBtn).setClickable(true);
							findViewById(_currentSku.idLabel).setVisibility(View.GONE);
						}

						consumeDonationLocally(sku);
						alert("consumed");
					}
				}
			});
		} catch (IabException e) {
			e.printStackTrace();
		}

	}

	private void makeDonation(String sku) {

		// The button is disabled while the flow runs; the purchase listener re-enables it when the
		// user cancels.
		_currentSku = getUIElement(sku);
		if (_currentSku != null) {
			findViewById(_currentSku.idBtn).setClickable(false);
		}

		// The developer payload is returned with the purchase and checked by
		// verifyPayload(); 1002 is the purchase request code.
		_iabHelper.launchPurchaseFlow(this, sku, 1002, _purchaseFinishedListener, getPayload());

	}

	/**
	 * verifyPayload compares against the same literal, so the two must change together or every
	 * purchase fails verification.
	 */
	String getPayload() {
		return "payload";
	}

	// Checks that the developer payload of the purchase is the one sent when
	// initiating the purchase
	boolean verifyPayload(Purchase p) {
		return p.getDeveloperPayload().equals("payload");
	}

	// Handles the result of a purchase flow
	IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// if we were disposed of in the meantime, quit.
			if (_iabHelper == null)
				return;

			// A user cancel restores the button; any other failure shows the helper's description
			// of the response code in a dialog.
			if (result.isFailure()) {

				// purchase cancelled by the user
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					alert("Abandon !");
					if (_currentSku != null) {
						findViewById(_currentSku.idBtn).setBackgroundColor(COLOR_ACTIVE);
						findViewById(_currentSku.idBtn).setClickable(true);
					}
				} else {
					failure(IabHelper.getResponseDesc(result.getResponse()));
				}
				return;
			}

			// A purchase whose payload does not match gets no UI update and is not sent to the
			// server.
			if (!verifyPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			if (_currentSku != null) {
				// Status label positive message
				findViewById(_currentSku.idLabel).setVisibility(View.VISIBLE);
				// Label text color
				((TextView) findViewById(_currentSku.idTypeLabel)).setTextColor(COLOR_LABEL_DONE);
			}

			// The consume button's tag carries the SKU that onConsumeClick reads back.
			if (Config.CONSUME_PURCHASE && _currentSku != null) {
				findViewById(_currentSku.idConsume).setVisibility(View.VISIBLE);
				findViewById(_currentSku.idConsume).setTag(_currentSku.sku);
			}

			alert("Votre versement à été pris en compte !\n\n");
			
			// Server registration runs off the UI thread; the local flag is set only if the server
			// accepts it.
			new UpsertPurchase().execute(purchase);

		}
	};

	/**
	 * Runs the HTTP post in doInBackground and touches preferences and dialogs only in
	 * onPostExecute, on the UI thread.
	 */
	class UpsertPurchase extends AsyncTask<Purchase, Void, Boolean> {

		/**
		 * Saved in doInBackground so onPostExecute knows which SKU to register.
		 */
		String sku = "";

		/**
		 * Holds the status line or exception message; it is shown only outside release mode.
		 */
		public String errorCode = "";

		@Override
		protected Boolean doInBackground(Purchase... params) {
			Boolean b = false;
			// Called with no purchase, the task returns false and registers nothing.
			if (params != null && params.length != 0) {
				Purchase p = params[0];
				sku = p.getSku();

				HttpClient client = new DefaultHttpClient();

				// The endpoint comes from the "donation_server" preference, with a built-in
				// default when it is unset.
				HttpPost request = new HttpPost(_settings.getString("donation_server", "http://donations.example/api/DONATE"));

				JSONObject infos = new JSONObject();
				try {

					infos.put("deviceunid", DeviceTools.getDeviceUnid(UnlockActivity.this));
					infos.put("devicetype", DeviceTools.getDeviceType());
					infos.put("appversion", "2.1");
					infos.put("payload", p.getDeveloperPayload());
					infos.put("orderid", p.getOrderId());
					infos.put("productid", p.getSku());
					infos.put("packagename", p.getPackageName());
					// The raw purchase JSON is sent along with the individual fields, so the
					// server receives the data exactly as the store returned it.
					infos.put("json", p.getOriginalJson());

					request.setEntity(new StringEntity(infos.toString()));
					
					request.addHeader("Content-Type", "application/json");

					HttpResponse response = client.execute(request);

					int statusCode = response.getStatusLine().getStatusCode();
					// Only 200 and 201 count as success; for example, 204 stores "204 - " plus the
					// reason phrase and returns false.
					if (statusCode != 200 && statusCode != 201) {

						errorCode = statusCode + " - " + response.getStatusLine().getReasonPhrase();
					} else {
						b = true;
						errorCode = statusCode + " - noerror";
					}

				} catch (JSONException e) {
					e.printStackTrace();
					errorCode = e.getMessage();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					errorCode = e.getMessage();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errorCode = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = e.getMessage();
				}

			}

			// Any of the caught exceptions leaves b false, so the SKU stays unregistered and is
			// posted again on the next inventory check.
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!Config.RELEASE_MODE) {
				alert("upsertPurchase result=" + result + "\nmsg=" + errorCode);
			}

			// Registering only on success makes checkSKU and silentCheckSKU retry until the server
			// accepts the purchase.
			if (result) {
				registerDonationLocally(sku);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	// "call this method from your Activity's onActivityResult function"
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (_iabHelper != null) {
			// The helper returns false for results it does not own, such as other request codes,
			// and those go to the default handling.
			if (!_iabHelper.handleActivityResult(requestCode, resultCode, data)) {

				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Updates one donate row from the inventory. For example, with Config.USE_TEST_SKU set and sku
	 * m_esd_001 having details, sku becomes the test SKU; the tag, purchase lookup, row lookup and
	 * local flag then all use it, while the details check used the real SKU.
	 */
	private void checkSKU(Inventory inventory, String sku, int labelId, int viewId, int doneViewId) {
		// Do we have purchase data for this sku?
		log("check " + sku);

		View tv = findViewById(viewId);

		SkuDetails d = inventory.getSkuDetails(sku);
		// Without SKU details the button is hidden but still tagged.
		if (d == null) {
			log("not in inventory!");
			tv.setTag(sku);
			tv.setVisibility(View.GONE);
		} else {

			if (Config.USE_TEST_SKU && sku.equals(SKU_DONATE_001)) {
				sku = "android.test.purchased";
			}

			tv.setTag(sku);

			// A purchase counts as owned only if its payload also verifies; otherwise the row is
			// shown as available.
			Purchase purchase = inventory.getPurchase(sku);

			// Already in the inventory ?
			if (purchase != null && verifyPayload(purchase)) {

				if (!Config.RELEASE_MODE) {
					log("purchased & verified !");
				}
				tv.setClickable(false);
				findViewById(doneViewId).setVisibility(View.VISIBLE);
				((TextView) findViewById(labelId)).setTextColor(COLOR_LABEL_DONE);

				if (Config.CONSUME_PURCHASE) {
					// Leaves _currentSku pointing at this row, so after the query it refers to the
					// last owned row handled here.
					_currentSku = getUIElement(sku);
					findViewById(_currentSku.idConsume).setVisibility(View.VISIBLE);
					findViewById(_currentSku.idConsume).setTag(sku);
				}

				// Already registered locally ?
				if (!donationRegisteredLocally(sku)) {
					// Posts again on each inventory check until the server accepts it and the
					// local flag is set.
					new UpsertPurchase().execute(purchase);
				}
			} else {
				if (!Config.RELEASE_MODE) {
					log("not purchased !");
				}
				tv.setVisibility(View.VISIBLE);
				tv.setClickable(true);
				tv.setBackgroundColor(COLOR_ACTIVE);
				tv.setTag(sku);
			}
		}

	}

	/**
	 * Applies the same ownership and registration rules as checkSKU, but changes no view.
	 */
	private void silentCheckSKU(Inventory inventory, String sku) {
		// Do we have purchase data for this sku?
		log("check " + sku);

		SkuDetails d = inventory.getSkuDetails(sku);
		if (d != null) {

			if (Config.USE_TEST_SKU && sku.equals(SKU_DONATE_001)) {
				sku = "android.test.purchased";
			}

			Purchase purchase = inventory.getPurchase(sku);
			if (purchase != null && verifyPayload(purchase)) {

				if (!Config.RELEASE_MODE) {
					log("purchased & verified");
				}

				// Already registered locally ?
				if (!donationRegisteredLocally(sku)) {
					new UpsertPurchase().execute(purchase);
				}
			} else {
				if (!Config.RELEASE_MODE) {
					log("not purchased ");
				}
			}
		}

	}

	/**
	 * Define content for the public declare on the market
	 * 
	 * @return the encodedPublickey
	 */
	private String getEncodedPublicKey() {
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnOfZjg5RQgluDcYuCcrdgq2r1fOWhXfQe"
				+ "LoLUvYF5K8fV88yfzncrGqiMBGjjWTl4tWLnojJFbrQcg88/RUkAAUht1e8Y9maHRD+myfhqlE6uPguc"
				+ "6S2ijhRoufck2+XYAmSdvfTsg7KFCMUtQ8IbKdzTeBF4+RahX1r+AIrFIrviL7lwKXaCySayR+/4yyfnY"
				+ "2HlfF/ealJPDpiov17PjkDLcbSBuy9eDXZkmvl/8NqEN6fGBkP95tRGV/d1vcQxS5pIckJuNk2Xkj//Mh"
				+ "XqnpB19w5pYd7DgWPZzXcuhWg0U6V/Kxi2XJ8/1jnQUqlqn2ALJcpw8IOJVbA/iCsLwIDAQAB";
		return base64EncodedPublicKey;
	}

	// ---------------------------------------------
	// Get UIElement by SKU
	UIelement getUIElement(String sku) {
		// Linear scan over uiElements; returns null for SKUs without a row, such as the m_donate_*
		// ones.
		for (UIelement u : uiElements) {
			if (u.sku.equals(sku)) {
				return u;
			}
		}
		return null;
	}

	// ------------------------------------------
	// Log, trace, errors
	void log(String str) {
		// Debug lines are written only outside release mode.
		if (!Config.RELEASE_MODE) {
			Log.d(TAG, str);
		}
	}

	// Screen Trace message
	void trace(String str) {
		Log.e(TAG, "TRACE:" + str);
	}

	/**
	 * Always logs, but shows a dialog only outside release mode, unlike failure, which always
	 * shows one.
	 */
	void complain(String message) {
		Log.e(TAG, "**** MivodorDonate Error: " + message);
		if (!Config.RELEASE_MODE) {
			alert("Error: " + message);
		}
	}

	void failure(String message) {
		Log.e(TAG, "**** MivodorDonate failure: " + message);
		alert("Echec : " + message);
	}

	/**
	 * Builds a new dialog on each call; its single OK button only dismisses it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

}
