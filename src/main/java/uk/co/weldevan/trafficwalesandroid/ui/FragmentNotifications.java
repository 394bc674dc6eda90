/*
 * Lists the user's saved journeys from a content provider and shows, for each, its start and end,
 * an optional name and any notification set for it, with a button to rename it. A CursorLoader
 * with id 111 queries the saved-journeys URI and passes its cursor to a nested
 * SimpleCursorAdapter, whose newView and bindView both call initView to fill a row. initView runs
 * a second provider query per row to find that journey's notification. Tapping a row opens
 * ActivitySetNotification with the journey id, and the rename button opens a dialog that writes
 * the name back through the provider. While the fragment is resumed, a broadcast receiver records
 * a missed periodic refresh in preferences.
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
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class FragmentNotifications extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = FragmentNotifications.class
			.getSimpleName();

	private SavedJourneysAdapter mAdapter = null;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// The retained instance keeps mAdapter across configuration changes, which is why
		// onActivityCreated checks whether an adapter already exists.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_notifications, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On the first creation this builds the adapter and starts loader 111; for a retained
		// instance it restarts the loader so a fresh query runs against the new activity.
		if (mAdapter == null) {
			String[] columns = { "_id",
					"saved_journey_start_loc",
					"saved_journey_start_lat",
					"saved_journey_start_lon",
					"saved_journey_end_loc",
					"saved_journey_end_lat",
					"saved_journey_end_lon",
					"saved_journey_name" };
			// bindView is overridden, so this column-to-view mapping is not what fills the rows;
			// initView sets every row view itself.
			int[] fields = { android.R.id.text1, android.R.id.text2 };
			mAdapter = new SavedJourneysAdapter(getActivity(),
					R.layout.row_saved_journey, null, columns, fields, 0);
			setListAdapter(mAdapter);
			getLoaderManager().initLoader(111, null, this);
		} else {
			getLoaderManager().restartLoader(111, null, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onPause, so the receiver only runs
		// while the fragment is resumed.
		getActivity().registerReceiver(
				mPeriodicRefreshReceiver,
				new IntentFilter(
						"uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// By now onPause has usually unregistered the receiver, so this second call throws; the
		// catch swallows that exception.
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuItem = menu.add(Menu.NONE, Constants.MENU_MY_JOURNEY,
				Menu.NONE, R.string.title_my_journey);
		MenuItemCompat.setShowAsAction(menuItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.MENU_MY_JOURNEY:
			startActivity(new Intent(getActivity(), ActivityMyJourney.class));
			break;
		}
		// After starting the journey activity the call still falls through to super, and its
		// result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(getActivity(), ActivitySetNotification.class);
		Bundle bundle = new Bundle();
		// For a cursor adapter the id passed to onListItemClick is the row's _id, so the target
		// activity receives the saved journey's key.
		bundle.putLong("savedJourneyID", id);
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { "_id",
				"saved_journey_start_loc",
				"saved_journey_start_lat",
				"saved_journey_start_lon",
				"saved_journey_end_loc",
				"saved_journey_end_lat",
				"saved_journey_end_lon",
				"saved_journey_name" };
		// A null selection and sort order load every saved journey in the provider's default
		// order.
		return new CursorLoader(getActivity(),
				JourneysProvider.CONTENT_URI_SJ, projection, null,
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader keeps ownership of the cursors
		// it delivers.
		mAdapter.swapCursor(data);
		// A null cursor or a cursor with zero rows selects the no-saved-journeys text instead of
		// the usage hint.
		if (view != null && data != null && data.getCount() > 0) {
			((TextView) view.findViewById(R.id.notifications_info))
					.setText(R.string.notifications_info);
		} else {
			((TextView) view.findViewById(R.id.notifications_info))
					.setText(R.string.no_saved_journeys);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
		// After swapping in null the adapter's count is 0, so this branch always shows the
		// no-saved-journeys text.
		if (view != null && mAdapter != null && mAdapter.getCount() > 0) {
			((TextView) view.findViewById(R.id.notifications_info))
					.setText(R.string.notifications_info);
		} else {
			((TextView) view.findViewById(R.id.notifications_info))
					.setText(R.string.no_saved_journeys);
		}
	}

	private class SavedJourneysAdapter extends SimpleCursorAdapter {

		/**
		 * Initialised when the adapter is constructed, so it uses the inflater of the activity
		 * attached at that moment.
		 */
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		public SavedJourneysAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// CursorAdapter calls bindView right after newView for a new row, so initView runs
			// twice for that row.
			View v = mInflater.inflate(R.layout.row_saved_journey, parent,
					false);
			initView(cursor, v);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			initView(cursor, view);
		}
	}

	private void initView(Cursor cursor, View view) {
		TextView startTV = (TextView) view
				.findViewById(R.id.row_saved_journey_start);
		TextView endTV = (TextView) view
				.findViewById(R.id.row_saved_journey_end);
		TextView notificationTV = (TextView) view
				.findViewById(R.id.row_saved_journey_notification);
		startTV.setText(getString(R.string.from_formatter)
				+ " "
				+ cursor.getString(cursor
						.getColumnIndex("saved_journey_start_loc")));
		endTV.setText(getString(R.string.to_formatter)
				+ " "
				+ cursor.getString(cursor
						.getColumnIndex("saved_journey_end_loc")));
		// The name is final so the rename listener below can capture it and prefill the dialog.
		final String journeyName = cursor.getString(cursor
				.getColumnIndex("saved_journey_name"));
		// An empty or null name hides the name view, which a recycled row may still show.
		if (!TextUtils.isEmpty(journeyName)) {
			TextView journeyNameTV = (TextView) view
					.findViewById(R.id.row_saved_journey_name);
			journeyNameTV.setText(journeyName);
			journeyNameTV.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.row_saved_journey_name).setVisibility(View.GONE);
		}
		long id = cursor
				.getLong(cursor.getColumnIndex("_id"));
		// A provider query runs for each bound row; the selection is built by concatenating the
		// numeric journey id, and only the first matching notification row is read.
		Cursor notifCursor = getActivity().getContentResolver().query(
				JourneysProvider.CONTENT_URI_NOTIFS, null,
				"notifs_saved_journey_id" + "=" + id, null,
				null);
		if (notifCursor != null && notifCursor.moveToFirst()) {
			// Notification set for this journey
			notificationTV.setVisibility(View.VISIBLE);
			// Set notification time
			int notifRepeatType = notifCursor
					.getInt(notifCursor
							.getColumnIndex("notifs_repeat_type"));
			long triggerAtMillis = notifCursor
					.getLong(notifCursor
							.getColumnIndex("notifs_time_millis"));
			// The trigger time is interpreted in the device's default time zone and locale.
			Calendar notifTime = Calendar.getInstance();
			notifTime.setTimeInMillis(triggerAtMillis);
			String message = "";
			// Repeat type: 0 = single, 1 = daily, 2 = weekly
			switch (notifRepeatType) {
			case Constants.NOTIF_REPEAT_TYPE_NONE:
				message = getString(R.string.single_notif_formatter);
				break;
			case Constants.NOTIF_REPEAT_TYPE_DAILY:
				message = getString(R.string.daily_notif_formatter);
				break;
			case Constants.NOTIF_REPEAT_TYPE_WEEKLY:
				message = getString(R.string.weekly_notif_formatter);
				break;
			}
			message += "\n";
			// The message becomes the repeat-type text on one line and the trigger time, as day,
			// short month, year and 24-hour time, on the next.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
			message += sdf.format(notifTime.getTime());
			notificationTV.setText(message);
		} else {
			notificationTV.setVisibility(View.GONE);
		}
		// The cursor is closed after being read in both branches, so each bind releases its own
		// query.
		if (notifCursor != null) {
			notifCursor.close();
		}
		// The id is read again as a string because the update selection builds it into a string.
		final String journeyId = cursor
				.getString(cursor.getColumnIndex("_id"));
		final Button renameButton = (Button) view
				.findViewById(R.id.rename_journey_button);
		// A new listener is set on every bind, so a recycled row's button always refers to the
		// journey now shown in it.
		renameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNameJourneyDialog(journeyName, journeyId);
			}
		});
	}

	/**
	 * Show a dialog asking the user to enter a name for a journey.
	 */
	private void showNameJourneyDialog(String currentName,
			final String savedJourneyID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		// Only a null name picks the "name journey" title; any non-null name, even an empty one,
		// picks "rename journey".
		if (currentName == null) {
			alert.setTitle(R.string.name_journey);
		} else {
			alert.setTitle(R.string.rename_journey);
		}
		alert.setCancelable(true);
		final EditText journeyNameET = new EditText(getActivity());
		journeyNameET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		journeyNameET.setText(currentName);
		int maxLength = getResources().getInteger(
				R.integer.journey_name_max_length);
		// The length filter caps input at the journey_name_max_length resource; text already set
		// above is not trimmed to it.
		journeyNameET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		alert.setView(journeyNameET);
		alert.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String journeyName = null;
						// Empty input is stored as null, which clears the name so that initView
						// hides the name view.
						if (!TextUtils.isEmpty(journeyNameET.getText())) {
							journeyName = journeyNameET.getText().toString();
						}
						updateJourneyToFavs(journeyName, savedJourneyID);
					}
				});
		alert.create().show();
	}

	/**
	 * Writes the name, or null, to the row whose _id equals savedJourneyId; an exception is logged
	 * and not rethrown, so a failed rename just leaves the old name.
	 */
	private void updateJourneyToFavs(String journeyName, String savedJourneyId) {
		ContentValues values = new ContentValues();
		values.put("saved_journey_name", journeyName);
		try {
			getActivity().getContentResolver().update(
					JourneysProvider.CONTENT_URI_SJ, values,
					"_id" + "=" + savedJourneyId,
					null);
			Log.d(TAG, "Updated Fav!");
		} catch (Exception e) {
			Log.e(TAG, "Error updating Favs", e);
		}
	}

	/**
	 * The receiver does not reload the list; it only sets the missed-periodic-refresh flag in
	 * preferences for other code to act on.
	 */
	private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			PreferencesHelper
					.setMissedPeriodicRefresh(getActivity(), true);
		}
	};
}
