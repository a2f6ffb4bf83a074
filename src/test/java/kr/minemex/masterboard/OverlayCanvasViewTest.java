/*
 * Robolectric tests with native graphics, so pixels are really rasterised, that draw on a launched
 * canvas through synthetic touch events, render it into a 400 by 500 bitmap and check single
 * pixels or painted thicknesses. Each test gets a fresh activity from launch(), so tool, colour
 * and width choices do not carry over between tests. The expected numbers encode the canvas
 * defaults: a white pen of width 8, a highlighter three times wider at alpha 115, and a fountain
 * width of 12 at pressure 1 that higher pressure does not increase.
 */
package kr.minemex.masterboard;

import static kr.minemex.masterboard.MainActivityTest.launchCanvas;
import static kr.minemex.masterboard.MainActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayCanvasViewTest {

    /**
     * Replaced before every test, so each test begins with an empty canvas and default tools.
     */
    private OverlayCanvasView view;

    @Before
    public void launch() throws Exception {
        view = launchCanvas();
    }

    /**
     * Sends DOWN, ten equal MOVE steps and UP; from 20 to 200 each step advances 18, so shape
     * tools get a series of intermediate points, as with a real finger.
     */
    private static void drag(OverlayCanvasView target, float x1, float y1, float x2, float y2, float pressure) {
        touch(target, MotionEvent.ACTION_DOWN, x1, y1, pressure);
        for (int i = 1; i <= 10; i++) {
            touch(target, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, pressure);
        }
        touch(target, MotionEvent.ACTION_UP, x2, y2, pressure);
    }

    private Bitmap render() {
        // A fixed size rather than the view's own; every coordinate the tests check lies inside
        // 400 by 500.
        Bitmap bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean painted(Bitmap bitmap, double x, double y) {
        // Any non-zero alpha counts as painted, so translucent highlighter pixels count as well.
        return Color.alpha(bitmap.getPixel((int) x, (int) y)) != 0;
    }

    /** How many pixels of column x, from row top up to row bottom, are painted. */
    private static int thickness(Bitmap bitmap, int x, int top, int bottom) {
        // Counts painted pixels rather than a contiguous run, so it equals a stroke width only
        // when the row range crosses a single horizontal stroke.
        int count = 0;
        for (int y = top; y < bottom; y++) {
            if (painted(bitmap, x, y)) count++;
        }
        return count;
    }

    @Test
    public void penDrawsInItsColourAndWidthAndDrawnStrokesKeepTheirs() {
        drag(view, 20, 50, 200, 50, 1);
        view.setPenColor(Color.RED);
        view.setStrokeWidth(4);
        drag(view, 20, 150, 200, 150, 1);

        Bitmap bitmap = render();
        // The first stroke keeps white and width 8 after the pen changes, so new settings apply
        // only to later strokes.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 50));
        assertEquals(8, thickness(bitmap, 100, 0, 100));
        assertEquals(Color.RED, bitmap.getPixel(100, 150));
        assertEquals(4, thickness(bitmap, 100, 100, 200));
    }

    @Test
    public void fountainWidthFollowsPressureAndKeepsItOutOfRange() {
        view.setFountainMode();
        drag(view, 20, 50, 200, 50, 1f);
        drag(view, 20, 150, 200, 150, 3f);

        Bitmap bitmap = render();
        // Pressure 1 and pressure 3 both give 12, so pressure beyond 1 does not widen the fountain
        // stroke.
        assertEquals(12, thickness(bitmap, 100, 0, 100));
        assertEquals(12, thickness(bitmap, 100, 100, 200));
    }

    @Test
    public void highlighterIsTranslucentAndThreeTimesWider() {
        view.setHighlighterMode();
        drag(view, 20, 100, 200, 100, 1);

        Bitmap bitmap = render();
        // Alpha 115 on a transparent bitmap shows translucency, and 24 is three times the default
        // width 8.
        assertEquals(Color.argb(115, 255, 255, 255), bitmap.getPixel(100, 100));
        assertEquals(24, thickness(bitmap, 100, 0, 200));
    }

    @Test
    public void eraserClearsItsPathAndUndoRestoresFromHistory() {
        drag(view, 20, 100, 200, 100, 1);
        view.setEraserMode();
        drag(view, 100, 20, 100, 180, 1);

        Bitmap erased = render();
        // The vertical eraser drag leaves a gap from x 82 to 117, 36 pixels wide, in the
        // horizontal line; painted pixels at 81 and 118 mark its edges.
        assertTrue(painted(erased, 81, 100));
        assertFalse(painted(erased, 82, 100));
        assertFalse(painted(erased, 117, 100));
        assertTrue(painted(erased, 118, 100));

        // The first undo removes the erase, the second removes the line, and the third finds
        // nothing left to undo yet must not fail.
        view.undo();
        assertTrue(painted(render(), 100, 100));
        view.undo();
        assertFalse(painted(render(), 100, 100));
        view.undo();
        assertFalse(view.hasStrokes());
    }

    @Test
    public void clearAllEmptiesDrawingAndHistory() {
        drag(view, 20, 100, 200, 100, 1);
        drag(view, 20, 200, 200, 200, 1);
        view.clearAll();
        // Undo after clearAll must not bring strokes back, so clearing drops the history too.
        view.undo();

        assertFalse(view.hasStrokes());
        Bitmap bitmap = render();
        assertFalse(painted(bitmap, 100, 100));
        assertFalse(painted(bitmap, 100, 200));
    }

    @Test
    public void shapePreviewsWhileDraggingAndIsCommittedOnCancel() {
        view.setShapeMode(OverlayCanvasView.ToolMode.LINE);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20, 1);
        touch(view, MotionEvent.ACTION_MOVE, 120, 120, 1);
        // The line preview is drawn during the drag but not yet stored as a stroke.
        assertTrue(painted(render(), 70, 70));
        assertFalse(view.hasStrokes());

        // CANCEL commits the pending shape the same way UP does.
        touch(view, MotionEvent.ACTION_CANCEL, 120, 120, 1);
        assertTrue(view.hasStrokes());
        assertTrue(painted(render(), 70, 70));
    }

    @Test
    public void rectangleAndCircleAreHollowOutlinesFromAnyDragDirection() {
        view.setShapeMode(OverlayCanvasView.ToolMode.RECTANGLE);
        // Dragging from (150,150) to (50,50) still gives the box 50 to 150, so its edge at x 50
        // and corner (51,51) are painted while the centre stays empty.
        drag(view, 150, 150, 50, 50, 1);
        view.setShapeMode(OverlayCanvasView.ToolMode.CIRCLE);
        // The circle fills the box 150 to 250 by 250 to 350: centre (200,300), radius 50; the box
        // corner near (153,253) lies outside the outline.
        drag(view, 250, 350, 150, 250, 1);

        Bitmap bitmap = render();
        assertTrue(painted(bitmap, 50, 100));
        assertTrue(painted(bitmap, 51, 51));
        assertFalse(painted(bitmap, 100, 100));
        assertTrue(painted(bitmap, 150, 300));
        assertTrue(painted(bitmap, 200, 250));
        assertFalse(painted(bitmap, 200, 300));
        assertFalse(painted(bitmap, 153, 253));
    }

    @Test
    public void arrowWingsAreAtThirtyDegreesAndAtLeastTwentyLong() {
        view.setShapeMode(OverlayCanvasView.ToolMode.ARROW);
        drag(view, 50, 100, 200, 100, 1);
        view.setStrokeWidth(4);
        drag(view, 50, 300, 200, 300, 1);

        // Width 8 gives wings of 28 (round caps reach 4 further); width 4 gives 20, not 14.
        Bitmap bitmap = render();
        double cos = Math.cos(Math.PI / 6), sin = Math.sin(Math.PI / 6);
        for (int side : new int[] {-1, 1}) {
            // Width 8 reaches about 32 from the tip, so 26 is painted and 34 is not; width 4
            // reaches about 22 (20 plus a 2 cap), so 18 is painted and 24 is not.
            assertTrue(painted(bitmap, 200 - 26 * cos, 100 + side * 26 * sin));
            assertFalse(painted(bitmap, 200 - 34 * cos, 100 + side * 34 * sin));
            assertTrue(painted(bitmap, 200 - 18 * cos, 300 + side * 18 * sin));
            assertFalse(painted(bitmap, 200 - 24 * cos, 300 + side * 24 * sin));
        }
    }

    @Test
    public void resizeRedrawsStrokesAndZeroSizeKeepsThem() {
        drag(view, 20, 100, 200, 100, 1);
        // A zero-size layout must keep committed strokes, and drawing into the external bitmap
        // still shows them before and after the full-size layout.
        view.layout(0, 0, 0, 0);
        assertTrue(painted(render(), 100, 100));

        view.layout(0, 0, 400, 500);
        assertTrue(painted(render(), 100, 100));
    }

    @Test
    public void strokeBeforeTheViewHasASizeIsNotStored() {
        // Built directly and never laid out, so it has zero width and height.
        OverlayCanvasView unsized = new OverlayCanvasView(view.getContext());
        drag(unsized, 20, 100, 200, 100, 1);
        assertFalse(unsized.hasStrokes());
    }
}
