/*
 * Gives each install a stable id. id() looks for the file in the app's files directory and writes
 * a new random UUID there if it is absent. It then reads the text back and caches it in a static
 * field, so later calls skip the disk. The method is synchronized, so two threads cannot both
 * write the file or both fill the cache.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so it lasts as long as the app stays
 * installed.
 */
public class Installation {

    private static final String TAG = Installation.class.getSimpleName();

    private static final String INSTALLATION = "INSTALLATION";

    private static String sID = null;

    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The file is written only when missing, so each later start reads back the same
                // id.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                // Without a file the id still holds for this process.
                Log.e(TAG, "Error:", e);
                sID = UUID.randomUUID().toString();
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile in = new RandomAccessFile(installation, "r");
        try {
            // Reads the whole file as the id. The int cast is fine for the 36-byte UUID string
            // this class writes.
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
