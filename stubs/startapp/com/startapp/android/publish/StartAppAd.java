/* Stand-in for the StartApp SDK's ad, an ad service that no registry serves: it shows no ads,
 * each call only prints what it stands for. Compiled with the app from stubs/startapp. */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {

	public StartAppAd(Context context) {
		System.out.println("StartApp stand-in: new ad");
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
		System.out.println("StartApp stand-in: splash");
	}

	public static void showSlider(Activity activity) {
		System.out.println("StartApp stand-in: slider");
	}

	public void showAd() {
		System.out.println("StartApp stand-in: show ad");
	}

	public void loadAd() {
		System.out.println("StartApp stand-in: load ad");
	}

	public void onBackPressed() {
		System.out.println("StartApp stand-in: back pressed");
	}

	public void onResume() {
		System.out.println("StartApp stand-in: resume");
	}

	public void onPause() {
		System.out.println("StartApp stand-in: pause");
	}
}
