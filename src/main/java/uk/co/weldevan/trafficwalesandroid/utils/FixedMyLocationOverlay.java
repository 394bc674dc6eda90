/*
 * Holds state for a location overlay: a paint, two points, a size and a drawable, plus a boolean
 * flag, with no methods.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

@SuppressWarnings("unused")
public class FixedMyLocationOverlay {
    private boolean bugged = false;

    private Paint accuracyPaint;
    private Point center;
    private Point left;
    private int width;
    private int height;
    private Drawable drawable;
}
