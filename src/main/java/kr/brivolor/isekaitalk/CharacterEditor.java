/*
 * Shows an interactive preview of a character image with a red frame marking its exposure area,
 * and keeps its state in three SeekBars: zoom progress p gives scale p/10 + 0.5, and offset
 * progress minus 300 gives an offset in dp. geometry() turns those bars, the drawable's intrinsic
 * size and the current Exposure into an image factor, a position and a frame, all fitted into the
 * view; layout and every draw call it first. Drags, pinches and wheel scrolls only set the bars,
 * and geometry() reads them again on the next layout or draw. refresh() swaps in a new Exposure
 * and asks for layout and a redraw.
 */
package kr.brivolor.isekaitalk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

final class CharacterEditor extends ViewGroup {
    /**
     * When true the image is fitted to realWidth by realHeight through DisplayRules.fit; otherwise
     * it is sized like a peer, 110 dp times the zoom scale tall.
     */
    final boolean own;
    final float realWidth;
    final float realHeight;
    final int clip;
    final SeekBar zoom;
    final SeekBar offsetX;
    final SeekBar offsetY;
    final ImageView image;
    final float density;
    final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ScaleGestureDetector pinch;
    /**
     * Bounds from the first geometry() pass that has a drawable, padded outward; later bounds are
     * unioned with it, so the preview can grow to fit the content but never shrinks below this
     * starting view.
     */
    final RectF initial = new RectF();
    /**
     * Exposure rectangle in view pixels, used both as the clip for the opaque pass and as the red
     * outline.
     */
    final RectF frame = new RectF();
    boolean initialized;
    DisplayRules.Exposure area = new DisplayRules.Exposure(0, 0, 0, 0);
    /**
     * factor maps image pixels to unscaled preview pixels, and fit maps preview pixels to view
     * pixels; drawImage() multiplies the two.
     */
    float factor;
    float fit = 1f;
    float imageX;
    float imageY;
    float startX;
    float startY;
    float startOffsetX;
    float startOffsetY;
    /**
     * fit captured when a drag is anchored and passed to dragOffset, so one whole drag uses a
     * fixed scale even though fit changes as the bounds grow.
     */
    float dragFit;

    CharacterEditor(MainActivity activity, ImageView image, boolean own, int width, int height, int clip, SeekBar zoom, SeekBar offsetX, SeekBar offsetY) {
        super(activity);
        this.image = image;
        this.own = own;
        realWidth = width;
        realHeight = height;
        this.clip = clip;
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xFFF4F6FA);
        setClipChildren(false);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(image);
        red.setColor(Color.RED);
        red.setStyle(Paint.Style.STROKE);
        red.setStrokeWidth(density);
        setContentDescription("캐릭터 미리보기: 드래그로 위치 이동, 두 손가락 또는 휠로 배율 조절. 빨간 테두리는 노출 영역.");
        pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The mapping used by geometry(): progress 15 gives a value of 2.0.
                float value = zoom.getProgress() / 10f + .5f;
                value = DisplayRules.ownScale(value * detector.getScaleFactor());
                // This inverts the mapping in steps of 0.1. A change smaller than a step is left
                // unconsumed, so the detector adds the next events to it until a step is reached.
                int progress = Math.round((value - .5f) * 10);
                if (progress == zoom.getProgress()) return false;
                zoom.setProgress(progress);
                return true;
            }
        });
    }

    void refresh(DisplayRules.Exposure value) {
        area = value;
        requestLayout();
        invalidate();
    }

    void geometry() {
        Drawable drawable = image.getDrawable();
        if (drawable == null) return;
        float iw = Math.max(1, drawable.getIntrinsicWidth());
        float ih = Math.max(1, drawable.getIntrinsicHeight());
        float scale = zoom.getProgress() / 10f + .5f;
        // Example: a peer at scale 1 with density 2 and intrinsic height 220 gives 110 * 2 * 1 /
        // 220 = 1, so the image is drawn 220 px (110 dp) tall.
        factor = own ? DisplayRules.fit(realWidth, realHeight, iw, ih) * scale : 110 * density * scale / ih;
        float drawW = iw * factor;
        float nominalW = own ? realWidth : 83.2f * density;
        // Centres the drawn width in the nominal width, then shifts by the exposure left plus the
        // offset. Example at density 2: nominal 166.4, drawW 100, left 0, progress 310 gives 33.2
        // + 20 = 53.2.
        float x = (nominalW - drawW) / 2f + (area.left + offsetX.getProgress() - 300) * density;
        float y = (area.top + offsetY.getProgress() - 300) * density;
        float exposureW = area.width(own ? realWidth / density : 83.2f) * density;
        // Own previews take their exposure height from clip in dp; peers use
        // DisplayRules.peerHeight at the current scale.
        float exposureH = area.height(own ? clip : DisplayRules.peerHeight(scale, 1f)) * density;
        // An own frame is capped to the real size.
        if (own) {
            exposureW = Math.min(realWidth, exposureW);
            exposureH = Math.min(realHeight, exposureH);
        }
        // Covers the preview origin, the exposure box and the placed image, so a negative offset
        // or a large zoom still keeps everything drawn inside the fitted area.
        RectF bounds = new RectF(Math.min(0f, x), Math.min(0f, y), Math.max(exposureW, x + iw * factor), Math.max(exposureH, y + ih * factor));
        if (!initialized) {
            initial.set(bounds);
            // Negative insets grow the box by 20% of its width on each side and 15% of its height
            // above and below.
            initial.inset(-bounds.width() * .2f, -bounds.height() * .15f);
            initialized = true;
        }
        bounds.union(initial);
        // Element 0 is used as the scale and elements 1 and 2 as the view position of the preview
        // origin.
        float[] fit = DisplayRules.previewFit(getWidth(), getHeight(), 12 * density, bounds.left, bounds.top, bounds.right, bounds.bottom);
        this.fit = fit[0];
        imageX = fit[1] + x * this.fit;
        imageY = fit[2] + y * this.fit;
        // The exposure box is anchored at the preview origin, so the frame starts at the mapped
        // origin.
        frame.set(fit[1], fit[2], fit[1] + exposureW * this.fit, fit[2] + exposureH * this.fit);
    }

    /**
     * The image is measured at its intrinsic size. Scaling and placement are applied on the canvas
     * in drawImage().
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        Drawable drawable = image.getDrawable();
        int w = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicWidth());
        int h = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicHeight());
        image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // The editor takes whatever size the parent offers, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed at the origin at intrinsic size; the real placement is the canvas transform in
        // drawImage().
        image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
        geometry();
    }

    void drawImage(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(imageX, imageY);
        canvas.scale(factor * fit, factor * fit);
        drawChild(canvas, image, getDrawingTime());
        canvas.restoreToCount(save);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Recomputed on every draw so bar changes appear without a new layout pass.
        geometry();
        // The first pass draws the whole image at alpha 55 of 255 so parts outside the exposure
        // show faded; the second pass, clipped to the frame, draws the exposed part at full
        // opacity on top.
        int layer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 55);
        drawImage(canvas);
        canvas.restoreToCount(layer);
        int save = canvas.save();
        canvas.clipRect(frame);
        drawImage(canvas);
        canvas.restoreToCount(save);
        canvas.drawRect(frame, red);
    }

    /**
     * Taking every event routes all gestures to onTouchEvent; the image child never receives
     * touches.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Each event reaches the pinch detector first, so it can follow multi-touch before the
        // drag logic runs.
        pinch.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Stops ancestors from intercepting the gesture until UP or CANCEL releases it.
            getParent().requestDisallowInterceptTouchEvent(true);
            startX = event.getX();
            startY = event.getY();
            startOffsetX = offsetX.getProgress() - 300;
            startOffsetY = offsetY.getProgress() - 300;
            dragFit = fit;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two pointers lifts, the drag is anchored again on the remaining pointer
            // with the current offsets, so the image does not jump to the other finger's position.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            startX = event.getX(remaining);
            startY = event.getY(remaining);
            startOffsetX = offsetX.getProgress() - 300;
            startOffsetY = offsetY.getProgress() - 300;
            dragFit = fit;
        }
        // Only single-pointer moves with no pinch drag; each offset is computed from the anchor
        // and the total movement, not step by step.
        if (event.getPointerCount() == 1 && !pinch.isInProgress() && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            offsetX.setProgress(300 + DisplayRules.dragOffset(startOffsetX, event.getX() - startX, dragFit, density));
            offsetY.setProgress(300 + DisplayRules.dragOffset(startOffsetY, event.getY() - startY, dragFit, density));
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // Gesture end is reported as a click.
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            // Each wheel event moves progress by the rounded vertical scroll amount, clamped to
            // 0..95, which is scale 0.5 to 10.0.
            zoom.setProgress(Math.max(0, Math.min(95, zoom.getProgress() + Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL)))));
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
