/* Stand-in for the StartApp SDK, an ad service that no registry serves: it shows no ads,
 * it only prints what it stands for. Compiled with the app from stubs/startapp. */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	/**
	 * Ignores developerId and returnAds, which the real SDK uses to set up its ads.
	 */
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		System.out.println("StartApp stand-in: init " + appId);
	}
}
