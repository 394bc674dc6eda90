package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.weldevan.trafficwalesandroid.R;

/**
 * The about screen: a short text on what the app shows and where its data comes from.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        // Read here, after ActivityAbout has applied the saved language.
        TextView aboutText = (TextView) root.findViewById(R.id.fragment_about_text);
        aboutText.setText(R.string.about_text);
        return root;
    }
}
