/*
 * Adds pinch zoom to an image view. A ScaleGestureDetector turns touch events into scale factors,
 * scale tracks the total zoom within 1 to 5, and matrix gathers each step around the pinch focus.
 * The first pinch copies the fitted image matrix and switches to MATRIX scaling, so zooming starts
 * from what was on screen.
 */
package prime.gorder;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * prdzomm's image view: two fingers zoom the picture between its fitted size and five times it.
 */
public class TouchImageView extends ImageView {

    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Zooming starts from the picture as fitted to the view.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Example: scale 4 with a factor of 1.5 gives 6, which is clamped to 5. The matrix
                // is then scaled by 5/4 = 1.25, so the total never leaves the 1 to 5 range.
                float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving every event of the gesture.
        return true;
    }
}
