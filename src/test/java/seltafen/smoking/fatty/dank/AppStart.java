/*
 * Starts MainActivity under Robolectric, then waits up to about five seconds for any dialog,
 * running the main looper's queued work after each pause so that an ad posted from another thread
 * can appear. It prints the ad's text or that none came and asserts nothing, so it reports on a
 * live server without failing.
 */
package seltafen.smoking.fatty.dank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start in Robolectric, against the ad server that -Dadserver.host and -Dadserver.port name:
 *  mvn test -Dtest=AppStart -Dadserver.port=PORT (left out of the test run). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws InterruptedException {
		Robolectric.setupActivity(MainActivity.class);
		// At most 50 rounds of 100 ms; the loop ends early once a dialog exists.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog ad = ShadowDialog.getLatestDialog();
		// The cast assumes the latest dialog is the ad layout; any other dialog without
		// R.id.adText would make findViewById return null here.
		System.out.println(ad == null ? "No ad shown" : "Ad shown: " + ((TextView) ad.findViewById(R.id.adText)).getText());
	}
}
