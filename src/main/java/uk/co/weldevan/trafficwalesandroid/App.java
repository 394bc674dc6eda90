package uk.co.weldevan.trafficwalesandroid;

import android.app.Application;
import android.util.Log;

import com.activeandroid.ActiveAndroid;

/**
 * The application object: sets up the ActiveAndroid database used by the Delay,
 * PredefinedLocation and DataUpload models, and holds process-wide state.
 */
public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Locale ("en" or "wl") of the last traffic feed that downloaded and parsed without error. It
     * is set by DownloadTrafficDataTask and stays null until then, so FragmentHome treats the
     * cache as stale until a download in the current language has finished.
     */
    public static String dataLanguage;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        // Must run before any model is queried or saved.
        ActiveAndroid.initialize(this);
    }
}
