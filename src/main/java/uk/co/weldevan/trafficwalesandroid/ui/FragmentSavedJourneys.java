/*
 * Shows the saved journeys held by JourneysProvider in a list, loaded through a CursorLoader into
 * SavedJourneysAdapter, whose rows show start, end, an optional name and a rename button.
 * mIsInEditMode, flipped by the edit button, decides what a tap does: in edit mode it offers to
 * delete the journey, otherwise it opens ActivityJourneyMap for that journey. Before opening the
 * map, traffic data is downloaded first if none is cached or the last download is over ten minutes
 * old. Renames and deletes go straight to the content resolver. While the fragment is resumed, a
 * broadcast receiver only records a missed periodic refresh in preferences.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class FragmentSavedJourneys extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FragmentSavedJourneys.class.getSimpleName();

    /**
     * Created by showHideProgDialog(true) and dismissed by showHideProgDialog(false); if it is
     * still null when dismissed, the exception is swallowed there.
     */
    private ProgressDialog mProgDialog;

    private Button mEditJourneysButton;

    private Button mManageNotificationsButton;

    private TextView mEditInfoView;

    /**
     * Kept so downloadData can refuse to start a second download while this one is still running.
     */
    private DownloadTrafficDataTask mDownloadTask;

    /**
     * Stays null until the first onActivityCreated; because the instance is retained, a recreated
     * activity finds it already set and takes the restart branch.
     */
    private SavedJourneysAdapter mAdapter = null;

    private boolean mIsInEditMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, download task and edit mode across activity
        // recreation, which is why onActivityCreated tests mAdapter for null.
        setRetainInstance(true);
    }

    @Override
    public View
            onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved_journeys, container, false);

        mEditJourneysButton = (Button) rootView.findViewById(R.id.fragment_saved_journeys_edit_button);

        mManageNotificationsButton =
                (Button) rootView.findViewById(R.id.fragment_saved_journeys_manage_notifs_button);

        mEditInfoView = (TextView) rootView.findViewById(R.id.fragment_saved_journeys_edit_info);

        initOnClickListeners();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        if (mAdapter == null) {
            // SimpleCursorAdapter maps these to only two view ids, but newView and bindView are
            // overridden, so initView draws the rows.
            String[] from =
                    new String[] {
                            "_id",
                            "saved_journey_start_loc",
                            "saved_journey_start_lat",
                            "saved_journey_start_lon",
                            "saved_journey_end_loc",
                            "saved_journey_end_lat",
                            "saved_journey_end_lon",
                            "saved_journey_name"
                    };

            int[] to = new int[] {
                    android.R.id.text1, android.R.id.text2
            };

            // Starts with no cursor; onLoadFinished swaps in the loaded one.
            mAdapter = new SavedJourneysAdapter(
                    getActivity(), R.layout.row_saved_journey, null, from, to, 0);
            setListAdapter(mAdapter);
            // Clicks are forwarded to onListItemClick so edit-mode and normal taps share one path.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(getListView(), view, position, id);

                }
            });

            LoaderManager.enableDebugLogging(true);
            getLoaderManager().initLoader(123456789, null, this);
        } else {
            // On a retained instance the adapter is reused and the loader restarted so a fresh
            // cursor reaches it.
            getLoaderManager().restartLoader(12345679, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(
                mPeriodicRefreshReceiver,
                new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering happens in both onPause and onDetach; the second call finds the receiver
        // already unregistered and throws IllegalArgumentException, which the empty catch absorbs.
        try {
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Does no download itself; it only sets a preference flag so a missed refresh can be acted on
     * elsewhere.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // In edit mode a tap never opens the map; it only asks whether to delete the row with this
        // _id.
        if (mIsInEditMode) {
            showDeleteJourneyDialog(id);
        } else {

            // Check connection
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                UiUtils.showNoConnectionDialog(getActivity());
                return;
            }

            // check if data is outdated. If yes, download Data
            long lastDownloadTime = PreferencesHelper.getLastDownloadTime(getActivity());
            long now = System.currentTimeMillis();

            // Built before the freshness check so the same intent can be started at once or from
            // the download callback.
            final Intent journeyMapIntent = new Intent(getActivity(), ActivityJourneyMap.class);

            Bundle extras = new Bundle();
            extras.putBoolean("fromFavs", true);
            extras.putLong("savedJourneyID", id);
            extras.putBoolean("showIncident", true);
            journeyMapIntent.putExtras(extras);

            // With no cached model a download always happens first; otherwise, for example, a last
            // download 11 minutes ago gives 660000 > 600000 ms and downloads, while 5 minutes ago
            // opens the map at once. If a download is already running, downloadData returns
            // without keeping this listener, so the map is not opened.
            if (!CachedData.getInstance().isModelSet() || (now - lastDownloadTime) > 10 * 60 * 1000) {
                downloadData(new FragmentHome.DownloadListener() {
                    @Override
                    public void downloadFinished() {
                        startActivity(journeyMapIntent);
                    }
                });
            } else {
                startActivity(journeyMapIntent);

            }
        }

    }

    /**
     * Uses the same projection as the adapter; no selection or sort order, so every saved journey
     * is loaded in the provider's default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] from =
                new String[] {
                        "_id",
                        "saved_journey_start_loc",
                        "saved_journey_start_lat",
                        "saved_journey_start_lon",
                        "saved_journey_end_loc",
                        "saved_journey_end_lat",
                        "saved_journey_end_lon",
                        "saved_journey_name"
                };

        return new CursorLoader(
                getActivity(), JourneysProvider.CONTENT_URI_SJ, from, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor rather than closing it, leaving its lifetime to the
        // loader.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);

    }

    /**
     * Shared by newView and bindView, so it must fully reset a recycled row: texts, name
     * visibility and the rename listener are all set on every call.
     */
    private void initView(Cursor c, View row) {
        TextView from = (TextView) row.findViewById(R.id.row_saved_journey_start);
        TextView to = (TextView) row.findViewById(R.id.row_saved_journey_end);

        from.setText(getString(R.string.from_formatter) + " "
                + c.getString(c.getColumnIndex("saved_journey_start_loc")));
        to.setText(getString(R.string.to_formatter) + " "
                + c.getString(c.getColumnIndex("saved_journey_end_loc")));

        // Displaying name if there is one
        final String journeyName = c.getString(c.
                getColumnIndex("saved_journey_name"));
        // The name view is hidden again when there is no name, so a recycled row does not keep
        // an earlier journey's name.
        if (!TextUtils.isEmpty(journeyName)) {
            TextView journeyNameTV = (TextView) row.findViewById(R.id.row_saved_journey_name);
            journeyNameTV.setText(journeyName);
            journeyNameTV.setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.row_saved_journey_name).setVisibility(View.GONE);
        }
        // Read as a string because it is passed on to the rename dialog and later joined into the
        // update's where clause.
        final String journeyId = c.getString(c.getColumnIndex(
                "_id"));

        Button renameButton = (Button) row.findViewById(R.id.rename_journey_button);
        // A new listener is set on every bind so a recycled row's button renames the journey now
        // shown, not an earlier one.
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameJourneyDialog(journeyName, journeyId);
            }
        });
    }

    /**
     * Deletes by appending the id to the journeys URI, for example id 7 becomes CONTENT_URI_SJ/7;
     * any failure is only logged, with nothing shown to the user.
     */
    private void showDeleteJourneyDialog(final long journeyID) {

        UiUtils.showGenericAlertDialog(getActivity(), R.string.dialog_delete_saved_journey_title,
                R.string.dialog_delete_saved_journey_message, R.string.yes, R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try {
                            Uri uri = Uri.withAppendedPath(
                                    JourneysProvider.CONTENT_URI_SJ, String.valueOf(journeyID));
                            getActivity().getContentResolver().delete(uri, null, null);
                            Log.d(TAG, "Saved Journey Deleted!");
                        } catch (Exception e) {
                            Log.e(TAG, "Error deleting saved journey...", e);
                        }
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }, null);

    }

    /**
     * Allows only one download at a time; a repeat call while one runs is ignored along with its
     * listener.
     */
    private void downloadData(final FragmentHome.DownloadListener listener) {

        // Check if task is already running
        if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // Subclassed inline so the progress dialog wraps the download and the timestamp and
        // listener run when it finishes.
        mDownloadTask = new DownloadTrafficDataTask(getActivity()) {

            @Override
            protected void onPreExecute() {
                showHideProgDialog(true);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showHideProgDialog(false);

                FeedModel model = CachedData.getInstance().getFeedModel();
                // Relies on CachedData holding a model once the task finishes.
                Log.d(TAG, "Entries: " + model.getEntries().size());
                // Saves the time that onListItemClick compares against its ten-minute limit; it is
                // stored whatever the task's result value.
                PreferencesHelper.setLastDownloadTime(getActivity(), System.currentTimeMillis());

                if (null != listener) {
                    // Runs after the progress dialog has been dismissed, so the map opens with no
                    // dialog left over it.
                    listener.downloadFinished();
                }

                super.onPostExecute(result);
            }
        };

        mDownloadTask.execute();

    }

    /**
     * Any failure is swallowed, such as dismissing before a dialog exists or showing one with no
     * activity attached.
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
        } catch (Exception e) {
        }
    }

    private class SavedJourneysAdapter extends SimpleCursorAdapter {

        LayoutInflater mInflater;

        public SavedJourneysAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                int flags) {
            super(context, layout, c, from, to, flags);

            // Inflates with the host activity's inflater rather than the context passed to the
            // constructor.
            mInflater = getActivity().getLayoutInflater();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View row = mInflater.inflate(R.layout.row_saved_journey, parent, false);
            // Fills the row as soon as it is made; bindView then refills it when the row is
            // reused.
            initView(cursor, row);

            return row;
        }

        @Override
        public void bindView(final View row, Context context, Cursor cursor) {
            initView(cursor, row);
        }

    }

    /**
     * The title depends only on whether currentName is null: a journey with no stored name gets
     * the "name" title, while any non-null name, even an empty one, gets the "rename" title.
     */
    private void showNameJourneyDialog(final String currentName, final String savedJourneyId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Handling Save new Journey case
        if (currentName == null) {
            builder.setTitle(R.string.name_journey);
        } else {
            builder.setTitle(R.string.rename_journey);
        }
        builder.setCancelable(true);

        final EditText journeyNameET = new EditText(getActivity());
        journeyNameET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        journeyNameET.setText(currentName);

        // Adding filter
        int maxLength = getResources().getInteger(R.integer.journey_name_max_length);
        // Caps typed text at a length set in resources; longer input is cut off as the user types.
        journeyNameET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        builder.setView(journeyNameET);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text becomes null, so clearing the field removes the name, and initView
                // then hides the name view.
                String journeyName = !TextUtils.isEmpty(journeyNameET.getText())
                        ? journeyNameET.getText().toString() : null;

                // Favs context Try to update
                updateJourneyToFavs(journeyName, savedJourneyId);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Update fav row. This performs the actual update to the Fav DB
     */
    private void updateJourneyToFavs(String name, final String journeyId) {
        ContentValues values = new ContentValues();
        // A null name is stored as SQL NULL, which initView treats as no name.
        values.put("saved_journey_name", name);

        try {
            getActivity().getContentResolver().update(
                    JourneysProvider.CONTENT_URI_SJ, values,
                    "_id" + "=" + journeyId, null);
            Log.d(TAG, "Updated Fav!");
        } catch (Exception e) {
            Log.e(TAG, "Error updating Favs", e);
        }
    }

    private View.OnClickListener mOnViewsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and picks its action by the clicked view's id.
            switch (v.getId()) {
                case R.id.fragment_saved_journeys_edit_button:
                    // Only changes the label, the info text and how later taps behave; rows
                    // already shown are not redrawn.
                    mIsInEditMode = !mIsInEditMode;
                    mEditJourneysButton.setText(mIsInEditMode ? R.string.finished_editing : R.string.edit_journeys);
                    mEditInfoView.setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);

                    break;

                case R.id.fragment_saved_journeys_manage_notifs_button:
                    final Intent intent = new Intent(getActivity(), ActivityNotifications.class);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Must run after onCreateView has found both buttons, or setting the listeners would fail on
     * null.
     */
    private void initOnClickListeners() {
        mEditJourneysButton.setOnClickListener(mOnViewsClickListener);
        mManageNotificationsButton.setOnClickListener(mOnViewsClickListener);
    }
}
