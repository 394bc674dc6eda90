/*
 * Lets the user set, change or clear a timed reminder for one saved journey. After the view is
 * built, onActivityCreated reads the journey id from the arguments, setupDetails shows the
 * journey's start and end, and checkNotificationExists loads any stored reminder's id, time and
 * repeat type. The shared state is mNotificationCal: the hour buttons, day buttons and both picker
 * dialogs edit it in place, and setupNotifDate and setupNotifTime copy it onto the date and time
 * buttons. Set writes it through JourneysProvider as an update or insert and then schedules the
 * reminder. Clear deletes the journey's reminders and reschedules the rest; both paths end by
 * closing the activity.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * Fragment responsible for the Set Notification screen
 *
 */
public class FragmentSetNotification extends Fragment {

    private static final String TAG = "FragmentSetNotification";

    private TextView mFromAddressView;
    private TextView mToAddressView;
    private Button mSetDateButton;
    private Button mSetTimeButton;
    private Button mNowButton;
    private Button mEightButton;
    private Button mFiveButton;
    private Button mTodayButton;
    private Button mTomorrowButton;
    private Button mClearButton;
    private Button mSetButton;
    private CheckedTextView mNoneCheckView;
    private CheckedTextView mDailyCheckView;
    private CheckedTextView mWeeklyCheckView;

    /**
     * The pending reminder time. It is kept across rotation because the instance is retained.
     * saveNotification stores its getTimeInMillis value, so every field change here is what gets
     * saved.
     */
    private Calendar mNotificationCal;

    /**
     * Comes from the "savedJourneyID" argument. It is the row id appended to the journey URI and
     * the value matched in notifs_saved_journey_id when querying, inserting and deleting
     * reminders.
     */
    private long mSavedJourneyID;
    /**
     * -1 means no stored reminder has been found, so saveNotification inserts a new row. Any other
     * value is the row id that saveNotification updates. checkNotificationExists also reads -1 as
     * the sign of its first load.
     */
    private Long mNotificationID = -1L;

    /**
     * Broadcast Receiver that listens for incoming Broadcasts indicating that the Periodic Refresh Handler
     * has missed a call to its runnable
     *
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // Only records a flag in preferences; this receiver does no refresh itself.
            PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "");
        super.onCreate(savedInstanceState);
        // We need to retain the fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.fragment_set_notification, container, false);

        mFromAddressView = (TextView) view.findViewById(R.id.fragment_set_notif_from_address);
        mToAddressView = (TextView) view.findViewById(R.id.fragment_set_notif_to_address);
        mSetDateButton = (Button) view.findViewById(R.id.fragment_set_notif_date_button);
        mSetTimeButton = (Button) view.findViewById(R.id.fragment_set_notif_time_button);

        mEightButton = (Button) view.findViewById(R.id.fragment_set_notif_eight_button);
        mFiveButton = (Button) view.findViewById(R.id.fragment_set_notif_five_button);
        mNowButton = (Button) view.findViewById(R.id.fragment_set_notif_now_button);
        mTodayButton = (Button) view.findViewById(R.id.fragment_set_notif_today_button);
        mTomorrowButton = (Button) view.findViewById(R.id.fragment_set_notif_tomorrow_button);
        mClearButton = (Button) view.findViewById(R.id.fragment_set_notif_clear_button);
        mSetButton = (Button) view.findViewById(R.id.fragment_set_notif_set_button);

        mNoneCheckView = (CheckedTextView) view.findViewById(R.id.fragment_set_notif_repeat_none_check);
        mDailyCheckView = (CheckedTextView) view.findViewById(R.id.fragment_set_notif_repeat_daily_check);
        mWeeklyCheckView = (CheckedTextView) view.findViewById(R.id.fragment_set_notif_repeat_weekly_check);

        // Set default Notification time to NOW, the first time only: the retained instance keeps
        // a date or time not yet saved when a rotation recreates the view.
        if (mNotificationCal == null) {
            mNotificationCal = Calendar.getInstance();
        }
        // Shows the default or retained time at once; checkNotificationExists renders again if a
        // stored reminder is found later.
        setupNotifDate();
        setupNotifTime();

        mSetDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showDateDialog();
            }
        });

        mSetTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showTimeDialog();
            }
        });

        mEightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Keeps the chosen day and moves the time to 08:00, so 14:37 becomes 08:00 on the
                // same date, which can be earlier than the present moment. Seconds are left as
                // they are until saveNotification zeroes them.
                mNotificationCal.set(Calendar.HOUR_OF_DAY, 8);
                mNotificationCal.set(Calendar.MINUTE, 0);

                setupNotifDate();
                setupNotifTime();
            }
        });

        mFiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // 17 on the 24-hour clock, shown as "17:00" by the HH:mm format.
                mNotificationCal.set(Calendar.HOUR_OF_DAY, 17);
                mNotificationCal.set(Calendar.MINUTE, 0);

                setupNotifDate();
                setupNotifTime();
            }
        });

        mNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Replaces the whole calendar, so date, time, seconds and milliseconds all take
                // the present values.
                mNotificationCal = Calendar.getInstance();

                setupNotifDate();
                setupNotifTime();
            }
        });

        mTodayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Calendar cal = Calendar.getInstance();
                // set(year, month, day) changes only the date fields, so a chosen 17:00 stays
                // 17:00; that is why only the date button is redrawn.
                mNotificationCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));

                setupNotifDate();
            }
        });

        mTomorrowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Calendar cal = Calendar.getInstance();
                // add() carries into the month and year, so on the last day of December the date
                // becomes the first of January of the next year.
                cal.add(Calendar.DATE, 1);
                mNotificationCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));

                setupNotifDate();
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Removes the reminders through the provider, then rescheduling rebuilds alarms
                // from whatever reminders remain.
                try {
                    // Actual DELETE Notification
                    // Deletes every Notification row for this journey, not just mNotificationID.
                    getActivity().getContentResolver().delete(
                            JourneysProvider.CONTENT_URI_NOTIFS,
                            "notifs_saved_journey_id" + "="
                                    + String.valueOf(mSavedJourneyID), null);

                    // Reschedule ALL Notifications and Alarm
                    NotificationHelper.rescheduleNotifications(getActivity());


                    Log.d(TAG, "Notification Deleted!");
                } catch (final Exception e) {
                    Log.e(TAG, "Error deleting Notification...", e);
                }
                // Outside the try, so the screen closes whether the delete succeeded or failed.
                getActivity().finish();
            }
        });

        mSetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                saveNotification();
            }
        });

        mNoneCheckView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The three repeat views behave like a radio group: each listener checks itself
                // and unchecks the other two, so a click leaves exactly one checked.
                mNoneCheckView.setChecked(true);
                mDailyCheckView.setChecked(false);
                mWeeklyCheckView.setChecked(false);
            }
        });

        mDailyCheckView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mNoneCheckView.setChecked(false);
                mDailyCheckView.setChecked(true);
                mWeeklyCheckView.setChecked(false);
            }
        });

        mWeeklyCheckView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mNoneCheckView.setChecked(false);
                mDailyCheckView.setChecked(false);
                mWeeklyCheckView.setChecked(true);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Displays the details of the selected Journey in the list
        final Bundle data = getArguments();
        // onActivityCreated runs after onCreateView, so the views that setupDetails fills already
        // exist.
        if (data != null && data.containsKey("savedJourneyID")) {
            mSavedJourneyID = data.getLong("savedJourneyID");
            setupDetails();
        } else {
            // With no journey id the screen closes and setupDetails never runs.
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        // The receiver is registered only while resumed and is unregistered in onPause.
        super.onResume();

        // Register Receiver for Periodic Data REFRESH
        getActivity().registerReceiver(mPeriodicRefreshReceiver,
                new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister Receiver for Periodic Data REFRESH
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is ignored here and again in onDetach.
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (final Exception e) {
            // Do nothing...
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregister Receiver for Periodic Data REFRESH
        try {
            // onDetach usually follows onPause, so this call most often hits an
            // already-unregistered receiver and lands in the empty catch.
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (final Exception e) {
            // Do nothing...
        }
    }

    /**
     * If there's a selected Journey to display its details and any exists Notification
     */
    private void setupDetails() {
        // The journey's own row is addressed by appending its id, so id 5 gives CONTENT_URI_SJ
        // followed by "/5".
        final Uri journeysUri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ,
                String.valueOf(mSavedJourneyID));
        Cursor cursor = getActivity().getContentResolver().query(journeysUri,
                null,
                null,
                null,
                null);

        // Check if Cursor is not null
        if (cursor != null) {
            // If no journey row comes back, both labels stay as the layout left them and the
            // reminder lookup is skipped.
            if (cursor.moveToFirst()) {

                final String fromFormatter = getString(R.string.from_formatter);
                final String toFormatter = getString(R.string.to_formatter);

                // Each label is the formatter string, one space, then the stored location text.
                String from = fromFormatter + " "
                        + cursor.getString(cursor
                                .getColumnIndex("saved_journey_start_loc"));
                String to = toFormatter + " "
                        + cursor.getString(cursor
                                .getColumnIndex("saved_journey_end_loc"));

                // Display details
                mFromAddressView.setText(from);
                mToAddressView.setText(to);

                // Runs only when the journey row exists, so a reminder is never loaded for a
                // missing journey.
                checkNotificationExists();
            }
            // Closed on both outcomes once the query returned a cursor.
            cursor.close();
        }
    }

    /**
     * Query for any existing Notification for this Journey, if so, display it to the User
     * and change the behavior of the actions required Database.Insert to Database.Edit
     * For users who can have only 1 Notification per Saved Journey
     */
    private void checkNotificationExists() {
        // Check if there's an existing Notification for this Saved Journey
        final Cursor cursor = getActivity().getContentResolver().query(JourneysProvider.CONTENT_URI_NOTIFS,
                null,
                "notifs_saved_journey_id" + "=?",
                new String[] { String.valueOf(mSavedJourneyID) },
                null);

        // Check if Cursor is not null
        if (cursor != null && cursor.moveToFirst()) {
            // Only the stored time of the first load is shown; the retained instance keeps a time
            // chosen since, not yet saved, when a rotation recreates the view.
            final boolean isFirstLoad = mNotificationID == -1;
            // Only the first matching row is read; any later rows for the same journey are
            // ignored.
            mNotificationID = cursor.getLong(cursor.getColumnIndex("_id"));
            final long notifTimeMillis = cursor.getLong(cursor
                    .getColumnIndex("notifs_time_millis"));
            final int repeatType = cursor.getInt(cursor
                    .getColumnIndex("notifs_repeat_type"));

            // A repeat value matching no case leaves the three check views as they were.
            switch (repeatType) {
                case Constants.NOTIF_REPEAT_TYPE_NONE:
                    mNoneCheckView.setChecked(true);
                    mDailyCheckView.setChecked(false);
                    mWeeklyCheckView.setChecked(false);
                    break;
                case Constants.NOTIF_REPEAT_TYPE_DAILY:
                    mNoneCheckView.setChecked(false);
                    mDailyCheckView.setChecked(true);
                    mWeeklyCheckView.setChecked(false);
                    break;
                case Constants.NOTIF_REPEAT_TYPE_WEEKLY:
                    mNoneCheckView.setChecked(false);
                    mDailyCheckView.setChecked(false);
                    mWeeklyCheckView.setChecked(true);
                    break;
                default:
                    break;
            }

            if (isFirstLoad) {
                // A fresh instance is filled from the stored milliseconds, so a reminder saved for
                // 08:00 shows "08:00" on the time button.
                mNotificationCal = Calendar.getInstance();
                mNotificationCal.setTimeInMillis(notifTimeMillis);
            }

            // Runs on every load, so a retained unsaved time is redrawn on the recreated buttons.
            setupNotifDate();
            setupNotifTime();
        }
        // Checked again apart from the branch above because a cursor can be non-null but empty and
        // still needs closing.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Displays Notification Date
     */
    private void setupNotifDate() {
        // dd/MM/yyyy pads day and month to two digits: the fifth of March shows as 05/03 followed
        // by the four-digit year.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        final String dateString = sdf.format(mNotificationCal.getTime());

        mSetDateButton.setText(dateString);
    }

    /**
     * Displays Notification Time
     */
    private void setupNotifTime() {
        // HH is the 24-hour hour, so five past five in the afternoon shows as "17:05".
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        final String timeString = sdf.format(mNotificationCal.getTime());

        mSetTimeButton.setText(timeString);
    }

    /**
     * Shows Date Dialog
     */
    private void showDateDialog() {
        // The picker opens on the calendar's current date. Calendar.MONTH and the picker both
        // count months from zero, so the month is passed through with no offset.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                // Only the date fields change, so the hour and minute chosen earlier survive a new
                // date.
                mNotificationCal.set(Calendar.YEAR, year);
                mNotificationCal.set(Calendar.MONTH, monthOfYear);
                mNotificationCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                setupNotifDate();
                setupNotifTime();
            }
        },
        mNotificationCal.get(Calendar.YEAR),
        mNotificationCal.get(Calendar.MONTH),
        mNotificationCal.get(Calendar.DAY_OF_MONTH));
        // The dialog itself is the click listener so its own handling stays in place: OK passes
        // the picked date to onDateSet and Cancel just closes. These lines set the button texts.
        dpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), dpd);
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), dpd);
        dpd.setTitle(getString(R.string.set_date));
        dpd.show();
    }

    /**
     * Shows Time Dialog
     */
    private void showTimeDialog() {
        // The final true selects the 24-hour picker, matching the HH:mm text on the button.
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                // Seconds keep whatever the calendar held; saveNotification zeroes them before
                // storing.
                mNotificationCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mNotificationCal.set(Calendar.MINUTE, minute);

                setupNotifDate();
                setupNotifTime();
            }
        },
        mNotificationCal.get(Calendar.HOUR_OF_DAY),
        mNotificationCal.get(Calendar.MINUTE),
        true);
        tpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), tpd);
        tpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), tpd);
        tpd.setTitle(getString(R.string.set_time));
        tpd.show();
    }

    /**
     * Inserts (or Updates) a Notification to the database
     */
    private void saveNotification() {
        // The default also covers the case where no repeat view is checked.
        int repeatType = Constants.NOTIF_REPEAT_TYPE_NONE;

        // Set the Repeat Type of this Notification
        if (mNoneCheckView.isChecked()) {
            repeatType = Constants.NOTIF_REPEAT_TYPE_NONE;
        } else if (mDailyCheckView.isChecked()) {
            repeatType = Constants.NOTIF_REPEAT_TYPE_DAILY;
        }  else if (mWeeklyCheckView.isChecked()) {
            repeatType = Constants.NOTIF_REPEAT_TYPE_WEEKLY;
        }

        // Puts the stored time on the minute, so 08:00:42 is saved as 08:00:00.
        mNotificationCal.set(Calendar.SECOND, 0);

        final ContentValues values = new ContentValues();
        // Insert and update write the same three columns.
        values.put("notifs_saved_journey_id", mSavedJourneyID);
        values.put("notifs_time_millis", mNotificationCal.getTimeInMillis());
        values.put("notifs_repeat_type", repeatType);

        Bundle data = null;

        // The null check guards the boxed Long before it is unboxed for the comparison with -1.
        if (mNotificationID != null && mNotificationID != -1) {
            // Actual UPDATE Notification
            Log.d(TAG, "Update Notification...");
            try {
                // Appending the id addresses one reminder row. The count that update returns is
                // not checked.
                final Uri uri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_NOTIFS, String.valueOf(mNotificationID));
                data = new Bundle();
                // The bundle passes the reminder's row id on to
                // NotificationHelper.scheduleNotification.
                data.putLong("notifID", mNotificationID);

                getActivity().getContentResolver().update(
                        uri,
                        values,
                        null, null);

                Log.d(TAG, "Notification Updated!");
            } catch (final Exception e) {
                Log.e(TAG, "Error updating Notification...", e);
            }
        } else {
            Log.d(TAG, "New Notification!");

            try {
                // Actual INSERT Notification
                final Uri notifUri = getActivity().getContentResolver().insert(JourneysProvider.CONTENT_URI_NOTIFS, values);
                // The provider returns the new row's URI, and its last path segment is read as the
                // id below.
                Log.d(TAG, "Notification Added!");

                data = new Bundle();
                // The new row id is taken from the last segment of the returned URI; if notifUri is
                // null the exception is caught and data stays null.
                data.putLong("notifID", Long.valueOf(notifUri.getLastPathSegment()));
            } catch (final Exception e) {
                Log.e(TAG, "Error adding notification...", e);
            }

        }

        // Runs after either branch, including when it threw; after a failed insert, data is still
        // null here.
        NotificationHelper.scheduleNotification(getActivity(), mNotificationCal, data);

        // User Message
        UiUtils.showGenericAlertDialog(getActivity(),
                R.string.dialog_notification_set_title,
                R.string.dialog_notification_set_message,
                R.string.ok, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both OK and cancelling the dialog close the activity, so the screen is
                        // never left open after a save.
                        getActivity().finish();
                    }
                },
                null,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
    }
}
