/*
 * Shows one bitmap with pinch zoom and one-finger panning. Every change to the bitmap, view size,
 * zoom or offset goes through drawToBitmap. That method fits the image to the view, clamps the pan
 * offset and paints the result into an off-screen buffer sized to the view. onDraw then only
 * copies that buffer to the screen. Touch handling tracks a single active pointer and turns its
 * movement into changes of the x0/y0 offset.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

@SuppressWarnings("unused")
public class CCTVImageView extends View {
    private final Paint paint = new Paint();
    /**
     * The image being shown; it may be null, and only the dark-grey background is drawn then.
     */
    private Bitmap mBitmap;
    /**
     * Off-screen buffer the size of the view, which onDraw copies to the screen.
     */
    private Bitmap mScreen;
    private int hei, wid;
    /**
     * Top-left corner of the drawn image in view pixels; x0 starts at 0 and y0 at -1.
     */
    private float x0, y0 = -1;
    /**
     * Previous touch position, where -1 means no position has been recorded since the last lift.
     */
    private float lastX = -1, lastY = -1;
    private int mActivePointerId = -1;
    private PaintFlagsDrawFilter filter;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom multiplier applied to the fitted size, kept between 1 and 5 by ScaleListener.
     */
    private float scaleFactor = 1.0f;

    public CCTVImageView(Context context) {
        this(context, null);
    }
    public CCTVImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CCTVImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setImageBitmap(Bitmap bmp) {
        mBitmap = bmp;
        drawToBitmap();
    }

    private void drawToBitmap() {
        // Nothing is drawn until onSizeChanged has supplied a size; a bitmap set before layout is
        // only stored and gets drawn on the first size change.
        if ((wid > 0) && (hei > 0))
        {
            int bwid, bhei;
            if (mScreen == null || mScreen.getWidth() != wid || mScreen.getHeight() != hei) {
                // The buffer is created at the first known size and again whenever the size changes.
                mScreen = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
            }
            Canvas canv = new Canvas(mScreen);
            canv.setDrawFilter(filter);
            canv.drawColor(Color.DKGRAY);
            if (mBitmap != null)
            {
                final Rect r = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                float calculatedWidth = 0;
                float calculatedHeight = 0;
                // Portrait fits the image to the view width. For example, a 640x480 image in a
                // 1080-wide view gets a height of 1080*480/640 = 810, and both sides are then
                // multiplied by scaleFactor.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    bwid = mBitmap.getWidth();
                    // With a zero-width bitmap, calculatedWidth and calculatedHeight stay 0 and
                    // the image is drawn with no size.
                    if (bwid > 0)
                    {
                        bhei = wid * mBitmap.getHeight() / bwid;
                        calculatedWidth = wid * scaleFactor;
                        calculatedHeight = bhei * scaleFactor;
                    }
                }
                else
                {
                    bhei = mBitmap.getHeight();
                    if (bhei > 0)
                    {
                        // Landscape fits the height first; for example a 640x480 image in a
                        // 600-high view gives a width of 800. If that is wider than the view, the
                        // image is fitted to the view's width instead.
                        bwid = hei * mBitmap.getWidth() / bhei;
                        if (bwid < wid)
                        {
                            calculatedWidth = bwid * scaleFactor;
                            calculatedHeight = hei * scaleFactor;
                        }
                        else
                        {
                            // For example, a 640x480 image in a 700x600 view fits the height at
                            // 800 wide, which is at least 700, so it becomes 700 wide and
                            // 480*700/640 = 525 high.
                            int bmpWidth = mBitmap.getWidth();
                            if (bmpWidth > 0)
                            {
                                bwid = wid;
                                bhei = mBitmap.getHeight() * bwid / bmpWidth;
                                calculatedWidth = bwid * scaleFactor;
                                calculatedHeight = bhei * scaleFactor;
                            }
                        }
                    }
                }

                // The image never starts right of the left edge, an image narrower than the view
                // is pinned left, and a wider one cannot leave a gap on the right. For example,
                // with wid 1000, a 1500-wide image and x0 -700, x0 becomes -500.
                if      (x0 > 0) x0 = 0;
                else if (x0 < 0)
                {
                    if (calculatedWidth < wid) x0 = 0;
                    else if (x0 + calculatedWidth < wid) x0 = wid - calculatedWidth;
                }

                // A view wider than tall clamps y like x. Otherwise an image shorter than the view
                // is centred; for example, hei 1600 and height 810 give y0 = 395.
                if (hei < wid)
                {
                    if      (y0 > 0) y0 = 0;
                    else if (y0 < 0)
                    {
                        if (calculatedHeight < hei) y0 = 0;
                        else if (y0 + calculatedHeight < hei) y0 = (int) (hei - calculatedHeight);
                    }
                }
                else
                {
                    if (calculatedHeight < hei) y0 = hei / 2 - calculatedHeight / 2;
                    else if (y0 + calculatedHeight < hei) y0 = hei - calculatedHeight;
                    else if (y0 > 0) y0 = 0;
                }

                // The whole source bitmap is scaled into this rectangle, and any part outside the
                // buffer is clipped.
                RectF r2 = new RectF(x0, y0, x0 + calculatedWidth, y0 + calculatedHeight);
                canv.drawBitmap(mBitmap, r, r2, paint);
            }
        }
        // Invalidates even when nothing was drawn, so the view always repaints from the current
        // buffer.
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScreen != null)
        {
            canvas.drawBitmap(mScreen, 0, 0, paint);
        }
    }

    /**
     * Storing the size and redrawing also creates a new buffer of the new size.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        wid = w;
        hei = h;
        drawToBitmap();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first, and panning is skipped while a pinch is in
        // progress.
        scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress())
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // A move pans only after ACTION_DOWN has recorded a pointer to follow.
                if (mActivePointerId > -1)
                {
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    final int x = (int) event.getX(pointerIndex);
                    final int y = (int) event.getY(pointerIndex);
                    // The first move only records the position. Later moves shift the image by
                    // twice the finger's travel: a finger moving 10 px right adds 20 to x0.
                    if ((lastX > -1) && (lastY > -1))
                    {
                        x0 -= (lastX - x) * 2.0f;
                        y0 -= (lastY - y) * 2.0f;
                    }
                    lastX = x;
                    lastY = y;
                    // Redrawing also clamps the offset just changed.
                    drawToBitmap();
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mActivePointerId = -1;
                lastX = -1;
                lastY = -1;
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Cancel clears only the pointer and keeps the last position.
                mActivePointerId = -1;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mActivePointerId = event.getPointerId(0);
            }
            else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
            {
                // The raw action also carries the pointer index, so it is masked off to match a
                // lift at any index.
                final int pointerIndex = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                final int pointerId = event.getPointerId(pointerIndex);
                // When the tracked finger lifts, tracking moves to the other finger. Its position
                // seeds lastX/lastY, so the next move continues from there without a jump.
                if (pointerId == mActivePointerId)
                {
                    final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Recycles the buffer's pixel memory if a buffer was ever created.
     */
    public void cleanup() {
        if (mScreen != null) {
            mScreen.recycle();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // For example, 4.5 times a factor of 1.2 gives 5.4, which is cut to 5.0; anything
            // below 1 becomes 1, so the image never shrinks below its fitted size.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 5.0f));
            drawToBitmap();
            return true;
        }
    }
}
