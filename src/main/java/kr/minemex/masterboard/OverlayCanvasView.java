/*
 * Provides a transparent touch-drawing overlay. Finished strokes are painted into an off-screen
 * ARGB bitmap and also kept as path and paint copies, so the bitmap can be rebuilt after a resize
 * or an undo. onTouchEvent builds the stroke in progress, and onDraw shows the bitmap with that
 * live path over it as a preview. When the finger lifts, the path is committed to both the bitmap
 * and the history. Tool mode, color and base width are shared state, and every setter rebuilds the
 * current paint from all three.
 */
package kr.minemex.masterboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OverlayCanvasView extends View {

    /**
     * Created only in onSizeChanged, so it is null until the view has a nonzero size; strokes
     * finished while it is null are neither drawn nor recorded.
     */
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    private Paint canvasBitmapPaint;

    // 개별 획(Stroke)을 추적하기 위한 클래스
    private static class StrokeItem {
        Path path;
        Paint paint;

        StrokeItem(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    /**
     * Kept in finishing order, with eraser strokes included. Each entry holds its own Path and
     * Paint copies, so later tool changes never alter how it replays.
     */
    private final List<StrokeItem> strokeHistory = new ArrayList<>();
    /**
     * Empty between gestures, which lets onDraw skip the preview.
     */
    private final Path currentPath = new Path();
    private Paint currentPaint = new Paint();

    public enum ToolMode {
        PEN, FOUNTAIN, HIGHLIGHTER, ERASER,
        LINE, ARROW, RECTANGLE, CIRCLE // 도형 도구 4종
    }
    private ToolMode currentMode = ToolMode.PEN;

    private int currentColor = Color.WHITE;
    private float baseStrokeWidth = 8f;

    // 도형 그리기를 위한 시작점 좌표
    private float startX = 0f, startY = 0f;
    /**
     * The last point accepted for freehand smoothing, while startX and startY anchor shapes at the
     * touch-down point.
     */
    private float lastX = 0f, lastY = 0f;

    public OverlayCanvasView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        canvasBitmapPaint = new Paint(Paint.DITHER_FLAG);
        updatePaintSettings();
    }

    /**
     * Builds a new paint instead of editing the old one. With a base width of 8, the highlighter
     * gets width 24 at alpha 115 of 255, and the eraser gets width 36 with CLEAR, which zeroes
     * pixels whatever the color.
     */
    public void updatePaintSettings() {
        currentPaint = new Paint();
        currentPaint.setAntiAlias(true);
        currentPaint.setDither(true);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPaint.setStrokeCap(Paint.Cap.ROUND);

        // Pen and fountain start out the same; the fountain width is then overridden on each touch
        // event.
        if (currentMode == ToolMode.PEN || currentMode == ToolMode.FOUNTAIN) {
            currentPaint.setColor(currentColor);
            currentPaint.setStrokeWidth(baseStrokeWidth);
            currentPaint.setAlpha(255);
            currentPaint.setXfermode(null);
        } else if (currentMode == ToolMode.HIGHLIGHTER) {
            currentPaint.setColor(currentColor);
            currentPaint.setAlpha(115);
            currentPaint.setStrokeWidth(baseStrokeWidth * 3.0f);
            currentPaint.setStrokeCap(Paint.Cap.SQUARE);
            currentPaint.setXfermode(null);
        } else if (currentMode == ToolMode.ERASER) {
            currentPaint.setColor(Color.TRANSPARENT);
            currentPaint.setStrokeWidth(baseStrokeWidth * 4.5f);
            currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (isShapeMode()) {
            currentPaint.setColor(currentColor);
            currentPaint.setStrokeWidth(baseStrokeWidth);
            currentPaint.setAlpha(255);
            currentPaint.setXfermode(null);
        }
    }

    public boolean isShapeMode() {
        return currentMode == ToolMode.LINE || currentMode == ToolMode.ARROW ||
                currentMode == ToolMode.RECTANGLE || currentMode == ToolMode.CIRCLE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored. The old bitmap is recycled, and the new one starts blank, so it
        // is refilled from the history.
        if (w > 0 && h > 0) {
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
            }
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
            redrawAllStrokes();
        }
    }

    private void redrawAllStrokes() {
        if (drawCanvas == null || canvasBitmap == null) return;
        // CLEAR is needed here because drawing a transparent color in the default mode would leave
        // the pixels unchanged.
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (StrokeItem item : strokeHistory) {
            drawCanvas.drawPath(item.path, item.paint);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, canvasBitmapPaint);
        }
        if (!currentPath.isEmpty()) {
            // 드래그 중에 만들어지는 도형 경로도 실시간 미리보기로 표시됩니다.
            canvas.drawPath(currentPath, currentPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();

        // Width follows pressure on the shared paint, so the whole live stroke is drawn at the
        // latest width. With base 8, pressure 0.5 gives 8 and pressure 1.0 gives 12. Readings
        // outside the range keep the previous width.
        if (currentMode == ToolMode.FOUNTAIN) {
            if (pressure > 0.05f && pressure < 2.0f) {
                currentPaint.setStrokeWidth(baseStrokeWidth * (0.5f + pressure));
            }
        }

        // Any other action falls through to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x; // 터치 시작 좌표 저장
                startY = y;
                lastX = x;
                lastY = y;
                currentPath.reset();
                // Shape paths get no moveTo here because they are rebuilt from the start point on
                // every move.
                if (!isShapeMode()) {
                    currentPath.moveTo(x, y);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isShapeMode()) {
                    // 선, 화살표, 사각형, 원 모드일 때 경로를 시작점부터 현재점까지 새로 연산(미리보기)
                    currentPath.reset();
                    // buildShapePath appends to the path, so the path must be reset first or
                    // earlier preview shapes would pile up.
                    buildShapePath(currentPath, startX, startY, x, y);
                    invalidate();
                } else {
                    // Moves of under 2 px on both axes are dropped as jitter. The last point
                    // becomes the curve's control point and the midpoint its end. From (10,10) to
                    // (14,10), the curve ends at (12,10) and lastX becomes 14.
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    if (dx >= 2 || dy >= 2) {
                        currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                        lastX = x;
                        lastY = y;
                        invalidate();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Shapes are rebuilt from the final coordinates, so a tap with no moves still
                // yields a degenerate shape.
                if (isShapeMode()) {
                    currentPath.reset();
                    buildShapePath(currentPath, startX, startY, x, y);
                } else {
                    // Joins the last midpoint to the last accepted point, not to the lift
                    // coordinates. A tap with no moves gives a zero-length segment.
                    currentPath.lineTo(lastX, lastY);
                }

                if (drawCanvas != null) {
                    // Copies are required because currentPath is reset just below, and
                    // currentPaint keeps changing through pressure updates and setters.
                    Paint finishedPaint = new Paint(currentPaint);
                    drawCanvas.drawPath(currentPath, finishedPaint);
                    strokeHistory.add(new StrokeItem(new Path(currentPath), finishedPaint));
                }
                currentPath.reset();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    // 터치한 두 좌표를 활용해 드래그 시 변형되는 도형의 실제 면(Path)을 생성하는 엔진
    private void buildShapePath(Path path, float x1, float y1, float x2, float y2) {
        // For rectangles and ovals, min and max normalize the drag direction: dragging from
        // (50,80) to (10,20) gives the box 10,20,50,80.
        if (currentMode == ToolMode.LINE) {
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }
        else if (currentMode == ToolMode.RECTANGLE) {
            float left = Math.min(x1, x2);
            float top = Math.min(y1, y2);
            float right = Math.max(x1, x2);
            float bottom = Math.max(y1, y2);
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
        else if (currentMode == ToolMode.CIRCLE) {
            float left = Math.min(x1, x2);
            float top = Math.min(y1, y2);
            float right = Math.max(x1, x2);
            float bottom = Math.max(y1, y2);
            path.addOval(new RectF(left, top, right, bottom), Path.Direction.CW);
        }
        else if (currentMode == ToolMode.ARROW) {
            // 1. 몸통 선 그리기
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);

            // 2. 화살촉(Arrow Head) 연산 (삼각관계 및 각도 계산)
            double angle = Math.atan2(y2 - y1, x2 - x1);
            // The 20 px floor applies once the base width drops below about 5.7; for example, base
            // 4 gives 14, which is raised to 20.
            float arrowSize = Math.max(baseStrokeWidth * 3.5f, 20f); // 선 굵기에 비례하는 화살촉 크기
            double angleOffset = Math.PI / 6.0; // 30도 각도로 날개를 펼침

            // Each wing steps back arrowSize from the tip along the shaft, rotated by plus or
            // minus 30 degrees. For (0,0) to (100,0) at base 8, size 28 gives wings at about
            // (75.8,14) and (75.8,-14).
            float x3 = (float) (x2 - arrowSize * Math.cos(angle - angleOffset));
            float y3 = (float) (y2 - arrowSize * Math.sin(angle - angleOffset));
            float x4 = (float) (x2 - arrowSize * Math.cos(angle + angleOffset));
            float y4 = (float) (y2 - arrowSize * Math.sin(angle + angleOffset));

            // 3. 화살촉 날개 추가 (하나의 Path에 다중 선분을 붙임)
            path.moveTo(x2, y2);
            path.lineTo(x3, y3); // 오른쪽 날개

            path.moveTo(x2, y2);
            path.lineTo(x4, y4); // 왼쪽 날개
        }
    }

    // --- 설정 변경 함수 영역 ---

    public void setPenMode() { currentMode = ToolMode.PEN; updatePaintSettings(); }
    /**
     * A mode change in the middle of a gesture affects the live preview and the stroke committed
     * on lift.
     */
    public void setFountainMode() { currentMode = ToolMode.FOUNTAIN; updatePaintSettings(); }
    public void setHighlighterMode() { currentMode = ToolMode.HIGHLIGHTER; updatePaintSettings(); }
    public void setEraserMode() { currentMode = ToolMode.ERASER; updatePaintSettings(); }

    // 화살표, 선, 사각형, 원 도형 모드 설정
    public void setShapeMode(ToolMode shapeMode) {
        // Any ToolMode is accepted and applied as given.
        currentMode = shapeMode;
        updatePaintSettings();
    }

    public ToolMode getCurrentMode() { return currentMode; }

    public void setPenColor(int color) {
        currentColor = color;
        updatePaintSettings();
    }

    public int getPenColor() { return currentColor; }

    /**
     * The highlighter and eraser multiply this base value.
     */
    public void setStrokeWidth(float width) {
        baseStrokeWidth = width;
        updatePaintSettings();
    }

    public float getStrokeWidth() { return baseStrokeWidth; }

    /**
     * Removes the last recorded stroke and replays all the rest. Undoing an eraser stroke
     * therefore brings back the ink it erased.
     */
    public void undo() {
        if (!strokeHistory.isEmpty()) {
            strokeHistory.remove(strokeHistory.size() - 1);
            redrawAllStrokes();
        }
    }

    /**
     * Drops the history, so nothing cleared here can be undone; the bitmap is wiped directly
     * instead of replayed.
     */
    public void clearAll() {
        strokeHistory.clear();
        currentPath.reset();
        if (drawCanvas != null) drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Counts eraser strokes too, so it can return true while the board looks blank.
     */
    public boolean hasStrokes() { return !strokeHistory.isEmpty(); }
}
