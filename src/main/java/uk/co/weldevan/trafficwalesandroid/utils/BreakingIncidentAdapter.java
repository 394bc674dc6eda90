/*
 * Binds a list of breaking incidents to list rows. It renders each title and description as HTML
 * and shows the link line only when an incident has one.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.BreakingIncident;

public class BreakingIncidentAdapter extends ArrayAdapter<BreakingIncident> {

    private LayoutInflater inflater;
    public BreakingIncidentAdapter(Context context, List<BreakingIncident> objects) {
        // The resource id is 0 because getView inflates its own row layout instead of relying on
        // the adapter's.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so the bannerUrl view always starts with the
        // visibility set in the layout.
        convertView = inflater.inflate(R.layout.breaking_news_row, null);
        BreakingIncident item = getItem(position);
        ((TextView) convertView.findViewById(R.id.bannerTitle)).setText(Html.fromHtml(item.getTitle(), null, null));
        ((TextView) convertView.findViewById(R.id.bannerDescription)).setText(Html.fromHtml(item.getDescription() != null ? item.getDescription() : "", null, null));
        // A null or empty link leaves the URL view as it was inflated.
        if (!TextUtils.isEmpty(item.getLink())) {
            ((TextView) convertView.findViewById(R.id.bannerUrl)).setText(item.getLink());
            ((TextView) convertView.findViewById(R.id.bannerUrl)).setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
