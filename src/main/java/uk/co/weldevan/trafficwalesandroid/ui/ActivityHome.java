/*
 * Hosts the home screen: applies the saved language, puts the language swap button in the action
 * bar and adds a FragmentHome into R.id.content. On a fresh start it also starts the road
 * reference data update.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.service.WeeklyDownloadService;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityHome extends ActivityBase {

    private static final String TAG = ActivityHome.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Language errors are logged and ignored.
        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        // Set the title
        setTitle(R.string.app_name);

        // The title stays, with the language swap button at the end of the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        View customView = LayoutInflater.from(actionBar.getThemedContext())
                .inflate(R.layout.custom_action_bar_home, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        UiUtils.setupCustomActionBarHome(this, actionBar);

        // Used FragmentPlaceholder to simplify
        setContentView(R.layout.fragment_placeholder);

        // Guarded so a recreated activity keeps the fragment the manager restored instead of
        // adding a second copy, and the data update runs once per start of the home screen.
        if (savedInstanceState == null) {
            // Add Fragment into layout
            FragmentHome fragment = new FragmentHome();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.content, fragment).commit();

            // The service releases the wake lock when its work ends, so it is taken first.
            WeeklyDownloadService.acquireStaticLock(this);
            startService(new Intent(this, WeeklyDownloadService.class));
        }
    }
}
