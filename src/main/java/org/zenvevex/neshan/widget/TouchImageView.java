/*
 * ImageView that fits its drawable centred and lets the user pan and pinch or quick-scale zoom it.
 * onMeasure fits the image at scale 1 and records the fitted content size. The touch listener
 * feeds every event to the scale detector, then handles dragging and click detection. After each
 * pan, zoom or measure, fixTranslation clamps the matrix translation so the content stays within
 * the view. currentScale is kept between 1 and maxScale.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /**
     * Holds the fit scale plus the user's zoom and pan. It is re-applied with setImageMatrix after
     * every touch event.
     */
    private Matrix imageMatrix; // mosavi baraye translate o zoom karbord mishe

    // The 3 states (events) which the user is trying to perform
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Drag is set on the first finger down, and zoom when a pinch begins. Moves pan only in drag
     * mode.
     */
    private int touchMode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    private final PointF lastTouch = new PointF();
    private final PointF startTouch = new PointF();

    private float maxScale = 3f;
    /**
     * This is zoom relative to the fitted size, not the matrix's total scale.
     */
    private float currentScale = 1f; // min scale = 1

    private int viewWidth, viewHeight;
    // max movement in pixels for a touch to still count as a click
    private static final int CLICK = 3;
    /**
     * Fitted image size at zoom 1. Multiplying by currentScale gives the current on-screen size.
     */
    private float contentWidth, contentHeight; // mostatil o arze content(bitmap) ba tavajoh be andaze taghir yaftash

    private float[] matrixValues;

    private int lastMeasuredHeight;

    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale allows zooming with a double tap followed by a drag.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, true);
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The MATRIX scale type is needed for ImageView to draw using imageMatrix.
        setScaleType(ScaleType.MATRIX);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent barkhord) {


                // The detector sees each event first, so onScaleBegin can switch to zoom mode
                // before the switch below runs.
                scaleDetector.onTouchEvent(barkhord);

                PointF curTouch = new PointF(barkhord.getX(), barkhord.getY());

                int action = barkhord.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(curTouch);
                        startTouch.set(lastTouch);
                        touchMode = DRAG;
                        break;


                    case MotionEvent.ACTION_MOVE:
                        // Once a pinch starts, the mode is ZOOM, so moves do not pan until the
                        // next first-finger down.
                        if (touchMode == DRAG) {

                            float new_X = curTouch.x - lastTouch.x;
                            float new_Y = curTouch.y - lastTouch.y;

                            // For example, 800 px of content in a 1000 px view gives 0, so there
                            // is no pan. At scale 2 the content is 1600 px and the delta passes
                            // through.
                            float fixTransX = getFixDragTrans(new_X, viewWidth, contentWidth * currentScale);
                            float fixTransY = getFixDragTrans(new_Y, viewHeight, contentHeight * currentScale);


                            imageMatrix.postTranslate(fixTransX, fixTransY);
                            fixTranslation();

                            // Storing the current point makes the next delta incremental.
                            lastTouch.set(curTouch.x, curTouch.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;

                        // Measured from the gesture's start, not from the last point, so the drift
                        // of a whole drag counts against the click threshold.
                        int xDiff = (int) Math.abs(curTouch.x - startTouch.x);
                        int yDiff = (int) Math.abs(curTouch.y - startTouch.y);

                        // a touch that barely moved counts as a click
                        if (xDiff < CLICK && yDiff < CLICK)
                            performClick();

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // After a pinch finger lifts, the remaining finger does not pan until a
                        // new down event.
                        touchMode = NONE;
                        break;

                }


                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });
    }


    /**
     * Moves the image back so that it stays within the view bounds.
     */
    private void fixTranslation() {

        // Reads the matrix's current translation, then moves it back into the range allowed by
        // getFixTrans.
        imageMatrix.getValues(matrixValues);

        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, contentWidth * currentScale);
        float fixTransY = getFixTrans(transY, viewHeight, contentHeight * currentScale);

        if (fixTransX != 0f || fixTransY != 0f)
            imageMatrix.postTranslate(fixTransX, fixTransY);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the MeasureSpec sizes passed in.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A zero width or height returns before any fitting or clamping.
        if ((lastMeasuredHeight == viewWidth && lastMeasuredHeight == viewHeight) ||
                viewWidth == 0 || viewHeight == 0) return;

        lastMeasuredHeight = viewHeight;

        // The image is refitted only at zoom 1, so a re-measure while zoomed keeps the user's zoom
        // and pan and only clamps them.
        if (currentScale == 1f) {

            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;

            float bitmapWidth = drawable.getIntrinsicWidth();
            float bitmapHeight = drawable.getIntrinsicHeight();


            // fit the image inside the view
            float scaleFactor = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);

            // jaygozari dar vasat
            float heightDiff = (viewHeight - scaleFactor * bitmapHeight) / 2.0f;
            float widthDiff = (viewWidth - scaleFactor * bitmapWidth) / 2.0f;

            // For a 1080x1920 view and a 540x540 bitmap, the scale is min(2, 3.56) = 2. The image
            // becomes 1080x1080, widthDiff is 0 and heightDiff is 420.
            imageMatrix.setScale(scaleFactor, scaleFactor);


            imageMatrix.postTranslate(widthDiff, heightDiff);

            // This yields the fitted size, 1080 x 1080 in that example.
            contentWidth = viewWidth - (2 * widthDiff);
            contentHeight = viewHeight - (2 * heightDiff);

            setImageMatrix(imageMatrix);

        }

        fixTranslation();
    }


    /**
     * Returns the translation needed to bring the content back into the allowed range.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {

        float minTrans, maxTrans;

        // Smaller content may sit anywhere inside the view. Larger content must cover the view, so
        // no edge is exposed.
        if (contentSize <= viewSize)
        {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {

            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        // Returns the shift back to the nearest allowed edge. For example, a view of 1080, content
        // of 1600 and trans of -600 give a minimum of -520, so this returns 80.
        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;

        return 0;
    }

    /**
     * Dragging is only allowed when the content is larger than the view.
     */
    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering zoom mode stops the move handler from panning during the pinch.
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = currentScale;

            // The factor is applied to the running zoom. It is recomputed below if clamping
            // occurs, so the matrix and currentScale stay in step.
            currentScale *= scaleFactor;

            // keep the scale between 1 and maxScale
            if (currentScale > maxScale) {
                // For example, 2.8 × 1.2 = 3.36 is clamped to 3, and the factor becomes 3 / 2.8 ≈
                // 1.071.
                currentScale = maxScale;
                scaleFactor = maxScale / origScale;

            } else if (currentScale < 1f) {
                currentScale = 1f;
                scaleFactor = 1f / origScale;
            }


            // While either scaled side still fits inside the view, the zoom pivots on the view
            // centre. Otherwise it follows the fingers' focus point.
            if (contentWidth * currentScale <= viewWidth ||
                    contentHeight * currentScale <= viewHeight)
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            // Zooming about a pivot can push the content past an edge, so the translation is
            // clamped again.
            fixTranslation();
            return true;
        }
    }
}
