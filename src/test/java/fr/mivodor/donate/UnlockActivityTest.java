/*
 * Robolectric tests of the donation screen, each one driving Start's harness. setUp installs a
 * BillingStore, launch starts the activity, tap and answer play the purchase screen, and alerts
 * returns the new dialog messages. Each test sets the store's owned purchases or its pays flag
 * before acting. It then checks the views, the alerts, the donation server's records by order id
 * and the "Settings" preferences.
 */
package fr.mivodor.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.ads.AdView;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

	static final String PACKAGE = "fr.mivodor.donate";

	/**
	 * The harness instance whose store, server, controller and activity fields the tests read
	 * directly.
	 */
	Start _s = new Start();

	// The store selling all the app's SKUs and owning those given
	void launchOwning(String... owned) throws Exception {
		// Each owned SKU is bought before launch, so the activity finds it through getPurchases.
		// Orders are numbered from GPA.1 in argument order.
		_s.setUp(new BillingStore(_s._app, Skus.AllSkus));
		for (String sku : owned) {
			_s._store.buy(PACKAGE, sku, "payload");
		}
		_s.launch();
	}

	View view(int id) {
		return _s._activity.findViewById(id);
	}

	SharedPreferences settings() {
		return _s._app.getSharedPreferences("Settings", 0);
	}

	/**
	 * The done state of one donation row: check mark shown, label recoloured, button no longer
	 * clickable, and the consume button tagged with its SKU.
	 */
	void assertDone(int label, int btn, int ok, int consume, String sku) {
		assertEquals(View.VISIBLE, view(ok).getVisibility());
		assertEquals(UnlockActivity.COLOR_LABEL_DONE, ((TextView) view(label)).getCurrentTextColor());
		assertFalse(view(btn).isClickable());
		assertEquals(View.VISIBLE, view(consume).getVisibility());
		assertEquals(sku, view(consume).getTag());
	}

	@Test
	public void startOffersEveryDonationOnSale() throws Exception {
		launchOwning();
		for (int id : new int[] { R.id.ui_btn_donate_1, R.id.ui_btn_donate_2, R.id.ui_btn_donate_5 }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
			assertTrue(view(id).isClickable());
		}
		assertEquals("m_esd_005", view(R.id.ui_btn_donate_5).getTag());
		assertEquals(View.GONE, view(R.id.ui_ok_1).getVisibility());
		assertEquals(View.GONE, view(R.id.ui_wait).getVisibility());
		// Returning false from onCreateOptionsMenu means no menu is shown.
		assertFalse(_s._activity.onCreateOptionsMenu(new RoboMenu(_s._app)));
		assertEquals("", _s.alerts());
	}

	@Test
	public void startWithoutBillingComplains() throws Exception {
		_s.setUp(new BillingStore(_s._app, Skus.AllSkus));
		// Makes bindService return false, so startSetup reports code 3 at once and the wait view
		// is never hidden.
		shadowOf(_s._app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		_s.launch();
		assertTrue(_s.alerts().startsWith("[alert] Error: Problem setting up in-app billing: "));
		assertEquals(View.VISIBLE, view(R.id.ui_wait).getVisibility());
	}

	@Test
	public void startComplainsWhenPlayCannotListThePurchases() throws Exception {
		_s.setUp(new BillingStore(_s._app, Skus.AllSkus) {
			// Code 6 makes checkResponse throw, so the inventory query ends in a failed result.
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 6);
				return b;
			}
		});
		_s.launch();
		assertTrue(_s.alerts().startsWith("[alert] Error: Failed to query inventory: "));
	}

	// Owned with our payload: done; owned with another: on sale; not sold: hidden
	@Test
	public void startShowsTheDonationStatus() throws Exception {
		// Only two SKUs are on sale, so the third donation gets no SKU details and its button is
		// hidden.
		_s.setUp(new BillingStore(_s._app, "m_esd_001", "m_esd_002"));
		_s._store.buy(PACKAGE, "m_esd_001", "not ours");
		_s._store.buy(PACKAGE, "m_esd_002", "payload");
		_s.launch();
		assertTrue(view(R.id.ui_btn_donate_1).isClickable());
		assertEquals(View.GONE, view(R.id.ui_ok_1).getVisibility());
		assertDone(R.id.ui_tv_label_2, R.id.ui_btn_donate_2, R.id.ui_ok_2, R.id.ui_consume_2, "m_esd_002");
		assertEquals(View.GONE, view(R.id.ui_btn_donate_5).getVisibility());
	}

	@Test
	public void adAndBillingFollowTheActivity() throws Exception {
		launchOwning();
		AdView ad = (AdView) ((ViewGroup) view(R.id.ui_p_ads)).getChildAt(0);
		// setup has already created and resumed the activity, so the ad logs load and resume
		// before the pause, resume, pause and destroy driven here. The destroy unbinds the billing
		// service once.
		_s._controller.pause().resume().pause().stop().destroy();
		assertEquals("load resume pause resume pause destroy ", ad._calls);
		assertEquals(1, shadowOf(_s._app).getUnboundServiceConnections().size());
	}

	@Test
	public void donatingMarksTheDonationDoneAndRecordsIt() throws Exception {
		launchOwning();
		// Without pays, the store's screen cancels. With it, this first order is GPA.1.
		_s._store.pays = true;
		_s.tap(R.id.ui_btn_donate_2);
		assertDone(R.id.ui_tv_label_2, R.id.ui_btn_donate_2, R.id.ui_ok_2, R.id.ui_consume_2, "m_esd_002");
		assertEquals("[alert] Votre versement à été pris en compte !\n\n\n[alert] upsertPurchase result=true\nmsg=201 - noerror\n", _s.alerts());
		JSONObject record = _s._server._donations.get("GPA.1");
		assertEquals("m_esd_002", record.getString("productid"));
		assertEquals("payload", record.getString("payload"));
		// The SKU-keyed preference holds 1 once the server has accepted the record.
		assertEquals(1, settings().getInt("m_esd_002", 0));
	}

	@Test
	public void donationNotPaidIsAbandoned() throws Exception {
		launchOwning();
		// pays stays false, so the screen answers code 1. Start maps that to RESULT_CANCELED, and
		// handleActivityResult reports -1005.
		_s.tap(R.id.ui_btn_donate_1);
		assertEquals("[alert] Abandon !\n", _s.alerts());
		assertTrue(view(R.id.ui_btn_donate_1).isClickable());
		assertEquals(View.GONE, view(R.id.ui_ok_1).getVisibility());
	}

	@Test
	public void donationRefusedByPlayFails() throws Exception {
		launchOwning();
		// Bought after launch, so the row is still on sale but getBuyIntent answers 7. No purchase
		// screen opens, and the alert shows getResponseDesc(7).
		_s._store.buy(PACKAGE, "m_esd_001", "payload");
		_s.tap(R.id.ui_btn_donate_1);
		assertEquals("[alert] Echec : 7:Item Already Owned\n", _s.alerts());
	}

	@Test
	public void purchaseWithAnotherPayloadIsRefused() throws Exception {
		launchOwning();
		_s._store.pays = true;
		// Clicked directly instead of through tap, so the screen can be answered with a changed
		// developerPayload. The store then records a purchase carrying "not ours".
		view(R.id.ui_btn_donate_1).performClick();
		_s.answer(_s.purchaseScreen().putExtra("developerPayload", "not ours"));
		assertEquals("[alert] Error: Error purchasing. Authenticity verification failed.\n", _s.alerts());
		assertEquals(View.GONE, view(R.id.ui_ok_1).getVisibility());
		assertTrue(_s._server._donations.isEmpty());
	}

	// Recorded at start, the older SKUs silently; not sent again once registered
	@Test
	public void ownedDonationsAreRecordedOnce() throws Exception {
		// Orders GPA.1 and GPA.2 in this order, one per SKU.
		launchOwning("m_esd_005", "m_donate_010");
		assertEquals(2, _s._server._donations.size());
		JSONObject record = _s._server._donations.get("GPA.2");
		assertEquals("m_donate_010", record.getString("productid"));
		assertEquals("2.1", record.getString("appversion"));
		assertEquals(PACKAGE, record.getString("packagename"));
		assertTrue(record.getString("json").contains("\"orderId\":\"GPA.2\""));
		assertTrue(record.has("deviceunid") && record.has("devicetype"));
		assertEquals(1, settings().getInt("m_donate_010", 0));
		_s._controller.pause().stop().destroy();
		// Drops the first launch's alerts, so only the second launch's alerts are checked.
		_s.alerts();
		_s.launch();
		assertEquals("", _s.alerts());
	}

	@Test
	public void donationNotRecordedWhenTheServerFails() throws Exception {
		_s.setUp(new BillingStore(_s._app, Skus.AllSkus));
		_s._store.buy(PACKAGE, "m_esd_001", "payload");
		int port;
		// Binds a free port and closes it, leaving an address where nothing listens, so the post
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		settings().edit().putString("donation_server", "http://127.0.0.1:" + port + "/api/DONATE").commit();
		_s.launch();
		assertEquals("[alert] upsertPurchase result=false\nmsg=Connection refused\n", _s.alerts());
		_s._controller.pause().stop().destroy();
		// Same server, wrong path, so it answers 404.
		settings().edit().putString("donation_server", _s._server.getUrl().replace("DONATE", "NONE")).commit();
		_s.launch();
		assertEquals("[alert] upsertPurchase result=false\nmsg=404 - Not Found\n", _s.alerts());
		// A failed post leaves the SKU without its recorded mark.
		assertFalse(settings().contains("m_esd_001"));
	}

	@Test
	public void consumingMakesTheDonationAvailableAgain() throws Exception {
		launchOwning("m_esd_001");
		// Clears the alerts from recording the owned donation at start.
		_s.alerts();
		_s.tap(R.id.ui_consume_1);
		assertEquals("[alert] consumed\n", _s.alerts());
		assertEquals(View.GONE, view(R.id.ui_consume_1).getVisibility());
		assertEquals(UnlockActivity.COLOR_LABEL_DEFAULT, ((TextView) view(R.id.ui_tv_label_1)).getCurrentTextColor());
		assertTrue(view(R.id.ui_btn_donate_1).isClickable());
		assertEquals(View.GONE, view(R.id.ui_ok_1).getVisibility());
		// Consuming also removes the SKU's recorded mark.
		assertFalse(settings().contains("m_esd_001"));
		_s._store.pays = true;
		// The store has forgotten the purchase, so getBuyIntent no longer answers 7 and the
		// donation can be made again.
		_s.tap(R.id.ui_btn_donate_1);
		assertDone(R.id.ui_tv_label_1, R.id.ui_btn_donate_1, R.id.ui_ok_1, R.id.ui_consume_1, "m_esd_001");
	}

	@Test
	public void consumingWhatPlayNoLongerHasFails() throws Exception {
		launchOwning("m_esd_001");
		// The first consume removes the token from the store. The second sends the same token and
		// gets 8, a failure.
		_s.tap(R.id.ui_consume_1);
		_s.alerts();
		_s.tap(R.id.ui_consume_1);
		assertEquals("[alert] Error: failed to consume : m_esd_001\n", _s.alerts());
	}
}
