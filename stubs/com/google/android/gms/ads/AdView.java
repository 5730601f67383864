/*
 * Stand-in for the Google Mobile Ads SDK's banner: an empty View that shows no
 * ad and reaches no network; it only notes the calls it is given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public String _calls = "";

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * No unit ID or size check, unlike the SDK.
	 */
	public void loadAd(AdRequest adRequest) {
		_calls += "load ";
	}

	public void pause() {
		_calls += "pause ";
	}

	public void resume() {
		_calls += "resume ";
	}

	public void destroy() {
		_calls += "destroy ";
	}
}
