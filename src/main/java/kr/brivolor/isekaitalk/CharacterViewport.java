/*
 * Draws a character image clipped to its exposure area, using the same sizing as the editor: an
 * own image is fitted to the view by DisplayRules.fit times scale, a peer image is 110 dp times
 * scale tall. updateMatrix() builds the ImageView matrix from scale, exposure and the dp offsets.
 * dispatchDraw() runs it again before clipping the canvas, so field changes show on the next draw.
 * configure() stores scale, clip height and fraction and asks for layout and a redraw.
 */
package kr.brivolor.isekaitalk;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class CharacterViewport extends FrameLayout {
    final ImageView image;
    final boolean own;
    float scale;
    /**
     * Clip height in dp for an own image; peers use DisplayRules.peerHeight instead.
     */
    int clipDp;
    float fraction;
    DisplayRules.Exposure exposure = new DisplayRules.Exposure(0, 0, 0, 0);
    /**
     * Offsets in dp added to the exposure left and top; nothing here requests layout when they
     * change, and updateMatrix() applies them on the next draw.
     */
    int offsetXDp;
    int offsetDp;

    CharacterViewport(MainActivity activity, ImageView image, float scale, int clipDp, float fraction, boolean own) {
        super(activity);
        this.image = image;
        this.own = own;
        configure(scale, clipDp, fraction);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(true);
    }

    void configure(float scale, int clipDp, float fraction) {
        this.scale = scale;
        this.clipDp = clipDp;
        this.fraction = fraction;
        requestLayout();
        invalidate();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMatrix();
    }

    void updateMatrix() {
        Drawable drawable = image.getDrawable();
        if (drawable == null) return;
        float iw = Math.max(1, drawable.getIntrinsicWidth());
        float ih = Math.max(1, drawable.getIntrinsicHeight());
        float d = getResources().getDisplayMetrics().density;
        float peerWidth = 83.2f * d;
        float factor = own ? DisplayRules.fit(getWidth(), getHeight(), iw, ih) * scale : 110 * d * scale / ih;
        Matrix m = new Matrix();
        m.setScale(factor, factor);
        // Centres the image in the view width (own) or an 83.2 dp slot (peer); for peers it also
        // centres the exposure width in the view, then adds exposure left plus offset. Example: a
        // 200 px peer view whose exposure is 166.4 px wide shifts by 16.8 px.
        m.postTranslate(((own ? getWidth() : peerWidth) - iw * factor) / 2
                + (own ? 0 : (getWidth() - exposure.width(peerWidth / d) * d) / 2) + (exposure.left + offsetXDp) * d,
                (offsetDp + exposure.top) * d);
        image.setImageMatrix(m);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        updateMatrix();
        int save = canvas.save();
        float d = getResources().getDisplayMetrics().density;
        float clipRight = exposure.width(own ? getWidth() / d : 83.2f) * d;
        float clipBottom = exposure.height(own ? clipDp : DisplayRules.peerHeight(scale, 1f)) * d;
        // Own clips start at the left edge; peer clips are centred and never start left of 0.
        float left = own ? 0 : Math.max(0, (getWidth() - clipRight) / 2);
        canvas.clipRect(left, 0, Math.min(getWidth(), left + clipRight), Math.min(getHeight(), clipBottom));
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
