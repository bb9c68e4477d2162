/*
 * Shows a CharacterViewport at its fixed real size and scales it uniformly to fit the space this
 * group receives, centred. onMeasure works out the scale and measures the child at its real size.
 * onLayout places the child at its real size and then applies the pivot, translation and scale.
 */
package kr.brivolor.isekaitalk;

import android.view.ViewGroup;

final class ScaledCharacterPreview extends ViewGroup {
    final CharacterViewport view;
    int realWidth;
    int realHeight;
    float shrink;

    ScaledCharacterPreview(MainActivity context, CharacterViewport view, int width, int height) {
        super(context);
        this.view = view;
        realWidth = width;
        realHeight = height;
        addView(view);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // The smaller ratio wins, so the whole viewport fits, and the scale can exceed 1 when the
        // space is larger. Example: a 300x600 space with a 600x800 viewport gives min(0.5, 0.75) =
        // 0.5, drawn at 300x400. Math.max(1, ...) avoids dividing by zero.
        shrink = Math.min(
                width / (float) Math.max(1, realWidth),
                height / (float) Math.max(1, realHeight));
        view.measure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        view.layout(0, 0, realWidth, realHeight);
        // A top-left pivot makes the translation the offset of the scaled corner. In the example
        // above that is (0, 100).
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX((getWidth() - realWidth * shrink) / 2f);
        view.setTranslationY((getHeight() - realHeight * shrink) / 2f);
        view.setScaleX(shrink);
        view.setScaleY(shrink);
    }
}
