/*
 * Shows a gallery of drawables named p1 through p86. The user can step through them with
 * wraparound, set the current one as wallpaper, or rate the app, and an ad is shown after each
 * navigation or wallpaper action. The position is static, so it survives recreation of the
 * activity within the same process.
 */
package seltafen.smoking.fatty.dank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;

public class MainActivity extends Activity {

	ImageView imageView;
	/**
	 * Static and 1-based; both navigation methods wrap it within 1..ImageCount.
	 */
	static int CurrentImage = 1;
	static int ImageCount = 86;
	int adCount;
	String packageName = "seltafen.smoking.fatty.dank";
	private StartAppAd startAppAd = new StartAppAd(this);
	
	
	/**
	 * Increments before testing, so the first call shows a StartApp ad, the second starts an
	 * AdLibrary request, and they alternate after that.
	 */
	void displayAds() {
		adCount = adCount + 1;
		if (adCount % 2 == 0)
		{
			AdLibrary adSystem = new AdLibrary();
			adSystem.startAdSystem(this, AdLibrary.MEDIUM_MATURITY_TAG);
		} 
		else 
		{
			startAppAd.showAd(); // show the ad
			startAppAd.loadAd();
		}
	}

	public void buyapp(View view) 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("market://details?id=the.fullrap.bgwall"));
		startActivity(intent);
	}

@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AdLibrary is started here on the UI thread, so its Handler posts the dialog back to this
		// thread.
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);
		AdLibrary adSystem = new AdLibrary();
		adSystem.startAdSystem(this, AdLibrary.MEDIUM_MATURITY_TAG);
		setContentView(R.layout.activity_main);
		StartAppAd.showSlider(this);
		imageView = findViewById(R.id.imageView1);
	}

	public void NextImage(View view) {
		CurrentImage += 1;
		// Stepping past 86 wraps to 1; PreviousImage wraps 0 to 86 the same way.
		if (CurrentImage > ImageCount) {
			CurrentImage = 1;
		}
		imageView.setImageResource(getImageResourceByName("p" + CurrentImage));
		displayAds();
	}

	public void PreviousImage(View view) {
		CurrentImage -= 1;
		if (CurrentImage < 1) {
			CurrentImage = ImageCount;
		}
		imageView.setImageResource(getImageResourceByName("p" + CurrentImage));
		displayAds();
	}

	/**
	 * Looks up a drawable by name in this package; getIdentifier returns 0 when no such resource
	 * exists.
	 */
	private int getImageResourceByName(String aDrawable) {
		return getResources().getIdentifier(aDrawable, "drawable",
				packageName);
	}

	
	public void SetBG(View view) {
		WallpaperManager myWallpaperManager = WallpaperManager
				.getInstance(getApplicationContext());
		// Decodes the full resource synchronously and sets it as the system wallpaper; a failed
		// set is printed and the ad still shows.
		Bitmap bMap = BitmapFactory.decodeResource(getResources(),
				getImageResourceByName("p" + CurrentImage));
		try {
			myWallpaperManager.setBitmap(bMap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		displayAds();
	}

	public void RateApp(View view) {
		LikeDislikeDialog();
	}

	public void LikeDislikeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate App");
		View rateview = getLayoutInflater().inflate(R.layout.addratings, null);
		

		builder.setView(rateview);
		builder.setPositiveButton("Rate",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RatingBar input = rateview
								.findViewById(R.id.RatingBar01);
						float rating = input.getRating();
						// Ratings of 3 or more send the user to this app's store page; lower ones
						// show an ad and a thank-you toast instead.
						if (rating >= 3) {
							UserMessage("Rate on play store");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("market://details?id=" + packageName));
							startActivity(intent);

						} else {
							startAppAd.showAd(); // show the ad
							startAppAd.loadAd();  
							UserMessage("Thanks!");
						}
						dialog.cancel();
					}

				});
		// Cancelling also shows an ad.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startAppAd.showAd(); // show the ad
						startAppAd.loadAd(); 
						dialog.cancel();
					}
				});
		builder.show();
	}

	void UserMessage(String Message)
	{
		Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed() {
		// Forwards the back press to startAppAd before the default handling.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
}
