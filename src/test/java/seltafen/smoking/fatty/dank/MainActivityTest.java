/*
 * Drives MainActivity under Robolectric against a loopback ServerSocket that takes the ad server's
 * place; the adserver.port system property carries its port to the app. Each test calls start,
 * which builds the activity and then answers its ad request through serve, and later requests must
 * be answered by further serve calls. Results are checked through views, started intents, toasts,
 * the wallpaper and the printed lines of the StartApp classes, which tee copies into printed.
 * setUp must run before start so the socket is listening and the property is set when the app
 * connects.
 */
package seltafen.smoking.fatty.dank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Used both as the ad's link and as the URI the tests expect to be opened.
	 */
	static final String LINK = "http://ads.example/full";
	/**
	 * An empty answer: the server only hangs up.
	 */
	static final byte[] NO_AD = new byte[0];

	/**
	 * Everything written to System.out and System.err during one test, including the ad thread's
	 * stack traces; count and awaitPrinted search it.
	 */
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * The streams in place before setUp replaced them; tearDown puts them back.
	 */
	final PrintStream out = System.out, err = System.err;
	ServerSocket adServer;
	/**
	 * The first three lines of the last request served; the tests check only the first two.
	 */
	String[] request;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		// Both streams are teed so printed catches output and stack traces alike while they still
		// reach the console.
		System.setOut(tee(out));
		System.setErr(tee(err));
		// Port 0 lets the system pick a free port; binding to loopback keeps the socket off other
		// interfaces.
		adServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// accept gives up after 10 s with a SocketTimeoutException instead of hanging when the app
		// never connects.
		adServer.setSoTimeout(10000);
		System.setProperty("adserver.port", "" + adServer.getLocalPort());
		// CurrentImage is static and can keep an earlier test's value, so it is reset to the first
		// image, p1, that the tests expect at start.
		MainActivity.CurrentImage = 1;
	}

	@After
	public void tearDown() throws IOException {
		// The socket is closed before the streams are restored, so a failing close still leaves
		// them replaced.
		adServer.close();
		System.setOut(out);
		System.setErr(err);
	}

	/**
	 * Every byte goes to the original stream and to printed; autoflush is on.
	 */
	PrintStream tee(PrintStream to) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				to.write(b);
				printed.write(b);
			}
		}, true);
	}

	/** Starts the app and answers its ad request at start with the given bytes. */
	MainActivity start(byte[] answer) throws IOException {
		// setup runs the activity to the resumed state; its ad connection is accepted afterwards
		// by serve.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		serve(answer);
		return controller.get();
	}

	/** Answers the next ad request, then waits until the app hangs up and runs what it posted. */
	void serve(byte[] answer) throws IOException {
		// Waits for the app's connection, up to the 10 s timeout set in setUp.
		try (Socket s = adServer.accept()) {
			// Bounds each read so a silent app fails the test instead of blocking it.
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			request = new String[] { in.readLine(), in.readLine(), in.readLine() };
			s.getOutputStream().write(answer);
			// Ends the answer so the app sees end of stream; with NO_AD its first read ends at
			// once.
			s.shutdownOutput();
			// Drains until the app closes its side, so it has finished reading and posted its
			// result before the looper is idled.
			while (in.read() >= 0) {
			}
		}
		// Runs what the app posted to the main thread, such as showing the ad dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the wire format: link line, text length line, the text with no newline after it,
	 * image length line, then the image bytes; for example link "L", text "ab" and 3 image bytes
	 * give "L\n2\nab3\n" followed by those 3 bytes.
	 */
	static byte[] ad(String link, String text, byte[] image) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes((link + "\n" + text.length() + "\n" + text + image.length + "\n").getBytes());
		b.writeBytes(image);
		return b.toByteArray();
	}

	int count(String line) {
		// The argument is a regex and the lines counted have no special characters; limit -1 keeps
		// trailing empty pieces, so n matches always give n+1 pieces, e.g. "aXbX" split on "X"
		// gives 3 pieces, count 2.
		return printed.toString().split(line, -1).length - 1;
	}

	/** The ad thread prints its error after it hangs up: wait for it. */
	void awaitPrinted(String text) throws InterruptedException {
		// Up to 200 waits of 50 ms, about 10 s.
		for (int i = 0; i < 200 && !printed.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(text, printed.toString().contains(text));
	}

	int shownImage(MainActivity activity) {
		ImageView image = activity.findViewById(R.id.imageView1);
		// The shadow records the resource id the drawable was created from, so it compares
		// directly with R.drawable values.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	String startedUri(MainActivity activity) {
		// Throws a NullPointerException when nothing was started; tests expecting no start call
		// getNextStartedActivity directly.
		return shadowOf(activity).getNextStartedActivity().getData().toString();
	}

	@Test
	public void startShowsMainScreenWithFirstImageAndAsksForAnAd() throws IOException {
		MainActivity activity = start(NO_AD);
		assertTrue(printed.toString().contains("StartApp stand-in: init"));
		assertTrue(printed.toString().contains("StartApp stand-in: splash"));
		assertTrue(printed.toString().contains("StartApp stand-in: slider"));
		assertEquals(AdLibrary.CONNECT_TAG, request[0]);
		assertEquals(AdLibrary.MEDIUM_MATURITY_TAG, request[1]);
		assertEquals(R.drawable.p1, shownImage(activity));
	}

	@Test
	public void browseWrapsBothWaysAndAlternatesAds() throws IOException {
		MainActivity activity = start(NO_AD);
		activity.findViewById(R.id.button1).performClick();
		assertEquals(R.drawable.p86, shownImage(activity));
		assertEquals(1, count("StartApp stand-in: show ad"));
		activity.findViewById(R.id.button3).performClick();
		assertEquals(R.drawable.p1, shownImage(activity));
		// The second click's ad request must be answered here or it stays pending.
		serve(NO_AD);
		assertEquals(AdLibrary.CONNECT_TAG, request[0]);
		activity.findViewById(R.id.button3).performClick();
		assertEquals(R.drawable.p2, shownImage(activity));
		assertEquals(2, count("StartApp stand-in: show ad"));
	}

	@Test
	public void setBackgroundPutsCurrentImageOnWallpaper() throws IOException {
		MainActivity activity = start(NO_AD);
		activity.findViewById(R.id.button3).performClick();
		activity.findViewById(R.id.button2).performClick();
		// Setting the wallpaper also makes an ad request, answered with nothing.
		serve(NO_AD);
		WallpaperManager wallpaper = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(BitmapFactory.decodeResource(activity.getResources(), R.drawable.p2)
				.sameAs(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM)));
	}

	/**
	 * Opens the rating dialog, sets the bar, clicks the given button and runs posted work; returns
	 * the dialog for checks after the click.
	 */
	AlertDialog rate(MainActivity activity, float rating, int button) {
		activity.findViewById(R.id.button5).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.RatingBar01)).setRating(rating);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void rateAtThreeOrMoreOpensMarket() throws IOException {
		MainActivity activity = start(NO_AD);
		rate(activity, 3, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Rate on play store", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=seltafen.smoking.fatty.dank", startedUri(activity));
	}

	@Test
	public void rateBelowThreeOrCancelShowsAd() throws IOException {
		MainActivity activity = start(NO_AD);
		// 2.5 is just below the threshold of 3, so it takes the thanks path rather than the market
		// one.
		rate(activity, 2.5f, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Thanks!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("StartApp stand-in: show ad"));
		assertFalse(rate(activity, 5, DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertEquals(2, count("StartApp stand-in: show ad"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buyOpensFullAppInMarket() throws IOException {
		MainActivity activity = start(NO_AD);
		activity.findViewById(R.id.button4).performClick();
		assertEquals("market://details?id=the.fullrap.bgwall", startedUri(activity));
	}

	@Test
	public void backResumeAndPauseReachStartApp() throws IOException {
		MainActivity activity = start(NO_AD);
		// Drops the lines from start so the match sees only the calls below.
		printed.reset();
		controller.pause().resume();
		activity.onBackPressed();
		// (?s) lets . cross line breaks, so the pattern checks only the order of the three lines.
		assertTrue(printed.toString().matches("(?s).*pause.*resume.*back pressed.*"));
	}

	@Test
	public void adAtStartIsShownAndAnswered() throws IOException {
		// p3.png, whose decoded width the test expects to be 32, is sent as the ad image.
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/p3.png"));
		MainActivity activity = start(ad(LINK, "<b>Full</b> version", image));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The markup in the sent text does not reach the shown text.
		assertEquals("Full version", ((TextView) dialog.findViewById(R.id.adText)).getText().toString());
		ImageView adImage = dialog.findViewById(R.id.adImage);
		assertEquals(32, ((BitmapDrawable) adImage.getDrawable()).getBitmap().getWidth());
		dialog.findViewById(R.id.dialogYesButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(LINK, startedUri(activity));

		// A second request from a new AdLibrary; serve answers it in place of start.
		new AdLibrary().startAdSystem(activity, AdLibrary.MEDIUM_MATURITY_TAG);
		serve(ad(LINK, "again", image));
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialogNoButton).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void adLinkingThisAppIsNotShown() throws IOException {
		// An ad whose link is this app's own market page is dropped, even with an empty image.
		start(ad("market://details?id=seltafen.smoking.fatty.dank", "self", new byte[0]));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void badAdsShowNothing() throws Exception {
		// Three bad answers in turn: a size of 99999999 is refused, a 1601-character line with no
		// end is refused, and a text length of 5 with only 2 bytes sent ends in an EOFException.
		MainActivity activity = start((LINK + "\n99999999\n").getBytes());
		new AdLibrary().startAdSystem(activity, AdLibrary.MEDIUM_MATURITY_TAG);
		serve((LINK + "\n" + "1".repeat(1601)).getBytes());
		new AdLibrary().startAdSystem(activity, AdLibrary.MEDIUM_MATURITY_TAG);
		serve((LINK + "\n5\nab").getBytes());
		assertNull(ShadowDialog.getLatestDialog());
		// Each error is printed after the app hangs up, so the test waits for it rather than
		// checking at once.
		awaitPrinted("Invalid size: 99999999");
		awaitPrinted("Line too long");
		awaitPrinted("EOFException" + System.lineSeparator() + "\tat seltafen.smoking.fatty.dank.AdLibrary.receiveText");
	}
}
