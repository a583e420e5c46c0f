/*
 * Lets the user pan and pinch-zoom a picture by editing one Matrix and handing it to the view.
 * fitToView resets the matrix to a centred fit, and onTouch changes the same imageMatrix in place.
 * A one-finger move adds the step since the last position as a translation. When a second finger
 * lands, the current matrix and the finger spread are saved, and each later move rebuilds the
 * matrix from that copy scaled by the spread ratio. lastX and lastY carry the finger position from
 * one event to the next.
 */
package com.selvolia.accompanyingassistant;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that handles its own touches: one finger drags the picture, two fingers zoom it.
 */
public class FullImage extends ImageView implements View.OnTouchListener {
    public Matrix imageMatrix = new Matrix();
    public float lastX, lastY, startDistance;
    public Matrix startMatrix = new Matrix();

    public FullImage(Context context) {
        super(context);
    }

    public FullImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scales the picture to fit inside the view and centres it. */
    public void fitToView(int imageWidth, int imageHeight) {
        setScaleType(ScaleType.MATRIX);
        imageMatrix.reset();
        // A zero size on either side skips the scaling, which avoids dividing by zero and leaves
        // the identity matrix in place.
        if (imageWidth > 0 && imageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio makes the whole picture fit. For a 1080x1920 view and a 4000x3000
            // image the ratios are 0.27 and 0.64, so scale is 0.27. The picture becomes 1080x810
            // and is shifted down by (1920-810)/2 = 555.
            float scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - imageWidth * scale) / 2, (getHeight() - imageHeight * scale) / 2);
        }
        setImageMatrix(imageMatrix);
    }

    /**
     * Reads pointers 0 and 1, so the event must carry at least two pointers.
     */
    public static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startMatrix.set(imageMatrix);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // Two fingers that landed on the same point give a spread of 0; this guard
                    // keeps that from being used as a divisor.
                    if (startDistance > 0) {
                        float scale = distance(event) / startDistance;
                        // Starting again from the saved matrix each time keeps the zoom
                        // proportional to the total spread. Fingers that move from 200 to 300
                        // pixels apart give a scale of 1.5 once, not a factor compounded on every
                        // move. The pivot is the midpoint between the fingers.
                        imageMatrix.set(startMatrix);
                        imageMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                } else {
                    // The translation is the step from the previous event; updating lastX and
                    // lastY afterwards keeps the steps from adding up twice.
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                setImageMatrix(imageMatrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on dragging from where it is.
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(rest);
                lastY = event.getY(rest);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this listener.
        return true;
    }
}
