/*
 * Robolectric tests that start the app through the package manager's launch intent, so they
 * exercise whichever activity the manifest declares as launcher instead of naming one directly.
 * launchCanvas and touch are also imported statically by OverlayCanvasViewTest.
 */
package kr.minemex.masterboard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher would and returns its canvas. */
    static OverlayCanvasView launchCanvas() throws ClassNotFoundException {
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so a
        // manifest without one fails here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kr.minemex.masterboard");
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the view is attached and laid out
        // before any touch is sent.
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        ViewGroup content = started.findViewById(android.R.id.content);
        // Relies on the canvas being the first child of the content frame, where setContentView
        // places it.
        return (OverlayCanvasView) content.getChildAt(0);
    }

    static void touch(View view, int action, float x, float y, float pressure) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at the given position and pressure, with size 1, no meta state,
        // precision 1 on both axes, device 0 and no edge flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, pressure, 1, 0, 1, 1, 0, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a shared pool, so each one is handed back after dispatch.
        event.recycle();
    }

    @Test
    public void launchShowsCanvasThatKeepsStrokes() throws Exception {
        OverlayCanvasView canvas = launchCanvas();
        // A positive size shows layout ran, which the canvas needs before it keeps any stroke.
        assertTrue(canvas.getWidth() > 0 && canvas.getHeight() > 0);

        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10, 1);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 60, 1);
        touch(canvas, MotionEvent.ACTION_UP, 60, 60, 1);
        assertTrue(canvas.hasStrokes());
    }
}
