/*
 * Shows one CCTV camera image named by the launching intent. onCreate reads the URL and texts from
 * the extras, then getImage hides the image behind a progress bar and queues the URL on a
 * SimpleImageCache that reports back to this activity; onSimpleImageCacheComplete swaps the bitmap
 * in on the UI thread. The share action writes the cached bitmap to a JPEG beside the cache file
 * and opens a chooser with it and an HTML text body. While the activity is visible, a broadcast
 * receiver only records that a periodic refresh was missed; it does not reload the image.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.CCTVImageView;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.SimpleImageCache;
import uk.co.weldevan.trafficwalesandroid.utils.SimpleImageCacheListener;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityViewCCTVImage extends ActivityBase implements SimpleImageCacheListener {

	private static final String TAG = ActivityViewCCTVImage.class.getSimpleName();

	/**
	 * Item id used both when adding the share item and when matching it in onOptionsItemSelected.
	 */
	private static final int MENU_SHARE = 6;

	private String camDesc;
	private String camSharingDesc;
	private String mCamURL;

	private TextView mCCTVDesc;
	private ProgressBar mProgressBar;
	private CCTVImageView mImageView;
	/**
	 * Each screen's own cache; getImage creates it, and the share action and completion callback
	 * both read it, so they rely on getImage having run.
	 */
	private SimpleImageCache mImageCache;

	/**
	 * Only sets the missed-refresh preference flag; the shown image is left as is.
	 */
	private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			// Set missed periodic refresh to true.
			PreferencesHelper.setMissedPeriodicRefresh(ActivityViewCCTVImage.this, true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cctv_image);

		try {
			UiUtils.changeLanguage(ActivityViewCCTVImage.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}

		// Title for the view
		setTitle(R.string.cctv_image);

		// Add image view
		mImageView = (CCTVImageView) findViewById(R.id.dialog_fragment_cctv_image);
		// Add progress bar
		mProgressBar = (ProgressBar) findViewById(R.id.dialog_fragment_cctv_image_progress);
		// Add CCTV image description.
		mCCTVDesc = (TextView) findViewById(R.id.dialog_fragment_cctv_desc);

		Bundle extra = getIntent().getExtras();

		// Without a camURL extra the activity finishes at once and never creates the cache; the
		// two description extras read null if absent.
		if (extra != null && extra.containsKey("camURL")) {
			mCamURL = extra.getString("camURL");
			camDesc = extra.getString("camDesc");
			camSharingDesc = extra.getString("camSharingDesc");

			mCCTVDesc.setText(camSharingDesc);

			Log.d(TAG, "Cam URL: " + mCamURL);
			// To get the image.
			getImage();
			// Set title
			setTitle(camDesc);

		} else {
			Log.e(TAG, "Cannot get Cam URL");
			finish();
		}
	}

	@Override
	public void onResume() {
		// Notify that the activity is now Visible
		super.onResume();
		// Register to receive notifications about periodic refresh.
		registerReceiver(mPeriodicRefreshReceiver,
				new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering is wrapped because onDestroy repeats it after onPause, and unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		try {
			// Unregister from receiving notifications about periodic refresh.
			unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early without a URL. Its loader thread holds this activity
		// as listener, so it is stopped too.
		if (mImageCache != null) {
			mImageCache.clearCache();
			mImageCache.stopSimpleImageLoader();
		}
		// Clean up view to avoid memory issues
		if (mImageView != null) {
			mImageView.cleanup();
		}
		try {
			// Unregister from receiving notifications about periodic refresh.
			unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu Share
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_action_share), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE: {
			FlurryAgent.logEvent("CCTV camera - Tap Share");
			// Any failure here, including a bitmap not yet in the cache or a file that cannot be
			// written, is logged and the tap does nothing.
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				String imageLocation = mImageCache.getImageFileLocation(mCamURL);

				Bitmap bitmap = mImageCache.getBitmapOrNullFromCache(mCamURL);
				// The JPEG goes next to the cache file: a location X becomes X.jpg, written at
				// quality 100 before the emptiness check below.
				File file = new File(imageLocation + ".jpg");
				FileOutputStream fos;

				fos = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} finally {
					fos.close();
				}

				if (!TextUtils.isEmpty(imageLocation)) {
					Log.d(TAG, "File Location: " + imageLocation);

					shareIntent.setType("text/plain");
					// Share text content in HTML format
					// Add link to download the app

					Spanned sharingBody = Html.fromHtml(new StringBuilder(camSharingDesc).append("<br/><br/>")
							.append("<a href=\"").append(getString(R.string.store_url)).append("\">")
							.append(getString(R.string.sharing_app_name)).append("</a>").append("<br/><br/>").toString());

					// Html.fromHtml gives a Spanned, so the text extra carries the link as spans
					// rather than raw tags.
					shareIntent.putExtra(Intent.EXTRA_TEXT, sharingBody);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

					// Image title.
					shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_cctv_message));
					// Subject or headline.
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cctv_share_subject));

					// Create intent to show the chooser dialog
					startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_via)));
				} else {
					Log.e(TAG, "Cannot share Image!");
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot share Image!", e);
			}
		}
			// Every item, share included, then falls through to the base class handler.
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The per-URL notice is only logged; the display waits for the completion callback.
	 */
	@Override
	public void onSimpleImageCacheImageDownloaded(String url) {
		Log.d(TAG, "onSimpleImageCacheDownloaded(): " + url);

	}

	@Override
	public void onSimpleImageCacheComplete() {
		Log.d(TAG, "onSimpleImageCacheComplete()");

		// View updates are posted with runOnUiThread, which runs them at once when already on the
		// UI thread and queues them otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Get the bitmap, and set it to the ImageView
				Bitmap bitmap = mImageCache.getBitmapOrNullFromCache(mCamURL);
				// validate not NULL
				if (bitmap != null) {
					Log.d(TAG, "Bitmap Valid");
					mImageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "Bitmap NULL");
				}
				// Remove progress bar and show the image and description.
				mProgressBar.setVisibility(View.GONE);
				// Shown even when the bitmap was null, leaving an empty image area with the
				// description.
				mImageView.setVisibility(View.VISIBLE);
				mCCTVDesc.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Order matters: views are hidden first, and the new cache takes this activity as context and
	 * listener so its callbacks land here. Its size and clearing are applied before the URL is
	 * queued.
	 */
	private void getImage() {
		// Hide the image and description
		mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
		mCCTVDesc.setVisibility(View.GONE);
		// Initialise the image cache
		mImageCache = new SimpleImageCache(ActivityViewCCTVImage.this, ActivityViewCCTVImage.this);
		// Set the required size of the cached image
		mImageCache.setRequiredSize(200);
		// Clear the image cache
		mImageCache.clearCache();
		// Add the image to the image cache queue
		mImageCache.addImageToQueue(mCamURL, true);
	}
}
