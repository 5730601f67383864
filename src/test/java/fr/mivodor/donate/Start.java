package fr.mivodor.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import donations.DonationServer;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/*
 * The start: Android launches the app's launcher activity, under Robolectric,
 * with the stand-ins of stubs/ in place of Play's billing service (BillingStore,
 * selling the app's SKUs) and of the donation server (DonationServer, on a free
 * loopback port, its address in the app's "Settings"). Taps the views named in
 * -Dtaps (ids, comma separated), plays Play's purchase screen when the app opens
 * it, and prints what the screen shows after each step.
 *   mvn -q test -Dtest=Start [-Dtaps=ui_btn_donate_1]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	Application _app = RuntimeEnvironment.getApplication();
	BillingStore _store;
	DonationServer _server;
	ActivityController<?> _controller;
	UnlockActivity _activity;
	int _alertsSeen = 0;

	// The host's part: the device's id, Play installed with its billing service
	// bound to the store, and the donation server at the address of the setting
	void setUp(BillingStore store) throws Exception {
		// Each run gets a random id, which DeviceTools reads for the donation record.
		Settings.Secure.putString(_app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		_store = store;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService on this intent connects to the store in-process, so asInterface finds its
		// local interface.
		shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), _store);
		// Port 0 takes a free port.
		_server = new DonationServer(0);
		// commit writes at once, before launch reads the setting.
		_app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("donation_server", _server.getUrl()).commit();
		// AsyncTasks run at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// Android launches the manifest's launcher activity
	void launch() throws Exception {
		Intent intent = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
		// setup() takes the activity through create, start and resume, and the class comes from
		// the manifest.
		_controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		_activity = (UnlockActivity) _controller.get();
		// This runs what the main looper holds, such as the billing connection and AsyncTask
		// results.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Taps a view; a purchase screen that it opens is answered by the store
	void tap(int id) {
		// The requests are compared by identity: a new request means the click opened the purchase
		// screen.
		ShadowActivity.IntentSenderRequest before = shadowOf(_activity).getLastIntentSenderRequest();
		_activity.findViewById(id).performClick();
		if (shadowOf(_activity).getLastIntentSenderRequest() != before) {
			answer(purchaseScreen());
		}
		idle();
	}

	// The intent of Play's purchase screen, as the store made it
	Intent purchaseScreen() {
		// The saved intent holds the extras that getBuyIntent set: package, SKU and payload.
		return shadowOf(((RoboIntentSender) shadowOf(_activity).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
	}

	// Play's purchase screen answers the activity
	void answer(Intent screen) {
		Intent data = _store.answer(screen);
		// RESPONSE_CODE 0 gives RESULT_OK; any other code, or none (read as 1), gives
		// RESULT_CANCELED.
		int resultCode = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		_activity.onActivityResult(shadowOf(_activity).getLastIntentSenderRequest().requestCode, resultCode, data);
		idle();
	}

	// The messages of the alerts shown since the last call
	String alerts() {
		StringBuilder s = new StringBuilder();
		// _alertsSeen counts the dialogs already returned, so each alert is printed only once.
		for (Dialog d : ShadowDialog.getShownDialogs().subList(_alertsSeen, ShadowDialog.getShownDialogs().size())) {
			s.append("[alert] ").append(shadowOf((AlertDialog) d).getMessage()).append("\n");
		}
		_alertsSeen = ShadowDialog.getShownDialogs().size();
		return s.toString();
	}

	// The visible views, one a line, then the alerts
	String screen() {
		StringBuilder s = new StringBuilder();
		describe(_activity.findViewById(android.R.id.content), s);
		return s + alerts();
	}

	void describe(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// The ad panel is printed as one line naming its children, and is not walked into.
		if (v instanceof ViewGroup && v.getId() != R.id.ui_p_ads) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), s);
			}
			return;
		}
		// Views without an id are named by their class.
		s.append(v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName());
		if (v instanceof TextView) {
			// Alpha is dropped, so 0xFF33B5E5 prints as #33B5E5.
			s.append(" \"").append(((TextView) v).getText()).append("\" ").append(String.format("#%06X", ((TextView) v).getCurrentTextColor() & 0xFFFFFF));
		}
		if (v.getTag() != null) {
			s.append(" tag=").append(v.getTag());
		}
		s.append(v.isClickable() ? " clickable" : "");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(" ").append(((ViewGroup) v).getChildAt(i).getClass().getSimpleName());
			}
		}
		s.append("\n");
	}

	@Test
	public void start() throws Exception {
		setUp(new BillingStore(_app, Skus.AllSkus));
		launch();
		System.out.println(screen());
		// With no taps, "".split(",") gives one empty name, which is skipped below.
		for (String name : System.getProperty("taps", "").split(",")) {
			// getIdentifier gives 0 for an unknown name.
			int id = _app.getResources().getIdentifier(name, "id", _app.getPackageName());
			if (name.isEmpty()) {
				continue;
			} else if (id == 0 || _activity.findViewById(id) == null || !_activity.findViewById(id).isShown()) {
				System.out.println("-- no view " + name + " on the screen\n");
			} else {
				tap(id);
				System.out.println("-- tap " + name + "\n" + screen());
			}
		}
	}
}
