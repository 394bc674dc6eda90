/*
 * Base class for the app's activities. It starts and ends a Flurry analytics session in onStart
 * and onStop. On each low-memory callback it shows a small translucent overlay with a warning icon
 * near the bottom-left corner; touching it opens an alert about low memory and dismisses the
 * overlay. The overlay is built once, reused, and dismissed in onDestroy.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import uk.co.weldevan.trafficwalesandroid.R;

public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Built lazily on the first onLowMemory and reused on later calls.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (dialog == null) {
            dialog = new Dialog(this) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    // Only ACTION_DOWN reacts, so one tap opens one alert rather than one per move
                    // or up event.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        showLowMemoryDialog();
                        dialog.dismiss();
                    }

                    return super.dispatchTouchEvent(ev);
                }
            };

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            // Alpha 170 of 255 is about 67% opaque black.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(170, 0, 0, 0)));
            // NOT_TOUCH_MODAL lets touches outside the small window reach the activity below.
            // Clearing DIM_BEHIND keeps the activity undimmed.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.argb(170, 0, 0, 0));
            imageView.setImageResource(R.drawable.incident_severe);
            window.setContentView(imageView);

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            // With BOTTOM gravity, y lifts the window up from the bottom edge. For example, an
            // action bar of 168 px gives y = 178.
            wmlp.y = getActionBarHeight() + 10;
            wmlp.x = 10;
            wmlp.gravity = Gravity.BOTTOM | Gravity.LEFT;

            wmlp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            wmlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(wmlp);
        }

        dialog.show();
    }

    private void showLowMemoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.low_memory);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dismiss the Dialog
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tries the platform actionBarSize attribute, then the app's own. It returns 0 if neither
     * resolves.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The indicator's window belongs to this activity, so it goes with it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a session covers the time the activity is
        // visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
