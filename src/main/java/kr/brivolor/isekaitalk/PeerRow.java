/*
 * A horizontal row that, before each measure, sets its first child's width to wanted dp, capped at
 * 55% of the width the row is offered.
 */
package kr.brivolor.isekaitalk;

import android.content.Context;
import android.widget.LinearLayout;

final class PeerRow extends LinearLayout {
    final float wanted;

    PeerRow(Context context, float wanted) {
        super(context);
        this.wanted = wanted;
        setOrientation(HORIZONTAL);
        setClipChildren(true);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (getChildCount() > 0) {
            int width = MeasureSpec.getSize(widthSpec);
            LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
            // Example: wanted 240 at density 2 gives 480px, and a 720px row caps it at 396px. The
            // layout params are rewritten only on change, avoiding a fresh layout request on every
            // pass.
            int target = Math.min((int) (wanted * getResources().getDisplayMetrics().density + .5f),
                    Math.max(1, (int) (width * .55f)));
            if (params.width != target) {
                params.width = target;
                getChildAt(0).setLayoutParams(params);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
