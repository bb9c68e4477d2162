/*
 * Draws a white rounded chat bubble with a pointer tail. For own bubbles the tail hangs below the
 * body and points down. For other bubbles it sits at the left edge and points left. The
 * constructor pads content away from the tail strip and installs BubbleDrawable as the background.
 * It also gives the elevation shadow an outline that covers only the rounded body, using the same
 * tail sizes as the drawable. onMeasure caps the height at limitHeight once that field has been
 * lowered from its default.
 */
package kr.brivolor.isekaitalk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

final class MobileSpeechBubble extends FrameLayout {
    /**
     * Integer.MAX_VALUE means no cap, and any other value takes effect at the next measure pass.
     * Changing it does not request a layout by itself.
     */
    int limitHeight = Integer.MAX_VALUE;
    int preferredWidth = 0;
    final boolean own;

    MobileSpeechBubble(Context context, boolean own) {
        super(context);
        this.own = own;
        float density = getResources().getDisplayMetrics().density;
        setBackground(new BubbleDrawable(density, own));
        // The extra left padding on other bubbles and the extra bottom padding on own bubbles keep
        // content off the tail strip. That strip is 8dp on the left or 18dp below, matching
        // BubbleDrawable.
        setPadding((int) ((own ? 12 : 16) * density), (int) (12 * density), (int) (12 * density), (int) ((own ? 28 : 12) * density));
        setElevation(6 * density);
        setClipToOutline(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline leaves out the tail strip, so the shadow follows the body only.
                // These numbers repeat those in BubbleDrawable.draw, so the two must change
                // together. Math.max(1, ...) keeps the rectangle non-empty before the first
                // layout, while getHeight() is still 0.
                int tail = (int) ((own ? 18 : 8) * density);
                int body = Math.max(1, view.getHeight() - (own ? tail : 0));
                outline.setRoundRect(own ? 0 : tail, 0, view.getWidth(), body, 18 * density);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // The spec is replaced only when a cap is set and the parent gives no bound or a bound
        // above the cap. For example, with limitHeight 400, EXACTLY 600 becomes AT_MOST 400, but
        // AT_MOST 300 passes through unchanged.
        if (limitHeight != Integer.MAX_VALUE
                && (mode == MeasureSpec.UNSPECIFIED || height > limitHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limitHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * Body and tail share one Paint, so alpha and colour filters affect both alike.
     */
    static final class BubbleDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float d;
        final boolean own;

        BubbleDrawable(float d, boolean own) {
            this.d = d;
            this.own = own;
            paint.setColor(0xffffffff);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float tail = (own ? 18 : 8) * d;
            float left = own ? 0 : tail;
            float bottom = b.height() - (own ? tail : 0);
            canvas.drawRoundRect(new RectF(left, 0, b.width(), bottom),
                    18 * d, 18 * d, paint);
            Path path = new Path();
            if (own) {
                // The own tail's base runs from 22% to 34% of the width, with its tip at 40%
                // reaching the bottom of the bounds. The base starts 2dp above the body's bottom
                // edge, so the triangle overlaps the body with no gap.
                path.moveTo(b.width() * .22f, bottom - 2 * d);
                path.lineTo(b.width() * .40f, bottom + tail);
                path.lineTo(b.width() * .34f, bottom - 2 * d);
            } else {
                // The other tail's base sits 2dp inside the body's left edge, between 48% and 66%
                // of the body height. Its tip is at x = 0, 60% down.
                path.moveTo(left + 2 * d, bottom * .48f);
                path.lineTo(0, bottom * .60f);
                path.lineTo(left + 2 * d, bottom * .66f);
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha); invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter); invalidateSelf();
        }
        /**
         * The result is translucent because the corners and the area around the tail stay
         * unpainted.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
