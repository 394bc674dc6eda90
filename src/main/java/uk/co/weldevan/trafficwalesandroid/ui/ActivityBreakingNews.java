/*
 * Lists the BreakingIncident items passed in the "newsItems" intent extra. Tapping one opens its
 * link with an ACTION_VIEW intent.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.BreakingIncident;
import uk.co.weldevan.trafficwalesandroid.utils.BreakingIncidentAdapter;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityBreakingNews extends ActionBarListActivity {

    private static final String TAG = ActivityBreakingNews.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        setTitle(R.string.title_breaking_news);

        setContentView(R.layout.activity_breaking_news);

        ArrayList<BreakingIncident> news = getIntent().getParcelableArrayListExtra("newsItems");
        // A missing or empty list sets no adapter or click listener, so the list simply shows
        // nothing.
        if (news != null && news.size() > 0) {
            final BreakingIncidentAdapter adapter = new BreakingIncidentAdapter(this, news);
            getListView().setAdapter(adapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BreakingIncident breakingIncident = (BreakingIncident) adapter.getItem(position);
                    // Items with a null or empty link ignore the tap instead of launching a
                    // viewer.
                    if (!TextUtils.isEmpty(breakingIncident.getLink())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(breakingIncident.getLink()));
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
}
