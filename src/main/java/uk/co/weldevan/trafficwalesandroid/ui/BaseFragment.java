package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Base Fragment class to manage access to Android M Run-Time Permissions.
 * <p/>
 * Fragments that need location permission should inherit from this class and implement the required abstract methods
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult; other request
     * codes are ignored.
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
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Check access to external storage permissions in Android M.
     */
    public boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Request a Permission in Android M.
     */
    public void requestPermissions() {
        // Uses the Fragment overload so the result is delivered to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                MY_LOCATION_REQUEST_CODE);
    }

    /**
     * Show a dialog explaining to the user why we need certain permissions in Android M.
     */
    public void showPermissionsPopup()  {

        // Show an explanation first if the location permission was denied before
        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The OK button re-issues the request, so the system prompt follows the explanation;
            // dismissing the dialog any other way requests nothing and calls neither handler.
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
            // The length check guards permissions[0]; an empty array, seen when the request is
            // interrupted, falls through to handlePermissionDenied. grantResults is assumed to
            // match permissions in length.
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
