/*
 * Shows the road-by-road status of one journey as a vertical schematic list that merges the
 * route's junction entries with nearby incidents, roadworks, events and delays. Route data comes
 * from the cached feed model when the arguments say a route was already found, and otherwise from
 * a GetRouteTask download. createRoute then runs a fixed sequence: collect road names, query
 * traffic for those roads, add delays, tie each nearby item to its closest junction, and merge
 * everything into mMergedArray for RouteSchematicAdapter. Endpoints come from static fields on
 * FragmentMyJourney, and the star button and title save, rename or delete the journey through
 * JourneysProvider.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.GetRouteTask;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.RoadUtils;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class FragmentRouteStatusList extends ListFragment
{
	private static final String TAG = FragmentRouteStatusList.class.getSimpleName();

	private ImageView mFavButton;
	private TextView  mTitleView;
	private TextView  mIncidentsInfoText;

	/**
	 * Journey endpoints and optional name, copied from FragmentMyJourney's static fields in
	 * onActivityCreated and written as they are into the saved-journey row by addJourneyToFavs and
	 * updateJourneyToFavs.
	 */
	private String mStartAddress;
	private Double mStartAddressLat;
	private Double mStartAddressLon;
	private String mEndAddress;
	private Double mEndAddressLat;
	private Double mEndAddressLon;
	private String mJourneyName;
	private boolean mHasAdvisories;
	/**
	 * Kept across configuration changes because the instance is retained; onActivityCreated checks
	 * its status to decide whether to redraw or show the loading dialog again.
	 */
	private GetRouteTask mGetRouteTask;
	/**
	 * Route junction entries in route order, and the same entries keyed by id for createRoute's
	 * road-name scan; both come from the cached feed model, either the fastest or shortest variant
	 * or the downloaded default route.
	 */
	private ArrayList<EntryModel> mRouteArray;
	private HashMap<String, EntryModel> mRouteHash;
	/**
	 * Set from the "routeFound" argument: true means the route is already in the cached feed model
	 * and mFastest picks the variant; false means getRoute downloads it.
	 */
	private boolean mRouteFound;
	private boolean mFastest;
	/**
	 * Distinct non-empty summaries of the route entries, used as the road filter for both the
	 * traffic query and the delay lookup.
	 */
	private ArrayList<String> mUniqueRoadNames = new ArrayList<String>();
	private Cursor mCurrentTrafficData;
	/**
	 * Successive stages: candidate traffic on the route's roads plus matching delays, then the
	 * subset found close to the route line and assigned a junction, then the final list the
	 * adapter renders.
	 */
	private ArrayList<EntryModel> mCurrentTrafficDataArray;
	private ArrayList<EntryModel> mCalcTrafficDataArray;
	private ArrayList<EntryModel> mMergedArray = new ArrayList<EntryModel>();

	/**
	 * Row id in the saved-journeys provider; -1 until the journey is loaded from or inserted into
	 * it.
	 */
	private long mSavedJourneyID = -1;
	/**
	 * Parses validity start and end times in the day/month/year 24-hour pattern that isValidDate
	 * expects.
	 */
	private SimpleDateFormat mFromSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
	private RouteSchematicAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mGetRouteTask and the computed arrays alive through
		// rotation, which onActivityCreated relies on.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_route_status_list, container, false);

		mFavButton = (ImageView) view.findViewById(R.id.fragment_route_status_favourite_button);
		mTitleView = (TextView) view.findViewById(R.id.fragment_route_status_title);
		mIncidentsInfoText = (TextView) view.findViewById(R.id.fragment_route_status_info_text);

		// The star toggles: a saved journey offers removal, otherwise the naming dialog opens in
		// add mode.
		mFavButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(checkJourneySaved())
				{
					showRemoveFromFavsDialog();
				}
				else
				{
					showNameJourneyDialog(true);		
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// When opened from a saved journey, the stored row overwrites FragmentMyJourney's static
		// endpoints so the copy below picks them up; if the row cannot be read the hosting
		// activity is finished.
		if(args != null && args.containsKey("savedJourneyID"))
		{
			mSavedJourneyID = args.getLong("savedJourneyID");
			Uri journeyURI = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ, String.valueOf(mSavedJourneyID));
			Cursor cursor = getActivity().getContentResolver().query(journeyURI, null, null, null, null);

			if(cursor != null && cursor.moveToFirst())
			{
				FragmentMyJourney.sStartAddress = cursor.getString(cursor.getColumnIndex("saved_journey_start_loc"));
				FragmentMyJourney.sStartAddressLat = cursor.getDouble(cursor.getColumnIndex("saved_journey_start_lat"));
				FragmentMyJourney.sStartAddressLon = cursor.getDouble(cursor.getColumnIndex("saved_journey_start_lon"));
				FragmentMyJourney.sEndAddress = cursor.getString(cursor.getColumnIndex("saved_journey_end_loc"));
				FragmentMyJourney.sEndAddressLat = cursor.getDouble(cursor.getColumnIndex("saved_journey_end_lat"));
				FragmentMyJourney.sEndAddressLon = cursor.getDouble(cursor.getColumnIndex("saved_journey_end_lon"));
				FragmentMyJourney.sJourneyName = cursor.getString(cursor.getColumnIndex("saved_journey_name"));
			}
			else
			{
				getActivity().finish();
			}

			if(cursor != null)
			{
				cursor.close();
			}

			if(args.containsKey("hasAdvisories"))
			{
				mHasAdvisories = args.getBoolean("hasAdvisories");
			}
		}

		// Endpoints are taken from the static fields whether they were just loaded above or set
		// earlier by FragmentMyJourney.
		mStartAddress = FragmentMyJourney.sStartAddress;
		mStartAddressLat = FragmentMyJourney.sStartAddressLat;
		mStartAddressLon = FragmentMyJourney.sStartAddressLon;
		mEndAddress = FragmentMyJourney.sEndAddress;
		mEndAddressLat = FragmentMyJourney.sEndAddressLat;
		mEndAddressLon = FragmentMyJourney.sEndAddressLon;
		mJourneyName = FragmentMyJourney.sJourneyName;

		setupTitle();

		if(checkJourneySaved())
		{
			mFavButton.setImageResource(R.drawable.staron);
		}
		else
		{
			mFavButton.setImageResource(R.drawable.staroff);
		}

		// A non-null task means the retained fragment is being re-attached. If the download
		// finished while detached, getRoute runs again (it skips only a running task, so it may
		// reuse the cache or download again) and the current route is redrawn; otherwise the
		// loading dialog is shown again for the task's onPostExecute to hide.
		if(mGetRouteTask != null)
		{
			if(mGetRouteTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				Log.d(TAG, "Get Route Task Finished - Display Data!");
				getRoute();
				setupTitle();
				createRoute();
			}
			else
			{
				UiUtils.showHideProgressDialog(getActivity(), true, R.string.dialog_loading_journey_title, R.string.dialog_loading_journey_message);
				Log.d(TAG, "Get Route Task still running!");
			}
		}
		else
		{
			getRoute();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Receivers are registered only between onResume and onPause, so broadcasts sent while
		// paused are not seen; the missed-refresh preference covers that gap by triggering one
		// route reload on resume.
		getActivity().registerReceiver(mFilterPreferencesChangedReceiver, new IntentFilter("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROUTE_PREFS_CHANGED"));
		getActivity().registerReceiver(mPeriodicRefreshReceiver, new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));

		if(PreferencesHelper.getMissedPeriodicRefresh(getActivity()))
		{
			PreferencesHelper.setMissedPeriodicRefresh(getActivity(), false);
			getRoute();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregistering happens in both onPause and onDetach; Android throws
		// IllegalArgumentException for a receiver that is not registered, and these empty catches
		// absorb it.
		try
		{
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		}
		catch(Exception e) { }

		try
		{
			getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
		}
		catch(Exception e) { }
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		try
		{
			getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
		}
		catch(Exception e) { }

		try
		{
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		}
		catch(Exception e) { }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Item id 5 is matched in onOptionsItemSelected to open the filter dialog.
		MenuItem filterItem = menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_filter);

		MenuItemCompat.setShowAsAction(filterItem.setIcon(R.drawable.ic_action_filter_selector), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case 5:
		{
			DialogFragmentFilterRouteStatus filterRouteStatus = new DialogFragmentFilterRouteStatus();
			filterRouteStatus.show(getFragmentManager(), "routeStatusDialogFrag");
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads route entries, then builds the list, and does nothing while a download is running.
	 * With "routeFound" set, the cached feed model supplies the fastest route unless "fastest" is
	 * false. Otherwise a GetRouteTask downloads the route between the two addresses; a non-null
	 * result reads the cached model's default route and runs createRoute, while a null result
	 * keeps the previous list and shows a connection alert.
	 */
	private void getRoute()
	{
		if(mGetRouteTask != null && mGetRouteTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			return;
		}

		Bundle args = getArguments();
		if(args != null)
		{
			if(args.containsKey("routeFound"))
			{
				mRouteFound = args.getBoolean("routeFound");
			}

			if(args.containsKey("hasAdvisories"))
			{
				mHasAdvisories = args.getBoolean("hasAdvisories");
			}

			if(mRouteFound)
			{
				mFastest = true;
				if(args.containsKey("fastest"))
				{
					mFastest = args.getBoolean("fastest");
				}

				FeedModel feedModel = CachedData.getInstance().getFeedModel();
				Log.d(TAG, "Route Entries: " + feedModel.getRouteEntriesHash().size() + ", " + (mFastest ? "Fastest" : "Shortest"));
				mRouteArray = CachedData.getInstance().getFeedModel().getRoute(mFastest);
				mRouteHash = CachedData.getInstance().getFeedModel().getRouteEntriesHash(mFastest);
				createRoute();
			}
		}

		// No cached route, so download it.
		if(!mRouteFound)
		{
			mGetRouteTask = new GetRouteTask(getActivity(), mStartAddress, mEndAddress)
			{
				@Override
				protected void onPreExecute()
				{
					UiUtils.showHideProgressDialog(FragmentRouteStatusList.this.getActivity(), true, R.string.dialog_loading_journey_title, R.string.dialog_loading_journey_message);
				}

				@Override
				protected void onPostExecute(Integer result)
				{
					// The progress dialog is hidden before either outcome so neither the rebuilt
					// list nor the alert sits behind it.
					UiUtils.showHideProgressDialog(null, false, 0, 0);

					if(result != null)
					{
						FeedModel feedModel = CachedData.getInstance().getFeedModel();
						Log.d(TAG, "Route Entries: " + feedModel.getRouteEntriesHash().size());
						mRouteArray = CachedData.getInstance().getFeedModel().getRoute();
						mRouteHash = CachedData.getInstance().getFeedModel().getRouteEntriesHash();
						createRoute();
					}
					else
					{
						UiUtils.showGenericAlertDialog(FragmentRouteStatusList.this.getActivity(), R.string.journey_not_downloaded, R.string.check_connection);
					}
				}
			};

			mGetRouteTask.execute();
		}
	}

	private void showRemoveFromFavsDialog()
	{
		UiUtils.showGenericAlertDialog(getActivity(), R.string.dialog_remove_journey_favs_title, R.string.dialog_remove_journey_favs_message,
				R.string.yes, R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				removeFromFavs();
			}
		},
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}, 
		null);
	}

	/**
	 * Deletes the row for mSavedJourneyID and turns the star off; the id keeps its old value, so
	 * checkJourneySaved reports false afterwards because the row is gone.
	 */
	private void removeFromFavs()
	{
		try
		{
			Uri journeyURI = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ, String.valueOf(mSavedJourneyID));
			getActivity().getContentResolver().delete(journeyURI, null, null);	
			mFavButton.setImageResource(R.drawable.staroff);	
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error removing from Favs", e);
		}
	}

	/**
	 * addToDatabase is true from the star button, which inserts a new row, and false from a title
	 * tap, which updates the row for mSavedJourneyID. The text box starts with the current name
	 * and is capped at the journey_name_max_length resource.
	 */
	private void showNameJourneyDialog(final boolean addToDatabase)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(mJourneyName == null)
		{
			builder.setTitle(R.string.name_journey);
		}
		else
		{
			builder.setTitle(R.string.rename_journey);
		}

		builder.setCancelable(true);
		final EditText journeyName = new EditText(getActivity());
		journeyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		journeyName.setText(mJourneyName);
		int maxJourneyLength = getResources().getInteger(R.integer.journey_name_max_length);
		journeyName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxJourneyLength) });
		builder.setView(journeyName);

		// No Name
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Declining a name clears it; in add mode the journey is still saved unnamed,
				// while in rename mode neither the title nor the stored row is changed.
				mJourneyName = null;

				if(addToDatabase)
				{
					addJourneyToFavs();
				}
			}
		});

		// User entered a name.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// An empty entry stores null, which makes setupTitle fall back to the bold
				// start-to-end title.
				if(!TextUtils.isEmpty(journeyName.getText()))
				{
					mJourneyName = journeyName.getText().toString();
				}
				else
				{
					mJourneyName = null;
				}

				setupTitle();

				if(addToDatabase)
				{
					addJourneyToFavs();
				}
				else
				{
					updateJourneyToFavs();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Add to Favourites
	private void addJourneyToFavs()
	{
		// Inserts a new saved-journey row and records the id from the last segment of the returned
		// URI, so a URI ending in /7 sets mSavedJourneyID to 7; any failure, including a null URI,
		// leaves the star off.
		ContentValues initialValues = new ContentValues();
		initialValues.put("saved_journey_start_loc", mStartAddress);
		initialValues.put("saved_journey_start_lat", mStartAddressLat);
		initialValues.put("saved_journey_start_lon", mStartAddressLon);
		initialValues.put("saved_journey_end_loc", mEndAddress);
		initialValues.put("saved_journey_end_lat", mEndAddressLat);
		initialValues.put("saved_journey_end_lon", mEndAddressLon);
		initialValues.put("saved_journey_name", mJourneyName);

		try
		{
			Uri uri = getActivity().getContentResolver().insert(JourneysProvider.CONTENT_URI_SJ, initialValues);
			mSavedJourneyID = Long.valueOf(uri.getLastPathSegment());
			Log.d(TAG, "Added to Favs!");
			UiUtils.showGenericAlertDialog(getActivity(), R.string.dialog_added_to_favs_title, R.string.dialog_added_to_favs_message);
			mFavButton.setImageResource(R.drawable.staron);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error adding to Favs", e);
			mFavButton.setImageResource(R.drawable.staroff);
		}
	}

	private void updateJourneyToFavs()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("saved_journey_start_loc", mStartAddress);
		initialValues.put("saved_journey_start_lat", mStartAddressLat);
		initialValues.put("saved_journey_start_lon", mStartAddressLon);
		initialValues.put("saved_journey_end_loc", mEndAddress);
		initialValues.put("saved_journey_end_lat", mEndAddressLat);
		initialValues.put("saved_journey_end_lon", mEndAddressLon);
		initialValues.put("saved_journey_name", mJourneyName);

		try
		{
			// Updates by _id through a selection string rather than an id URI; the success alert
			// and star are shown whatever the affected row count is.
			String whereClause = "_id=" + mSavedJourneyID;
			int affected = getActivity().getContentResolver().update(JourneysProvider.CONTENT_URI_SJ, initialValues, whereClause, null);
			Log.d(TAG, affected + " Favs Updated");
			UiUtils.showGenericAlertDialog(getActivity(), R.string.dialog_added_to_favs_title, R.string.dialog_added_to_favs_message);
			mFavButton.setImageResource(R.drawable.staron);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error updating Favs", e);
		}
	}

	/**
	 * Queries the saved-journey URI for mSavedJourneyID; any returned row counts as saved, and any
	 * exception counts as not saved.
	 */
	private boolean checkJourneySaved()
	{
		try 
		{
			Uri journeyURI = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ, String.valueOf(mSavedJourneyID));
			Cursor cursor = getActivity().getContentResolver().query(journeyURI, null, null, null, null);
			boolean isSaved = cursor != null && cursor.getCount() > 0;
			if(cursor != null)
			{
				cursor.close();
			}
			return isSaved;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Without a name the title is HTML made of the bold start, the localized "to" word, then the
	 * bold end. The click listener is reattached on every call, so a title tap always opens rename
	 * mode.
	 */
	private void setupTitle()
	{
		if(mJourneyName == null)
		{
			String boldStartAddress = "<b>" + mStartAddress + "</b>";
			String to = boldStartAddress + " " + getString(R.string.to) + " ";
			String endAddress = "<b>" + mEndAddress + "</b>";
			String title = to + endAddress;
			mTitleView.setText(Html.fromHtml(title));
		}
		else
		{
			mTitleView.setText(mJourneyName);
		}

		mTitleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showNameJourneyDialog(false);	
			}
		});
	}

	/**
	 * Index into mMergedArray of the row last jumped to by the info banner; -1 before the first
	 * jump.
	 */
	private int incidentIndex = -1;
	private void setupIncidentsInfoText()
	{
		if(mHasAdvisories)
		{
			mIncidentsInfoText.setText(R.string.road_status_list_info_incidents);
			mIncidentsInfoText.setBackgroundColor(getResources().getColor(R.color.header_red));

			// Each tap jumps to the next incident row, wrapping back to the top.
			mIncidentsInfoText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Scans forward from the last position for the next incident-only entry or
					// entry with an attached incident. Reaching the end leaves incidentIndex equal
					// to the size, which fails the getCount check, so the list scrolls to the top
					// and the next tap restarts from row 0. With five rows and incidents at 1 and
					// 3, taps land on 1, 3, the top, then 1 again.
					if(mMergedArray != null && mMergedArray.size() > 0)
					{
						// Covers a list that shrank after a rebuild and left the index past its
						// end.
						if(incidentIndex >= mMergedArray.size())
						{
							incidentIndex = -1;
						}

						do
						{
							incidentIndex++;
							if(incidentIndex >= mMergedArray.size())
							{
								break;
							}

							EntryModel entry = mMergedArray.get(incidentIndex);
							if(entry.isTrafficIncidentOnly() || entry.getTrafficIncident() != null)
							{
								break;
							}
						}
						while(true);

						if(incidentIndex < getListView().getCount())
						{
							getListView().setSelectionFromTop(incidentIndex, 0);
						}
						else
						{
							incidentIndex = -1;
							getListView().smoothScrollToPosition(0);
						}
					}
				}
			});
		}
		else
		{
			mIncidentsInfoText.setText(R.string.road_status_list_no_incidents);
			mIncidentsInfoText.setBackgroundColor(getResources().getColor(R.color.light_grey));
		}
	}

	// Creates array of unique road names in route for calculating distance between traffic models.
	private void createRoute()
	{
		// Clearing matters because createRoute reruns on every filter broadcast; names are
		// gathered from the hash, so their order follows HashMap iteration, which only changes the
		// query argument order.
		mUniqueRoadNames.clear();
		Set<String> routeKeySet = mRouteHash.keySet();
		for(String key : routeKeySet)
		{
			EntryModel entry = mRouteHash.get(key);
			if(!TextUtils.isEmpty(entry.getSummary()) && !mUniqueRoadNames.contains(entry.getSummary()))
			{
				mUniqueRoadNames.add(entry.getSummary());
			}
		}

		// Order is required: getTrafficAlongRoute creates a fresh mCurrentTrafficDataArray, the
		// delay step appends to it, calcClosetJunctions filters it into mCalcTrafficDataArray, and
		// the merge reads that together with mRouteArray.
		getTrafficAlongRoute();
		// Delays are added only when the delay alerts preference is on. A downloaded route is the
		// fastest one, as in calcClosetJunctions.
		if(PreferencesHelper.getTrafficAlertsDelays(getActivity()))
		{
			getDelaysAlongRoute(mUniqueRoadNames, mRouteFound ? mFastest : true);
		}
		calcClosetJunctions();
		mergeTrafficAndRouteData();
		setupIncidentsInfoText();

		// A new adapter is set on each rebuild rather than notifying the old one.
		mAdapter = new RouteSchematicAdapter();
		setListAdapter(mAdapter);
		getListView().setDividerHeight(0);
	}

	// Gets all traffic for all road names in route.
	private void getTrafficAlongRoute()
	{
		// Builds "road in (?, ?, ...) and (1=0 ...)" with one placeholder per road, then adds an
		// "or feed" term per enabled category. The 1=0 seed makes the group false when no category
		// is enabled, so nothing matches. For roads A55 and M4 with only incidents enabled: road
		// in (?, ?) and (1=0 or feed =?) with args A55, M4, RoadUnplanned.
		String where = "road" + " in (";
		ArrayList<String> args = new ArrayList<String>();

		for(int i = 0; i < mUniqueRoadNames.size(); i++)
		{
			args.add(mUniqueRoadNames.get(i));
			if(i == mUniqueRoadNames.size() - 1)
			{
				where = where + "?) and (1=0 ";
			}
			else
			{
				where = where + "?, ";
			}
		}

		boolean routeStatusIncidents = PreferencesHelper.getRouteStatusIncidents(getActivity());
		boolean routeStatusRoadworks = PreferencesHelper.getRouteStatusRoadworks(getActivity());
		boolean routeStatusEvents = PreferencesHelper.getRouteStatusEvents(getActivity());

		if(routeStatusIncidents)
		{
			where = where + "or feed =?";
			args.add("RoadUnplanned");
		}

		if(routeStatusRoadworks)
		{
			where = where + " or feed in (?,?)";
			args.add("FutureRoadworks");
			args.add("Roadworks");
		}

		if(routeStatusEvents)
		{
			where = where + " or feed in (?,?)";
			args.add("FuturePlanned");
			args.add("Planned");
		}

		where = where + ")";

		String[] selectionArgs = new String[args.size()];
		args.toArray(selectionArgs);
		mCurrentTrafficDataArray = new ArrayList<EntryModel>();

		try
		{
			// Each matching row's trafficid is looked up in the cached feed model's entries hash;
			// that shared model is marked incident-only and has its summary cleared, which makes
			// the adapter draw it as a standalone incident row instead of a junction.
			mCurrentTrafficData = getActivity().getContentResolver().query(TWProvider.CONTENT_URI_TD, null, where, selectionArgs, null);

			if(mCurrentTrafficData != null)
			{
				while(mCurrentTrafficData.moveToNext())
				{
					String id = mCurrentTrafficData.getString(mCurrentTrafficData.getColumnIndex("trafficid"));
					EntryModel model = CachedData.getInstance().getFeedModel().getEntriesHash().get(id);
					model.setIsTrafficIncidentOnly(true);

					if(model.getSummary() != null)
					{
						model.setSummary(null);
					}

					mCurrentTrafficDataArray.add(model);
					Log.d(TAG, model.getRoad());
				}
			}
		}
		catch(Exception e) { }
		finally
		{
			// The cursor is closed whether the loop finished or an exception cut it short; models
			// added before a failure stay in the list.
			if(mCurrentTrafficData != null)
			{
				mCurrentTrafficData.close();
			}
		}

		Log.d(TAG, "Current Traffic Size: " + mCurrentTrafficDataArray.size());
	}

	// Uses roads from route entry and grabs delays for all roads.
	private List<EntryModel> getDelaysAlongRoute()
	{
		List<EntryModel> models = new ArrayList<EntryModel>();
		List<PredefinedLocation> predefinedLocations = new Select().from(PredefinedLocation.class).execute();
		List<Delay> delays = new Select().from(Delay.class).execute();
		EntryModel entryModel = null;
		boolean showAbnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

		for(Delay delay : delays)
		{
			// Check User has checked preference to show delays for abnormal traffic only.
			if(showAbnormalDelays)
			{
				if(delay.getDelayTime() <= 300)
				{
					continue;
				}
			}

			String reference = delay.getReference();
			boolean foundRoad = false;
			PredefinedLocation currentPredefinedLocation = null;

			for(PredefinedLocation predefinedLocation : predefinedLocations)
			{
				String locationId = predefinedLocation.getLocationId();
				if(locationId.equals(reference))
				{
					String nameEng = predefinedLocation.getNameEng();
					String nameEngRoad = nameEng.substring(0, nameEng.indexOf(' '));

					for(String routeRoad : mUniqueRoadNames)
					{
						if(routeRoad.equals(nameEngRoad))
						{
							currentPredefinedLocation = predefinedLocation;
							foundRoad = true;
							break;
						}
					}

					break;
				}
			}

			if(foundRoad)
			{
				entryModel = UiUtils.createEntryModel(getActivity(), delay, currentPredefinedLocation);
				mCurrentTrafficDataArray.add(entryModel);
			}
		}
		return models;
	}

	// Uses roads from route entry and grabs delays for all roads.
	private List<EntryModel> getDelaysAlongRoute(List<String> uniqueRoadNames, boolean fastest)
	{
		List<EntryModel> models = new ArrayList<EntryModel>();
		List<PredefinedLocation> predefinedLocations = new Select().from(PredefinedLocation.class).execute();
		List<Delay> delays = new Select().from(Delay.class).execute();
		EntryModel entryModel = null;
		boolean showAbnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

		for(Delay delay : delays)
		{
			// Check User has checked preference to show delays for abnormal traffic only.
			if(showAbnormalDelays)
			{
				if(delay.getDelayTime() <= 300)
				{
					continue;
				}
			}

			if("freeFlow".equals(delay.getImpactOnTraffic()))
			{
				continue;
			}

			String reference = delay.getReference();
			PredefinedLocation currentPredefinedLocation = null;

			// A delay's location is the first predefined location whose id equals the delay
			// reference; its road is the English name up to the first space, so "M4 J32 to J33"
			// gives "M4".
			for(PredefinedLocation predefinedLocation : predefinedLocations)
			{
				String locationId = predefinedLocation.getLocationId();
				if(locationId.equals(reference))
				{
					String nameEng = predefinedLocation.getNameEng();
					String nameEngRoad = nameEng.substring(0, nameEng.indexOf(' '));

					for(String routeRoad : uniqueRoadNames)
					{
						if(routeRoad.equals(nameEngRoad))
						{
							currentPredefinedLocation = predefinedLocation;

							// Is Delay part of route?
							Location locationFrom = new Location("");
							locationFrom.setLatitude(currentPredefinedLocation.getFromLat());
							locationFrom.setLongitude(currentPredefinedLocation.getFromLng());
							Location locationTo = new Location("");
							locationTo.setLatitude(currentPredefinedLocation.getToLat());
							locationTo.setLongitude(currentPredefinedLocation.getToLng());

							ArrayList<Location> routePoints = CachedData.getInstance().getFeedModel().getRouteLine(fastest);
							// A route point counts when it lies within 110% of half the from-to
							// span of either end. Ends 3000 m apart give 1500 m and a 1650 m
							// threshold; the first qualifying point adds the delay once and stops
							// the scan.
							float distanceBetweenPoints = locationFrom.distanceTo(locationTo) / 2f; // Half!!!
							// Add 10% to net a wider search area.
							float threshold = distanceBetweenPoints * 1.10f;

							for(Location routePoint : routePoints)
							{
								// Measure distance between delay from & to and route point
								float distanceFrom = locationFrom.distanceTo(routePoint);
								float distanceTo = locationTo.distanceTo(routePoint);

								if(distanceFrom < threshold || distanceTo < threshold)
								{
									entryModel = UiUtils.createEntryModel(getActivity(), delay, currentPredefinedLocation);
									mCurrentTrafficDataArray.add(entryModel);
									models.add(entryModel);
									break;
								}
							}

							break;
						}
					}

					break;
				}
			}
		}

		return models;
	}

	// Looking for incidents closest to route junction points.
	private void calcClosetJunctions()
	{
		// For each candidate, finds route line points within a threshold: 965 m by default, or for
		// delays 110% of half the primary-to-secondary span. Each hit shrinks the threshold to
		// that distance, so later hits must be closer. For each hit, the route entry nearest that
		// point becomes the model's route entry id, provided the model's validity window includes
		// now, so the final id is the junction nearest the closest route point found.
		mCalcTrafficDataArray = new ArrayList<EntryModel>();
		ArrayList<EntryModel> nearbyTraffic = new ArrayList<EntryModel>();
		// The line must match mRouteArray: the cached fastest or shortest variant, or the
		// downloaded default.
		ArrayList<Location> routePoints = mRouteFound ? CachedData.getInstance().getFeedModel().getRouteLine(mFastest) : CachedData.getInstance().getFeedModel().getRouteLine();

		for(EntryModel model : mCurrentTrafficDataArray)
		{
			// 0.6 miles in m
			float threshold = 965f;

			if(model.getFeed().equals("Delay"))
			{
				// Use delays length to market area to search for nearby points.
				double lat1 = parseDouble(model.getPrimaryLat());
				double lon1 = parseDouble(model.getPrimaryLon());

				Location fromLoc = new Location("");
				fromLoc.setLatitude(lat1);
				fromLoc.setLongitude(lon1);

				Location toLoc = new Location("");
				toLoc.setLatitude(model.getSecondaryLat());
				toLoc.setLongitude(model.getSecondaryLon());

				threshold = fromLoc.distanceTo(toLoc) / 2f;

				// Add 10% on to make sure we catch all nearby points.
				threshold *= 1.10f;
			}

			Location trafficLocation = new Location("");
			trafficLocation.setLatitude(Double.valueOf(model.getPrimaryLat()));
			trafficLocation.setLongitude(Double.valueOf(model.getPrimaryLon()));

			for(Location routePoint : routePoints)
			{
				float distance = trafficLocation.distanceTo(routePoint);

				if(distance < threshold)
				{
					if(!nearbyTraffic.contains(model))
					{
						nearbyTraffic.add(model);
					}

					EntryModel closestRouteEntry = null;

					// Find closest route junctions for nearby incidents.
					float closestJunction = 9999999f;
					for(EntryModel routeEntry : mRouteArray)
					{
						Location routeEntryLocation = new Location("");
						routeEntryLocation.setLatitude(Double.valueOf(routeEntry.getPrimaryLat()));
						routeEntryLocation.setLongitude(Double.valueOf(routeEntry.getPrimaryLon()));

						float routeEntryDistance = routePoint.distanceTo(routeEntryLocation);

						if(routeEntryDistance < closestJunction)
						{
							// Models outside their validity window never enter
							// mCalcTrafficDataArray, so they are left out of the list however
							// close they are.
							if(isValidDate(model.getValidityStartTime(), model.getValidityEndTime()))
							{
								closestRouteEntry = routeEntry;
								model.setRouteEntryID(closestRouteEntry.getID());

								if(!mCalcTrafficDataArray.contains(model))
								{
									mCalcTrafficDataArray.add(model);
								}

								closestJunction = routeEntryDistance;
							}
						}
					}

					threshold = distance;
				}
			}
		}

		Log.d(TAG, "Nearby Traffic: " + mCalcTrafficDataArray.size());

		Log.d(TAG, "Closest Junctions Calculated!");
		for(EntryModel nearbyModel : mCalcTrafficDataArray)
		{
			Log.d(TAG, "Traffic ID: " + nearbyModel.getID() + ", Route ID: " + nearbyModel.getRouteEntryID());
		}
	}

	/**
	 * Rebuilds the rendered list in route order: each route entry has its attached incident reset
	 * and is added, and the traffic items whose assigned route entry id equals its id are handled
	 * right after it. Traffic items never assigned a junction do not appear.
	 */
	private void mergeTrafficAndRouteData()
	{
		mMergedArray = new ArrayList<EntryModel>(); 

		for(EntryModel routeEntry : mRouteArray)
		{
			routeEntry.setTrafficIncident(null);
			mMergedArray.add(routeEntry);

			for(EntryModel nearbyEntry : mCalcTrafficDataArray)
			{
				if(nearbyEntry.getRouteEntryID().equals(routeEntry.getID()))
				{
					if(routeEntry.getTrafficIncident() != null)
					{
						Log.d(TAG, "Assigning to Route Entry");
						routeEntry.setTrafficIncident(nearbyEntry);
					}
					else
					{
						mMergedArray.add(nearbyEntry);
					}
				}
			}
		}

		Log.d(TAG, "Route and Traffic Merged!");
		Log.d(TAG, "Route Array Size: " + mRouteArray.size());
		Log.d(TAG, "Current Traffic Array Size: " + mCalcTrafficDataArray.size());
		Log.d(TAG, "Merged Array Size: " + mMergedArray.size());
	}

	/**
	 * Returns null on any parse failure, including a null string, which isValidDate treats as no
	 * bound.
	 */
	private Date getDate(String date, SimpleDateFormat sdf)
	{
		try
		{
			return sdf.parse(date);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * True when now is strictly after the start and strictly before the end; a missing or
	 * unparseable bound is ignored, so an entry with neither is valid. A start one hour from now
	 * gives false.
	 */
	private boolean isValidDate(String startDate, String endDate)
	{
		Date dateStart = getDate(startDate, mFromSdf);
		Date dateEnd = getDate(endDate, mFromSdf);
		Date now = new Date();

		if(dateStart != null)
		{
			if(!dateStart.before(now))
			{
				return false;
			}
		}

		if(dateEnd != null)
		{
			if(!dateEnd.after(now))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns 0 for null or non-numeric text instead of throwing.
	 */
	private double parseDouble(String str)
	{
		try
		{
			return Double.parseDouble(str);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * Rebuilds from the route arrays already loaded; no download is made.
	 */
	private BroadcastReceiver mFilterPreferencesChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "Filter Preferenes Changed!");
			createRoute();
		}
	};

	/**
	 * Runs getRoute, which reuses the cached route or downloads again.
	 */
	private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			getRoute();
		}
	};

	/**
	 * Renders mMergedArray rows. Recycled views are reset to the default junction look first
	 * because each branch below changes only some of the widgets.
	 */
	private class RouteSchematicAdapter extends BaseAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			if(convertView != null)
			{
				view = convertView;
			}
			else
			{
				view = getActivity().getLayoutInflater().inflate(R.layout.row_route_status, parent, false);
			}

			View roadStatusBar = view.findViewById(R.id.row_route_status_bar);
			final RelativeLayout junctionBox = (RelativeLayout) view.findViewById(R.id.row_route_status_junction_box);
			final TextView junctionBoxText = (TextView) view.findViewById(R.id.row_route_status_junction_box_text);
			View circle = view.findViewById(R.id.row_route_status_circle);
			TextView advisoryText = (TextView) view.findViewById(R.id.row_route_status_adv_text);
			View advisoryBox = view.findViewById(R.id.row_route_status_adv_box);

			junctionBox.setVisibility(View.VISIBLE);
			circle.setVisibility(View.GONE);
			junctionBoxText.setTextColor(Color.WHITE);
			roadStatusBar.setBackgroundColor(getResources().getColor(R.color.blue));
			advisoryText.setText(R.string.no_known_advisories);
			advisoryBox.setBackgroundResource(R.drawable.white_box);

			// Depart Incident
			final EntryModel entry = mMergedArray.get(position);
			// Row 0 is drawn as the departure box whatever its data holds.
			if(position == 0)
			{
				junctionBox.setBackgroundResource(R.drawable.white_black_border_box);
				junctionBoxText.setText(R.string.depart);
				junctionBoxText.setTextColor(Color.BLACK);
				roadStatusBar.setBackgroundColor(getResources().getColor(R.color.light_grey));

				// Only depart box on departure row.
				return view;
			}

			final String roadName = entry.getSummary();
			// Incident
			String imageSubType = entry.getImpact();
			if(imageSubType != null)
			{
				int impact = 0;
				try
				{
					impact = Integer.parseInt(imageSubType);
				}
				catch(Exception e) { }

				if(impact != 0)
				{
					String type = entry.getImpactType().replaceAll("Traffic", " traffic");
					advisoryText.setText(entry.getTitle() + ": " + type);
					advisoryBox.setBackgroundResource(R.drawable.boximgwarn_sm);
				}
				else if("Impossible".equals(imageSubType))
				{
					advisoryText.setText(entry.getTitle());
					advisoryBox.setBackgroundResource(R.drawable.boximgwarn_sm);
				}
				else
				{
					advisoryText.setText(R.string.no_known_advisories);
					advisoryBox.setBackgroundResource(R.drawable.white_box);
				}

				junctionBox.setVisibility(View.GONE);
				circle.setVisibility(View.VISIBLE);

				if(!TextUtils.isEmpty(roadName))
				{
					roadStatusBar.setBackgroundColor(getResources().getColor(RoadUtils.getBarColorForRoadName(roadName)));
				}
				else
				{
					roadStatusBar.setBackgroundColor(getResources().getColor(R.color.light_grey));
				}
			}
			else if(!TextUtils.isEmpty(roadName))
			{
				// Junction - Traffic Incident
				if(roadName.startsWith("M") || roadName.startsWith("A") || roadName.startsWith("B"))
				{
					junctionBox.setVisibility(View.VISIBLE);
					circle.setVisibility(View.GONE);
					junctionBoxText.setText(roadName);
					junctionBoxText.setTextColor(getResources().getColor(RoadUtils.getTextColorForRoadName(roadName)));
					junctionBox.setBackgroundResource(RoadUtils.getBackgroundBoxForRoadName(roadName));
					roadStatusBar.setBackgroundColor(getResources().getColor(RoadUtils.getBarColorForRoadName(roadName)));

					// Is there also an incident?
					final EntryModel nearbyIncidentModel = entry.getTrafficIncident();
					if(nearbyIncidentModel != null)
					{
						advisoryText.setText(nearbyIncidentModel.getTitle());
						advisoryBox.setBackgroundResource(R.drawable.boximgwarn_sm);
					}
					else
					{
						advisoryText.setText(R.string.no_known_advisories);
						advisoryBox.setBackgroundResource(R.drawable.white_box);
					}
				}
				// Delay / Reroute / Traffic Incident
				else
				{
					junctionBox.setVisibility(View.GONE);
					circle.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				junctionBox.setVisibility(View.GONE);

				// Traffic Incident (no Junction)
				if(entry.isTrafficIncidentOnly())
				{
					circle.setVisibility(View.GONE);
					advisoryText.setText(entry.getTitle());
					advisoryBox.setBackgroundResource(R.drawable.boximgwarn_sm);
				}
				else
				{
					circle.setVisibility(View.VISIBLE);

					final EntryModel nearbyIncident = entry.getTrafficIncident();
					if(nearbyIncident != null)
					{
						advisoryText.setText(nearbyIncident.getTitle());
						advisoryBox.setBackgroundResource(R.drawable.boximgwarn_sm);
					}
					else
					{
						advisoryText.setText(R.string.no_known_advisories);
						advisoryBox.setBackgroundResource(R.drawable.white_box);
					}
				}

				// Colour the bar after the nearest earlier row that has a road name.
				String fetchedRoadName = "";
				// Walks from this row back toward the top for the first non-empty summary; the
				// loop stops before examining row 0, and an empty string is passed on if none is
				// found. entry was read earlier, so only this loop uses the changed position.
				EntryModel rowEntry = null;
				do
				{
					try
					{
						rowEntry = mMergedArray.get(position);
						if(!TextUtils.isEmpty(rowEntry.getSummary()))
						{
							fetchedRoadName = rowEntry.getSummary();
							break;
						}

						position--;
					}
					catch(Exception e)
					{
						break;
					}
				}
				while(position > 0);

				roadStatusBar.setBackgroundColor(getResources().getColor(RoadUtils.getBarColorForRoadName(fetchedRoadName)));
			}

			// A new listener is attached on each bind so it captures this row's entry.
			advisoryBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String id;

					// Delay selected - takes you to more information for delay.
					if("Delay".equals(entry.getFeed()))
					{
						// Delay rows look up the Delay whose id equals the entry id and pass it,
						// with the last predefined location whose id matches its reference, to the
						// journey information screen; if no delay matches, the screen opens with
						// empty extras.
						List<PredefinedLocation> predefinedLocations = new Select().from(PredefinedLocation.class).execute();
						List<Delay> delays = new Select().from(Delay.class).execute();

						Intent intent = new Intent(getActivity(), ActivityJourneyInformation.class);
						Bundle args = new Bundle();

						Delay delay = null;
						for(Delay item : delays)
						{
							if(item.getDelayId().equals(entry.getID()))
							{
								delay = item;
								args.putSerializable("delay", item);
								break;
							}
						}

						if(delay != null)
						{
							for(PredefinedLocation predefinedLocation : predefinedLocations)
							{
								if(predefinedLocation.getLocationId().equals(delay.getReference()))
								{
									args.putSerializable("location", predefinedLocation);
								}
							}
						}

						intent.putExtras(args);
						startActivity(intent);
					}
					// Incident / Event / Roadwork selected - takes you to more information for incident.
					else if(entry.isTrafficIncidentOnly() == true || entry.getTrafficIncident() != null)
					{
						// An attached incident takes precedence over the row's own id.
						if(entry.getTrafficIncident() != null)
						{
							id = entry.getTrafficIncident().getID();
						}
						else
						{
							id = entry.getID();
						}

						if(id != null)
						{
							Intent intent = new Intent(getActivity(), ActivityAdvisoryInformation.class);
							Bundle args = new Bundle();
							args.putString("incidentID", id);
							intent.putExtras(args);
							startActivity(intent);
						}
					}
				}
			});

			return view;
		}

		@Override
		public long getItemId(int position)
		{
			// Both getItemId and getItem return the position; getView reads mMergedArray directly.
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{ 
			// A null merged list counts as empty so the list can be shown before any route is
			// built.
			return (mMergedArray != null? mMergedArray.size() : 0);
		}
	}
}
