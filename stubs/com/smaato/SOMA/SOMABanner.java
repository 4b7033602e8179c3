package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view: an empty View with the members the app calls. It
 * fetches and shows no ads.
 */
public class SOMABanner extends View {

	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setPubID(String id) {
	}

	public static void setAdID(String id) {
	}

	public void setAutoRefresh(boolean on) {
	}

	public void setHideWhenError(boolean hide) {
	}

	public void setAnimationOn(boolean on) {
	}

	public void setFontColor(int color) {
	}

	public void fetchDrawableOnThread() {
	}

	public void nextAd(int seconds) {
	}
}
