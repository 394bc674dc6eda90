/*
 * Measures an image view so that it keeps the drawable's aspect ratio. In portrait, it takes the
 * width offered by the parent and derives the height. In landscape, it takes the offered height
 * and derives the width, unless that width reaches the screen width, in which case it falls back
 * to the width-driven size. With no drawable, or a drawable reporting no positive intrinsic size,
 * measuring is left to ImageView.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The ResizableImageView is an advanced {@link ImageView} which resizes the
 * image according to device orientation (landscape/portrait).
 * 
 * 
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if (d != null) {

            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                // The MeasureSpec mode is ignored, so the spec size is used even when the parent's
                // constraint is not exact.
                int width = View.MeasureSpec.getSize(widthMeasureSpec);

                int widthD = d.getIntrinsicWidth();
                if (widthD > 0) {

                    // Example: an offered width of 1080 and a 400x300 drawable give 1080*300/400 =
                    // 810. Integer division truncates any remainder.
                    int height = (width * d.getIntrinsicHeight()) / widthD;

                    setMeasuredDimension(width, height);

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {

                int height = View.MeasureSpec.getSize(heightMeasureSpec);

                int heightD = d.getIntrinsicHeight();

                if (heightD > 0) {

                    // Example: an offered height of 600 and a 400x300 drawable give a width of
                    // 600*400/300 = 800. On a 1920-pixel-wide screen that fits, and 800x600 is
                    // set.
                    int width = (height * d.getIntrinsicWidth()) / heightD;

                    // A derived width equal to or wider than the display is rejected, and the size
                    // is recomputed from the offered width as in portrait.
                    if (width < getScreenSize().x) {
                        setMeasuredDimension(width, height);
                    } else {

                        int width2 = View.MeasureSpec.getSize(widthMeasureSpec);

                        int widthD2 = d.getIntrinsicWidth();

                        if (widthD2 > 0) {

                            int height2 = (width2 * d.getIntrinsicHeight()) / widthD2;

                            setMeasuredDimension(width2, height2);

                        } else {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }

                    }

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Reads the default display's full width and height in pixels through the deprecated getters;
     * onMeasure uses only the x value.
     */
    @SuppressWarnings("deprecation")
    private Point getScreenSize() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth(); // deprecated
        int height = display.getHeight(); // deprecated

        return new Point(width, height);
    }

}
