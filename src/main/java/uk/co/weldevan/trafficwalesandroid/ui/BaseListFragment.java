package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;

/**
 * Base ListFragment class to manage access to Android M Run-Time Permissions.
 * <p/>
 * Fragments that need location permission should inherit from this class and implement the required abstract methods
 */
public abstract class BaseListFragment extends ListFragment {

    /**
     * Only results carrying this code are handled; other request codes are ignored.
     */
    private static final int MY_LOCATION_REQUEST_CODE = 1234;

    /**
     * String resource used as the rationale message when the permission was denied before.
     */
    public abstract int getPermissionTextResource();
    public abstract void handlePermissionGranted();
    public abstract void handlePermissionDenied();

    /**
     * Check access to Location permissions in Android M.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Request a Permission in Android M.
     */
    public void requestPermissions() {
        // Uses the Fragment overload so the result comes back to this fragment rather than its
        // activity.
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                MY_LOCATION_REQUEST_CODE);
    }

    /**
     * Show a dialog explaining to the user why we need certain permissions in Android M.
     */
    public void showPermissionsPopup()  {

        // Show an explanation first if the location permission was denied before
        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Only the OK button triggers the request; dismissing the dialog otherwise calls
            // neither handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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

        // Handle Location permission request
        if (requestCode == MY_LOCATION_REQUEST_CODE) {
            // An empty permissions array, as on an interrupted request, fails the length check and
            // counts as denied.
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
