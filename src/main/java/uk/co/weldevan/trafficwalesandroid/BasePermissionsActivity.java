package uk.co.weldevan.trafficwalesandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import uk.co.weldevan.trafficwalesandroid.ui.ActivityBase;

/**
 * Base Activity class to manage access to Android M Run-Time Permissions; the activity twin of
 * BaseFragment.
 * <p/>
 * Activities that need location permission should inherit from this class and implement the
 * required abstract methods
 */
public abstract class BasePermissionsActivity extends ActivityBase {

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult; other request
     * codes are passed on untouched.
     */
    private static final int MY_LOCATION_REQUEST_CODE = 1234;

    /**
     * String resource shown as the rationale message when the user has denied the permission
     * before.
     */
    public abstract int getPermissionTextResource();
    /**
     * Called only when the single requested fine location permission comes back granted.
     */
    public abstract void handlePermissionGranted();
    /**
     * Called for any other result on this request code, including an empty or cancelled result.
     */
    public abstract void handlePermissionDenied();

    /**
     * Check access to Location permissions in Android M.
     */
    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request a Permission in Android M.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_LOCATION_REQUEST_CODE);
    }

    /**
     * Show a dialog explaining to the user why we need certain permissions in Android M.
     */
    public void showPermissionsPopup() {

        // Show an explanation first if the location permission was denied before
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The OK button issues the request, so the system prompt follows the explanation.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getPermissionTextResource());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            requestPermissions();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The super call lets fragments of this activity still get their own results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle Location permission request
        if (requestCode == MY_LOCATION_REQUEST_CODE) {
            // An empty array, seen when the request is interrupted, counts as denied.
            if (permissions.length == 1 &&
                    permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                handlePermissionGranted();
            } else {
                handlePermissionDenied();
            }
        }
    }
}
