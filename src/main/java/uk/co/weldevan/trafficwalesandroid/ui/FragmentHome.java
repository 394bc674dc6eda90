/*
 * Runs the home screen, which has three buttons for traffic alerts, journey and road status, plus
 * a banner that rotates breaking-news headlines. onCreate starts a DownloadTrafficDataTask. When
 * that task finishes, onPostExecute stores the download time in preferences and calls whatever
 * DownloadListener is waiting. A button opens its screen at once when the cached traffic model is
 * fresh and in the current data language. Otherwise it goes through downloadData, which ties the
 * screen launch to that same task. Breaking news is fetched with Ion, parsed with SAX into
 * breakingNewsItems, and NewsHandler shows one headline every five seconds while the fragment is
 * resumed.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.weldevan.trafficwalesandroid.App;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.data.DatabaseHelper;
import uk.co.weldevan.trafficwalesandroid.models.BreakingIncident;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.BreakingNewsParser;
import uk.co.weldevan.trafficwalesandroid.utils.LocationUtils;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * The instance is retained across activity recreation (see onCreate), so the running task, the
 * news list and the rotation index all outlive a rotation.
 */
public class FragmentHome extends BaseFragment {

    private static final String TAG = "FragmentHome";

	private ProgressDialog mProgDialog;
	/**
	 * Holds the one traffic download task. downloadDataBackground replaces it only when it is not
	 * running, and downloadData reads its status to decide whether to wait or answer at once.
	 */
	private DownloadTrafficDataTask mDownloadTask;
	private Button mTrafficAlertsButton;
	private Button mMyJourneyButton;
	private Button mRoadStatusButton;
	/**
	 * Time in epoch milliseconds of the last successful news parse. While it is 0,
	 * onActivityResult always refetches, because the elapsed time then exceeds any refresh
	 * interval.
	 */
	private long lastNewsDownloadTime = 0;
	/**
	 * Replaced as a whole on each successful parse. It is null before the first parse and may be
	 * empty if the feed held no items.
	 */
	private ArrayList<BreakingIncident> breakingNewsItems;
	private View banner;
    /**
     * Index of the next headline to show. NewsHandler wraps it to 0 once it passes the end, so a
     * shorter list after a refetch cannot push it out of range.
     */
    private int lastNewsPosition;
    private TextView mBannerDescription;

	/**
	 * Called once the traffic data is ready, either at once by downloadData when the task has
	 * already finished, or from the task's onPostExecute.
	 */
	public static interface DownloadListener {
		public void downloadFinished();
	}

	/**
	 * Only one listener is held. Calling downloadData again while the task runs replaces the
	 * earlier listener, so only the most recent screen launch happens.
	 */
	private DownloadListener listener;

    /**
     * The handler is built when the fragment is constructed, so it works on that thread's looper
     * and its messages may touch the banner views.
     */
    private NewsHandler newsHandler = new NewsHandler(this);

    /**
     * Registered only between onResume and onPause, so refresh broadcasts sent while the screen is
     * hidden are ignored.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			FragmentHome.this.downloadDataBackground();
		}
	};

	public FragmentHome() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once per real creation. The download and
        // scheduling below are therefore not repeated on rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

		if (!PreferencesHelper.hasShownGPSDisabledDialog(getActivity())
				&& PreferencesHelper.getDataCollection(getActivity())) {
			final LocationManager locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// Paired with cancelPeriodicRefresh in onDestroy.
		NotificationHelper.schedulePeriodicRefresh(getActivity());

        // The location is cached now only if permission is already held. Otherwise
        // handlePermissionGranted does it once the user grants it.
        if (checkLocationPermission()) {
            LocationUtils.cacheLastKnownLocation(getActivity());
        }

		// The download starts straight away so that the buttons usually find fresh data and can
		// skip the progress dialog.
		downloadDataBackground();
	}

    @Override
    public void handlePermissionDenied() {

    }

    @Override
    public void handlePermissionGranted() {
        // This is the deferred counterpart of the permission-gated caching in onCreate.
        LocationUtils.cacheLastKnownLocation(getActivity());

    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		mTrafficAlertsButton = (Button) view
				.findViewById(R.id.fragment_home_traffic_alerts_button);
		mMyJourneyButton = (Button) view
				.findViewById(R.id.fragment_home_my_journey_button);
		mRoadStatusButton = (Button) view
				.findViewById(R.id.fragment_home_road_status_button);

		mTrafficAlertsButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Every navigation button first checks for Google Play services. When it is
				// missing, the Play services error dialog is shown instead.
				int statusCode = GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(getActivity());

				if (statusCode == ConnectionResult.SUCCESS) {
					long lastDownloadTime = PreferencesHelper
							.getLastDownloadTime(getActivity());
					long curTime = System.currentTimeMillis();
					String lastLocale = PreferencesHelper
							.getCurrentLocale(getActivity());
                    // Cached data is reused only if a model is set, the last download is at most
                    // 600000 ms (10 minutes) old, and the stored locale still equals
                    // App.dataLanguage. For example, a click 9 minutes after a download opens the
                    // list directly, while a click at 11 minutes goes through downloadData.
                    if (CachedData.getInstance().isModelSet()
							&& (curTime - lastDownloadTime) <= 600000
							&& lastLocale.equals(App.dataLanguage)) {
						Intent alertsListActivityIntent = new Intent(
								getActivity(), ActivityTrafficAlertsList.class);
						startActivityForResult(alertsListActivityIntent, 0);
					} else {
						// This listener runs at once if the task has already finished, or it is
						// kept and fired from onPostExecute if the task is still running.
						downloadData(new DownloadListener() {

							public void downloadFinished() {
								Intent alertsListActivityIntent = new Intent(
										getActivity(),
										ActivityTrafficAlertsList.class);
								startActivityForResult(
										alertsListActivityIntent, 0);
							}
						});
					}
				} else {
					displayPlayServicesDialog(statusCode);
				}
			}
		});

		// Uses the same freshness rule and download wait as the traffic alerts button, but opens
		// the journey screen.
		mMyJourneyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				int statusCode = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getActivity());

				if (statusCode == ConnectionResult.SUCCESS) {
					long lastDownloadTime = PreferencesHelper
							.getLastDownloadTime(getActivity());
					long curTime = System.currentTimeMillis();
					String lastLocale = PreferencesHelper
							.getCurrentLocale(getActivity());
                    if (CachedData.getInstance().isModelSet()
							&& (curTime - lastDownloadTime) <= 600000
							&& lastLocale.equals(App.dataLanguage)) {
						Intent myJourneyActivityIntent = new Intent(
								getActivity(), ActivityMyJourney.class);
						startActivityForResult(myJourneyActivityIntent, 0);
					} else {
						downloadData(new DownloadListener() {

							public void downloadFinished() {
								Intent myJourneyActivityIntent = new Intent(
										getActivity(), ActivityMyJourney.class);
								startActivityForResult(
										myJourneyActivityIntent, 0);
							}
						});
					}
				} else {
					displayPlayServicesDialog(statusCode);
				}
			}
		});

		// Uses the same freshness rule and download wait again, this time for the road status map.
		mRoadStatusButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				int statusCode = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getActivity());

				if (statusCode == ConnectionResult.SUCCESS) {
					long lastDownloadTime = PreferencesHelper
							.getLastDownloadTime(getActivity());
					long curTime = System.currentTimeMillis();
					String lastLocale = PreferencesHelper
							.getCurrentLocale(getActivity());
                    if (CachedData.getInstance().isModelSet()
							&& (curTime - lastDownloadTime) <= 600000
							&& lastLocale.equals(App.dataLanguage)) {
						Intent roadStatusMapActivityIntent = new Intent(
								getActivity(), ActivityRoadStatusMap.class);
						startActivityForResult(roadStatusMapActivityIntent, 0);
					} else {
						downloadData(new DownloadListener() {

							public void downloadFinished() {
								Intent roadStatusMapActivityIntent = new Intent(
										getActivity(),
										ActivityRoadStatusMap.class);
								startActivityForResult(
										roadStatusMapActivityIntent, 0);
							}

						});
					}
				} else {
					displayPlayServicesDialog(statusCode);
				}
			}
		});
		// The banner exists only in some layouts, and every banner step below is guarded by this
		// null check.
		banner = view.findViewById(R.id.banner);

		if (banner != null) {
			mBannerDescription = (TextView) view
					.findViewById(R.id.bannerDescription);

			// News is fetched only when none is held. A retained instance that already has items
			// simply shows the banner again, and onResume restarts the rotation.
			if (breakingNewsItems == null || breakingNewsItems.size() == 0) {
				getBreakingNews();
			} else {
				banner.setVisibility(View.VISIBLE);
			}

			// Clicks do nothing until news has loaded. After that, the whole list is passed as the
			// "newsItems" parcelable extra.
			banner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (breakingNewsItems != null
							&& breakingNewsItems.size() > 0) {
						Intent newsPagerActivityIntent = new Intent(
								getActivity(), ActivityBreakingNews.class);
						newsPagerActivityIntent.putParcelableArrayListExtra(
								"newsItems", breakingNewsItems);
						startActivityForResult(newsPagerActivityIntent, 0);
					}
				}
			});
		}

		// Converts the dimension from pixels to dp by dividing by the density. For example, 300 px
		// at density 2.0 gives 150. The result is only logged.
		float imageHeight = getResources().getDimension(R.dimen.home_image_size)
				/ getResources().getDisplayMetrics().density;

		Log.d(TAG, "imageHeight: " + imageHeight);
        // The three inline action buttons are wired only when action_sos is present, and
        // action_call and action_settings are assumed to be in the same layout.
        if (view.findViewById(R.id.action_sos) != null) {
            view.findViewById(R.id.action_sos).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent sosActivityIntent = new Intent(
                            getActivity(), ActivitySOS.class);
                    startActivityForResult(sosActivityIntent, 0);
                }
            });

            view.findViewById(R.id.action_call).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent contactUsActivityIntent = new Intent(
                            getActivity(), ActivityContactUs.class);
                    startActivityForResult(contactUsActivityIntent, 0);
                }
            });

            view.findViewById(R.id.action_settings).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent settingsActivityIntent = new Intent(
                            getActivity(), ActivitySettings.class);
                    startActivityForResult(settingsActivityIntent, 0);
                }
            });
        }
		return view;
	}

	/**
	 * getErrorDialog returns null when Play services offers no dialog for the code, and then
	 * nothing is shown. 9000 is the request code the dialog reports back with.
	 */
	private void displayPlayServicesDialog(int statusCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
				getActivity(), 9000);

		// If Google Play services can provide an error dialog
		if (errorDialog != null) {
			// Create a new DialogFragment for the error dialog
			FragmentSOS.ErrorDialogFragment errorFragment = new FragmentSOS.ErrorDialogFragment();
			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);
			// Show the error dialog in the DialogFragment
			errorFragment.show(getActivity().getSupportFragmentManager(),
					"Traffic Wales");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// Notifications are rescheduled each time the activity is created, which includes
		// recreations of a retained fragment.
		NotificationHelper.rescheduleNotifications(getActivity());

		// This only warns the user about a missing connection. The download started in onCreate
		// has already been launched regardless.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			UiUtils.showNoConnectionDialog(getActivity());
		}
	}

	@Override
    public void onResume() {
		super.onResume();

		// This registration is matched by the unregister call in onPause, so the receiver is live
		// only while the fragment is resumed.
		getActivity().registerReceiver(
				mPeriodicRefreshReceiver,
				new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
		// Pending messages are removed before the immediate one is posted, so that two delayed
		// chains cannot run together and rotate headlines twice as fast.
		if (breakingNewsItems != null && breakingNewsItems.size() > 0) {
			newsHandler.removeCallbacksAndMessages(null);
			newsHandler.sendEmptyMessage(0);
		}
	}

	@Override
    public void onPause() {
		super.onPause();
		// Hides any download progress dialog so it does not stay on a window that is going away.
		showHideProgDialog(false);
		// Clearing all messages stops the five-second rotation until onResume or a new parse
		// starts it again.
		newsHandler.removeCallbacksAndMessages(null);
		// The exception is swallowed because unregistering a receiver that is not registered
		// throws.
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The onPause call may already have removed the receiver, so any exception here is
		// ignored.
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Because of the retained instance, this runs only when the fragment is really destroyed,
		// not on rotation.
		NotificationHelper.cancelPeriodicRefresh(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Action-bar items are added only when R.bool.portrait is false. Their ids 1, 2 and 3 must
		// match the cases in onOptionsItemSelected.
		if (!getResources().getBoolean(R.bool.portrait)) {
			MenuItemCompat.setShowAsAction(
					menu.add(Menu.NONE, Constants.MENU_SOS, Menu.NONE, R.string.menu_sos)
							.setIcon(R.drawable.ialert),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			MenuItemCompat.setShowAsAction(
					menu.add(Menu.NONE, Constants.MENU_CALL, Menu.NONE, R.string.menu_call)
							.setIcon(R.drawable.icontact_new),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			MenuItemCompat.setShowAsAction(
					menu.add(Menu.NONE, Constants.MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
							.setIcon(R.drawable.ikservices),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids are the ones given in onCreateOptionsMenu: 1 opens SOS, 2 opens contact us and 3
		// opens settings.
		switch (item.getItemId()) {
		case Constants.MENU_SOS:
			Intent sosActivityIntent = new Intent(getActivity(),
					ActivitySOS.class);
			startActivityForResult(sosActivityIntent, 0);
			break;
		case Constants.MENU_CALL:
			Intent contactUsActivityIntent = new Intent(getActivity(),
					ActivityContactUs.class);
			startActivityForResult(contactUsActivityIntent, 0);
			break;
		case Constants.MENU_SETTINGS:
			Intent settingsActivityIntent = new Intent(getActivity(),
					ActivitySettings.class);
			startActivityForResult(settingsActivityIntent, 0);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void testDBStuff() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(),
				"traffic_wales_roads");
		Cursor cursor = dbHelper.getDatabase().query("twroads", null, null, null, null, null, null);

		if (cursor != null) {
			Log.d(TAG, "Rows: " + cursor.getCount());
		}
	}

	/**
	 * Every exception is swallowed, for example dismissing while mProgDialog is still null. This
	 * lets callers hide the dialog without first checking whether one exists.
	 */
	private void showHideProgDialog(boolean show) {
		try {
			if (show) {
				mProgDialog = ProgressDialog.show(getActivity(),
						getString(R.string.dialog_downloading_title),
						getString(R.string.dialog_downloading_message));
			} else {
				mProgDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Never starts a download itself. If the task is running, the listener is stored and the
	 * progress dialog is shown. If it has finished, the listener is called at once. If there is no
	 * task or it is still pending, nothing happens.
	 */
	private void downloadData(DownloadListener lst) {
		if (mDownloadTask != null) {
			if (mDownloadTask.getStatus() == Status.RUNNING) {
				// download in progress
				this.listener = lst;
				showHideProgDialog(true);
			} else if (mDownloadTask.getStatus() == Status.FINISHED) {
				if (lst != null) {
					lst.downloadFinished();
				}
			}
		}
	}

	private void downloadDataBackground() {
		// If the task is already running it is left alone, so at most one download runs at a time.
		if (mDownloadTask != null) {
			if (mDownloadTask.getStatus() == Status.RUNNING) {
				return;
			}
		}

		mDownloadTask = new DownloadTrafficDataTask(getActivity()) {

			// onPostExecute runs on the main thread, so it can dismiss the dialog and start
			// activities through the listener.
			@Override
			protected void onPostExecute(Integer result) {
				showHideProgDialog(false);
				FeedModel feedModel = CachedData.getInstance().getFeedModel();
				Log.d(TAG, "Entries: " + feedModel.getEntries().size());

				// The fragment may be detached by the time the task ends, and the timestamp is
				// then not written.
				if (getActivity() != null) {
					PreferencesHelper.setLastDownloadTime(getActivity(),
							System.currentTimeMillis());
				}

				// This fires the listener stored by the latest downloadData call made while the
				// task was running.
				if (listener != null) {
					listener.downloadFinished();
				}

				super.onPostExecute(result);
			}
		};

		mDownloadTask.execute();
	}

	private void showOptInDialog() {
		try {
			int mode = PreferencesHelper.getDataCollectionMode(getActivity());

			if (mode == 0) {
				UiUtils.showOptInDialog(getActivity(), new OnClickListener() {

					@Override
					public void onClick(View v) {
						int statusCode = GooglePlayServicesUtil
								.isGooglePlayServicesAvailable(getActivity());

						if (statusCode == ConnectionResult.SUCCESS) {
							PreferencesHelper.setDataCollection(getActivity(),
									true);
							PreferencesHelper.setDataCollectionMode(
									getActivity(),
									PreferencesHelper.WIFI_ONLY);

							Intent intent = new Intent(getActivity(),
									GPSLoggerService.class);
							getActivity().startService(intent);

							final LocationManager locationManager = (LocationManager) getActivity()
									.getSystemService(Context.LOCATION_SERVICE);

							if (!locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								NotificationHelper
										.showGPSDisabledNotification(getActivity());
							}

							UiUtils.showGenericAlertDialog(getActivity(),
									R.string.opted_in_title,
									R.string.opted_in_message);
						}
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						int statusCode = GooglePlayServicesUtil
								.isGooglePlayServicesAvailable(getActivity());

						if (statusCode == ConnectionResult.SUCCESS) {
							PreferencesHelper.setDataCollection(getActivity(),
									true);
							PreferencesHelper.setDataCollectionMode(
									getActivity(),
									PreferencesHelper.CELLULAR);

							Intent intent = new Intent(getActivity(),
									GPSLoggerService.class);
							getActivity().startService(intent);

							final LocationManager locationManager = (LocationManager) getActivity()
									.getSystemService(Context.LOCATION_SERVICE);

							if (!locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								NotificationHelper
										.showGPSDisabledNotification(getActivity());
							}

							UiUtils.showGenericAlertDialog(getActivity(),
									R.string.opted_in_title,
									R.string.opted_in_message);
						}
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						PreferencesHelper.setDataCollection(getActivity(),
								false);
						PreferencesHelper.setDataCollectionMode(getActivity(),
								PreferencesHelper.NONE);

						Intent intent = new Intent(getActivity(),
								GPSLoggerService.class);
						getActivity().stopService(intent);
					}
				}, null);
			}
		} catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void showWifiCellularDialog() {
		UiUtils.showGenericAlertDialog(getActivity(), R.string.app_name,
				R.string.cellular_message, R.string.wifi_only,
				R.string.wifi_cellular,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						PreferencesHelper.setDataCollection(getActivity(),
								true);
						PreferencesHelper
								.setDataCollectionMode(
										getActivity(),
										PreferencesHelper.WIFI_ONLY);

						Intent intent = new Intent(getActivity(),
								GPSLoggerService.class);
						getActivity().startService(intent);

						final LocationManager locationManager = (LocationManager) getActivity()
								.getSystemService(Context.LOCATION_SERVICE);

						if (!locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							NotificationHelper
									.showGPSDisabledNotification(getActivity());
						}
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						PreferencesHelper.setDataCollection(getActivity(),
								true);
						PreferencesHelper.setDataCollectionMode(getActivity(),
								PreferencesHelper.CELLULAR);

						Intent intent = new Intent(getActivity(),
								GPSLoggerService.class);
						getActivity().startService(intent);

						final LocationManager locationManager = (LocationManager) getActivity()
								.getSystemService(Context.LOCATION_SERVICE);

						if (!locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							NotificationHelper
									.showGPSDisabledNotification(getActivity());
						}
					}
				}, null);
	}

	private void getBreakingNews() {
		String dataUrl = "";

        // The feed URL is chosen from the stored locale: "wl" picks the first feed and any other
        // value picks the second.
        dataUrl = "wl".equals(PreferencesHelper.getCurrentLocale(getActivity()))
                ? "https://feeds-cy.example/porthiad/penawdau/rss.xml" : "https://feeds-en.example/feeds/headlines/rss.xml";

		// The download runs asynchronously. Parsing happens in the callback, and the fields and
		// banner are updated there.
		Ion.with(getActivity()).load(dataUrl).asString(Charset.forName("UTF-8"))
				.setCallback(new FutureCallback<String>() {

					@Override
					public void onCompleted(Exception e, String data) {
						// On a network error the previous breakingNewsItems and banner are left as
						// they were.
						if (e != null) {
							e.printStackTrace();
						} else {
							// Drops anything before the first '<' so that the parser starts at
							// markup. For example, "  <rss>" becomes "<rss>". Text with no '<' is
							// left whole for the parser to reject below.
							if (data.indexOf('<') > 0) {
								data = data.substring(data.indexOf('<'));
							}

							try {
								SAXParser sp = SAXParserFactory.newInstance()
										.newSAXParser();
								XMLReader xr = sp.getXMLReader();
								// external entities in the downloaded feed are never resolved
								xr.setEntityResolver(new EntityResolver() {

									@Override
									public InputSource resolveEntity(String publicId, String systemId) {
										return new InputSource(new StringReader(""));
									}
								});
								// BreakingNewsParser collects items as SAX events arrive, and
								// getItems is read only after parse returns.
								BreakingNewsParser bnParser = new BreakingNewsParser();
								xr.setContentHandler(bnParser);
								InputSource is = new InputSource();
								is.setEncoding("UTF-8");
								is.setCharacterStream(new StringReader(data));
								xr.parse(is);
								// On success the list is replaced, the time is recorded, the
								// banner is shown and the rotation restarts from the current
								// index.
								breakingNewsItems = bnParser.getItems();
								lastNewsDownloadTime = System
										.currentTimeMillis();
								if (banner != null) {
									banner.setVisibility(View.VISIBLE);
								}
								// Pending messages are removed first so that a rotation that is
								// already running is not doubled.
								newsHandler.removeCallbacksAndMessages(null);
								newsHandler.sendEmptyMessage(0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				});
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The refresh rate preference maps to an interval: 0 gives 60000 ms, 1 gives 120000 ms, 3
		// gives 600000 ms, and any other value keeps the 300000 ms default.
		int refreshInterval = 300000;
		switch (PreferencesHelper.getDataRefreshRate(getActivity())) {
		case Constants.DATA_REFRESH_1_MINUTE:
			refreshInterval = 60000;
			break;
		case Constants.DATA_REFRESH_2_MINUTES:
			refreshInterval = 120000;
			break;
		case Constants.DATA_REFRESH_10_MINUTES:
			refreshInterval = 600000;
			break;
		}

		// News is refetched when it is older than the last traffic download or older than the
		// interval. For example, with rate 1 and news fetched 3 minutes ago, 180000 is greater
		// than 120000, so the news is refetched. As in onCreateView, only a layout with the banner
		// fetches news.
		if (banner != null && (lastNewsDownloadTime < DownloadTrafficDataTask.lastDownload || System.currentTimeMillis() - lastNewsDownloadTime > refreshInterval)) {
			getBreakingNews();
		}
	}

	/**
	 * Reads an asset file and joins its lines with no separators. If opening or reading fails, the
	 * text gathered so far is returned, which is an empty string when the file could not be
	 * opened.
	 */
	public static String readFromfile(Context context, String fileName) {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets()
					.open(fileName, 0);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}

    @Override
    public int getPermissionTextResource() {
        return R.string.permissions_rationale_home;
    }

    /**
     * Static class that reaches the fragment only through the reference passed to its constructor,
     * and reads its fields directly.
     */
    private static class NewsHandler extends Handler {

		private FragmentHome parent;
		private String breakingNews;
		public NewsHandler(FragmentHome parent) {
			this.parent = parent;
		}

		@Override
		public void handleMessage(Message msg) {
			// With no items, no further message is posted, so the rotation stops until a new parse
			// or onResume starts it.
			if (parent.breakingNewsItems != null && parent.breakingNewsItems.size() > 0) {
				// Wraps the index. For example, with 3 items, index 3 is reset to 0.
				if (parent.lastNewsPosition > (parent.breakingNewsItems.size() - 1)) {
					parent.lastNewsPosition = 0;
				}

				BreakingIncident incident = parent.breakingNewsItems.get(parent.lastNewsPosition);

				// The title is shown only when the description is not null. The index still
				// advances, so an item without a description is skipped for that turn.
				if (incident.getDescription() != null) {

                        breakingNews = parent.getString(R.string.title_breaking_news);

					parent.mBannerDescription.setText(breakingNews + ": "
							+ incident.getTitle());
				}

				parent.lastNewsPosition++;
				// Posts the next headline in 5000 ms, which keeps the loop running as long as
				// items exist.
				sendEmptyMessageDelayed(0, 5000);
			}
		}

	}
}
