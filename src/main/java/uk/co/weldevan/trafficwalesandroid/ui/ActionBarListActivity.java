package uk.co.weldevan.trafficwalesandroid.ui;

import android.widget.ListView;

/**
 * An ActivityBase with a list, as ListActivity has: the content view must hold a ListView with
 * the id @android:id/list.
 */
public abstract class ActionBarListActivity extends ActivityBase {

    /**
     * The list of the current content view, or null before setContentView.
     */
    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }
}
