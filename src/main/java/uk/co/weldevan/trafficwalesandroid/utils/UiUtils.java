/*
 * Gathers static helpers for the app's screens: switching between English and Welsh, wiring custom
 * action bar buttons, showing progress, alert and opt-in dialogs, checking SIM state, reading an
 * asset as text, and turning a delay with its location into an entry model. The language switches
 * store the chosen code through PreferencesHelper and restart ActivityHome in a fresh task, while
 * changeLanguage applies the stored code to an activity's resources. The two
 * showHideProgressDialog overloads share one static dialog, so a show from either is dismissed by
 * a later hide from either.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.ui.ActivityHome;

public class UiUtils {

    private static final String TAG = "UiUtils";

    /**
     * Holds the dialog opened by either showHideProgressDialog overload until a hide call
     * dismisses it. A second show replaces the reference, so only the latest dialog can then be
     * dismissed through a hide call. showProgressDialog never touches it.
     */
    private static ProgressDialog sProgDialog;


    /**
     * Reads the stored language code and makes it both the JVM default locale and the locale of
     * the activity's resources. Strings already shown keep their old language until views are
     * loaded again.
     */
    public static void changeLanguage(Activity activity) throws Exception {

        Locale locale = new Locale(PreferencesHelper.getCurrentLocale(activity));
        // Setting the default as well keeps Locale-dependent formatting in step with the resource
        // locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

    }

    /**
     * Expects the action bar to already carry a custom view containing the swap-language button,
     * since getCustomView is used without a null check.
     */
    public static void setupCustomActionBarHome(final Activity context, ActionBar actionBar) {

        // Custom action bar
        final View customActionBarView = actionBar.getCustomView();
        customActionBarView.setPadding(0, 0, 0, 0);
        Button swapLanguageButton = (Button) customActionBarView.findViewById(R.id.action_bar_swap_language_button);
        swapLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Flurry session is opened and closed around this one event, because the
                // activity is finished right after.
                FlurryAgent.onStartSession(context, context.getString(R.string.flurry_api_key));
                FlurryAgent.logEvent("Tap Cymraeg");
                try {
                    Locale current = context.getResources().getConfiguration().locale;
                    Log.d(TAG, "Language: " + current.getLanguage());
                    // Only "en" counts as English, so any other current language, not just "wl",
                    // switches to "en".
                    if (current.getLanguage().equals("en")) {
                        PreferencesHelper.setCurrentLocale(context, "wl");
                    } else {
                        PreferencesHelper.setCurrentLocale(context, "en");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error:", e);
                }
                FlurryAgent.onEndSession(context);
                Intent intent = new Intent(context, ActivityHome.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so no screen built with the old
                // language stays reachable through Back.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                context.finish();
            }
        });
    }

    /**
     * Only hooks the traffic-alerts button in the custom view to the caller's listener. Like the
     * home setup, it needs the custom view to be set already.
     */
    public static void setupCustomActionBarRoadStatusMap(ActionBar actionBar, View.OnClickListener listener) {

        final View customActionBarView = actionBar.getCustomView();
        Button trafficAlerts = (Button) customActionBarView.findViewById(R.id.action_bar_traffic_alerts);
        trafficAlerts.setOnClickListener(listener);
    }

    /**
     * With show true it opens a non-cancelable dialog from the two string resource ids. With show
     * false it dismisses the shared dialog if one is open and clears it; title and message are
     * then unused.
     */
    public static void showHideProgressDialog(Activity context, boolean show, int title, int message) {
        if (show) {
            sProgDialog = ProgressDialog.show(context, context.getString(title),
                    context.getString(message));
            sProgDialog.setCancelable(false);
        } else {
            if (sProgDialog != null) {
                sProgDialog.dismiss();
                sProgDialog = null;
            }
        }
    }

    /**
     * Same as the overload above, except that with cancelAction true the user can cancel the
     * dialog with Back, which finishes the activity.
     */
    public static void showHideProgressDialog(final Activity context, boolean show, int title,
            int message, boolean cancelAction) {
        if (show) {
            sProgDialog = ProgressDialog.show(context, context.getString(title),
                    context.getString(message));
            sProgDialog.setCancelable(cancelAction);
            if (cancelAction) {
                sProgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        context.finish();
                    }
                });
            }
        } else {
            if (sProgDialog != null) {
                sProgDialog.dismiss();
                sProgDialog = null;
            }
        }
    }

    /**
     * Unlike the showHideProgressDialog overloads, the dialog is returned rather than stored, so
     * the caller owns it and must dismiss it itself.
     */
    public static ProgressDialog showProgressDialog(final Activity context, int title, int message,
            boolean cancelAction) {
        ProgressDialog progDialog;
        progDialog = ProgressDialog.show(context, context.getString(title),
                context.getString(message));
        progDialog.setCancelable(cancelAction);
        if (cancelAction) {
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    context.finish();
                }
            });
        }
        return progDialog;
    }

    public static void showNoConnectionDialog(Activity context) {
        showGenericAlertDialog(context, R.string.dialog_no_connection_title,
                R.string.dialog_no_connection_message);
    }

    public static void showGenericAlertDialog(Activity context, int title,
            int message) {
        // Zero for both button texts means the default OK label is used and no negative button
        // appears.
        showGenericAlertDialog(context, title, message, 0, 0, null, null, null);
    }

    public static void showGenericAlertDialog(Activity context, int title,
            int message, int poltext, int neutext) {
        showGenericAlertDialog(context, title, message, poltext, neutext, null, null, null);
    }

    /**
     * Builds and shows an alert whose positive button always exists, labelled poltext when
     * positive and R.string.ok otherwise. The negative button appears only when neuLis is
     * non-null, so neutext has no effect on its own, as in the overload with no listeners.
     */
    public static void showGenericAlertDialog(Activity context, int title,
            int message, int poltext, int neutext,
            DialogInterface.OnClickListener posLis, DialogInterface.OnClickListener neuLis,
            DialogInterface.OnCancelListener cancelLis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        int okRes = R.string.ok;
        if (posLis != null) {
            builder.setPositiveButton(poltext > 0 ? poltext : okRes, posLis);
        } else {
            // Without a listener the positive button just dismisses the dialog.
            builder.setPositiveButton(poltext > 0 ? poltext : okRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (neuLis != null) {
            builder.setNegativeButton(neutext > 0 ? neutext : R.string.cancel, neuLis);
        }
        if (cancelLis != null) {
            builder.setOnCancelListener(cancelLis);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the opt-in dialog whose three buttons each dismiss it before passing the tap to
     * posLis, neuLis or negLis, so all three listeners must be non-null. Its custom title carries
     * a language switch that stores the choice and restarts ActivityHome.
     */
    public static void showOptInDialog(final Activity context, final View.OnClickListener posLis,
            final View.OnClickListener neuLis, final View.OnClickListener negLis,
            final DialogInterface.OnCancelListener cancelLis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View customTitle = inflater.inflate(R.layout.custom_dialog_title, null);
        builder.setCustomTitle(customTitle);

        View view = inflater.inflate(R.layout.opt_in_dialog_layout, null);
        builder.setView(view);
        if (cancelLis != null) {
            builder.setOnCancelListener(cancelLis);
        }

        // The dialog is created before the buttons are wired so that each click handler can
        // dismiss it.
        final AlertDialog dialog = builder.create();

        Button wifi = (Button) view.findViewById(R.id.wifiButton);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                posLis.onClick(view);
            }
        });
        Button mobile = (Button) view.findViewById(R.id.mobileButton);
        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                neuLis.onClick(view);
            }
        });
        Button optout = (Button) view.findViewById(R.id.optoutButton);
        optout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                negLis.onClick(view);
            }
        });

        RadioGroup radioGroup = (RadioGroup) customTitle.findViewById(R.id.language_switch);
        String language = PreferencesHelper.getCurrentLocale(context);
        // Only "wl" pre-selects Welsh; any other stored code leaves the layout's default choice.
        if ("wl".equals(language)) {
            RadioButton welshButton = (RadioButton) radioGroup.findViewById(R.id.welshRadio);
            welshButton.setChecked(true);
        }

        // The listener is attached after the pre-selection, so setting the Welsh radio above does
        // not trigger a restart.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // A checked id other than the two radios stores nothing, but the dialog still
                // closes and ActivityHome still restarts.
                switch (checkedId) {
                    case R.id.englishRadio:
                        PreferencesHelper.setCurrentLocale(context, "en");
                        break;
                    case R.id.welshRadio:
                        PreferencesHelper.setCurrentLocale(context, "wl");
                        break;
                }
                dialog.dismiss();
                Intent intent = new Intent(context, ActivityHome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                context.finish();
            }
        });

        dialog.show();
    }

    /**
     * True only when a telephony service exists and the SIM reports SIM_STATE_READY; a device with
     * no telephony service gives false.
     */
    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Reads a file from the app's assets and returns its lines joined without separators, since
     * readLine drops line endings, so "a\nb" becomes "ab".
     */
    public static String readFromfile(Context context, String fileName) {

        StringBuilder builder = new StringBuilder();
        InputStreamReader inputreader = null;
        InputStream inputAsset = null;
        BufferedReader buffreader = null;

        try {
            inputAsset = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            inputreader = new InputStreamReader(inputAsset);
            buffreader = new BufferedReader(inputreader);
            String line;

            while ((line = buffreader.readLine()) != null) {
                builder.append(line);
            }

        } catch (Exception e) {

            e.getMessage();

        } finally {

            try {
                if (inputreader != null) {
                    inputreader.close();
                }
                if (inputAsset != null) {
                    inputAsset.close();
                }
                if (buffreader != null) {
                    buffreader.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return builder.toString();
    }

    /**
     * Fills an entry model from a delay and its predefined location, using the English names and
     * description when the stored language is "en" and the Welsh ones for any other code.
     */
    public static EntryModel createEntryModel(Context context, Delay delay, PredefinedLocation location) {
        EntryModel entryModel = new EntryModel();
        entryModel.setID(delay.getDelayId());
        entryModel.setDirection(location.getDirection());
        entryModel.setCategory("Delay");
        entryModel.setFeed("Delay");
        entryModel.setPriority(delay.getImpactOnTraffic());
        // The start coordinates are turned into strings here, while the end coordinates are passed
        // to the setters as the location returns them.
        entryModel.setPrimaryLat(String.valueOf(location.getFromLat()));
        entryModel.setPrimaryLon(String.valueOf(location.getFromLng()));
        entryModel.setSecondaryLat(location.getToLat());
        entryModel.setSecondaryLon(location.getToLng());
        // The delay time is turned into text by concatenating it with an empty string.
        entryModel.setImpact(delay.getDelayTime() + "");
        entryModel.setImpactType(delay.getAbnormalTrafficType());

        if (PreferencesHelper.getCurrentLocale(context).equals("en")) {

            entryModel.setTitle(location.getNameEng());
            entryModel.setSummary(location.getNameEng());
            entryModel.setMessage(delay.getDescriptionEng());
            entryModel.setMessageEnh(delay.getDescriptionEng());
            // Road is the name up to its first space, e.g. "M4 J32" gives "M4"; a name with no
            // space is taken whole.
            entryModel.setRoad(location.getNameEng().split(" ")[0]);

        } else {

            entryModel.setTitle(location.getNameWel());
            entryModel.setSummary(location.getNameWel());
            entryModel.setMessage(delay.getDescriptionWel());
            entryModel.setMessageEnh(delay.getDescriptionWel());
            entryModel.setRoad(location.getNameWel().split(" ")[0]);

        }

        return entryModel;
    }
}
