/*
 * Keeps a vertical stack of Slot views in step with an ordered list of entries, each matched by
 * id. The key decides when content is rebuilt, and at is a timestamp that can force a fresh slot.
 * sync retires slots whose id has gone, rebuilds a slot whose entry has a newer at unless it is
 * already the front, updates the rest in place, and inserts new slots before the next existing
 * one. Height changes animate through each slot's weight. active holds only non-retiring slots,
 * while retiring slots stay as children until their collapse finishes and they remove themselves.
 */
package kr.brivolor.isekaitalk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PeerColumn extends LinearLayout {
    /**
     * Called each time a slot is created or its key changes, and expected to return a new view
     * each time.
     */
    interface Factory { View create(); }
    static final class Entry {
        final String id, key;
        final long at;
        final Factory factory;
        Entry(String id, String key, long at, Factory factory) {
            this.id = id;
            this.key = key;
            this.at = at;
            this.factory = factory;
        }
    }
    /**
     * Membership here, not the child list, decides whether an entry already has a live slot.
     */
    final Map<String, Slot> active = new LinkedHashMap<>();

    PeerColumn(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClipChildren(true);
    }

    /**
     * Returns the id of the last non-retiring child in layout order, which is the bottom-most one,
     * or "" when there is none.
     */
    String front() {
        String id = "";
        for (int i = 0; i < getChildCount(); i++) {
            Slot slot = (Slot) getChildAt(i);
            if (!slot.retiring) id = slot.id;
        }
        return id;
    }

    void sync(List<Entry> entries) {
        Set<String> live = new HashSet<>();
        for (Entry entry : entries) live.add(entry.id);
        // Iterates over a copy, because removing from active during the loop would break iteration
        // of its values view.
        for (Slot slot : new ArrayList<>(active.values())) {
            if (!live.contains(slot.id)) {
                active.remove(slot.id);
                slot.retire(true);
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            Slot slot = active.get(entry.id);
            // Example: the slot has at 100, the entry arrives with at 150, and the slot is not the
            // last live child. The old slot then collapses and a new one grows in its place. If
            // the slot is already the front, only its at is updated.
            boolean returning = slot != null
                    && entry.at > slot.at
                    && !front().equals(entry.id);
            if (returning) {
                active.remove(entry.id);
                slot.retire(false);
                slot = null;
            }
            if (slot == null) {
                // A slot with this id may still be in its fade-out. Collapsing it at once prevents
                // two slots showing the same id.
                for (int j = 0; j < getChildCount(); j++) {
                    Slot old = (Slot) getChildAt(j);
                    if (old.retiring && old.id.equals(entry.id)) {
                        old.retire(false);
                    }
                }
                slot = new Slot(getContext());
                slot.id = entry.id;
                slot.key = entry.key;
                slot.at = entry.at;
                slot.addView(entry.factory.create());
                active.put(entry.id, slot);
                // The new slot goes at the end by default. Otherwise it goes before the first
                // later entry that already has a slot, so child order follows entry order. For
                // example, with entries A, B, C where A and C exist, B is inserted at C's index.
                int insertionIndex = getChildCount();
                for (int j = i + 1; j < entries.size(); j++) {
                    Slot next = active.get(entries.get(j).id);
                    if (next != null) {
                        insertionIndex = indexOfChild(next);
                        break;
                    }
                }
                addView(slot, insertionIndex, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                slot.grow();
            } else {
                // The same key keeps the existing view. A changed key swaps in new content without
                // any animation.
                if (!slot.key.equals(entry.key)) {
                    slot.removeAllViews();
                    slot.addView(entry.factory.create());
                    slot.key = entry.key;
                }
                slot.at = entry.at;
            }
        }
    }
    /**
     * Animations are cancelled first, with their listeners removed, so that no pending collapse
     * callback calls removeView after the column has been emptied.
     */
    void clear() {
        for (int i = 0; i < getChildCount(); i++) {
            ((Slot) getChildAt(i)).cancel();
        }
        active.clear();
        removeAllViews();
    }
    /**
     * Holds one content view and reports a height of (content height + 6dp gap) × weight, so
     * animating weight slides the neighbours smoothly.
     */
    final class Slot extends FrameLayout {
        String id = "", key = "";
        long at;
        float weight = 1;
        ValueAnimator space;
        /**
         * Holds the content's natural height from the last measure that had a child. It is kept
         * after the content is dropped, so the collapse shrinks from the last known size.
         */
        int fullHeight;
        /**
         * Set once a retirement begins and never cleared. front() and the fade-out check in sync
         * both rely on it.
         */
        boolean retiring;

        Slot(Context context) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
        }

        void cancel() {
            animate().cancel();
            if (space != null) {
                space.removeAllListeners();
                space.cancel();
            }
        }

        void fadeIn() {
            setAlpha(0);
            animate().alpha(1).setDuration(1500).withEndAction(null).start();
        }

        /**
         * Any running weight animation is cancelled with its listeners removed first, so its
         * after-callback never fires. Starting from the current weight keeps the motion continuous
         * when a grow is reversed midway. Every frame requests a layout so the parent re-stacks
         * the slots.
         */
        void resize(float target, Runnable after) {
            if (space != null) {
                space.removeAllListeners();
                space.cancel();
            }
            space = ValueAnimator.ofFloat(weight, target);
            space.setDuration(450);
            space.setInterpolator(new AccelerateDecelerateInterpolator());
            space.addUpdateListener(animator -> {
                weight = (float) animator.getAnimatedValue();
                requestLayout();
            });
            if (after != null) space.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    after.run();
                }
            });
            space.start();
        }

        void grow() {
            weight = 0;
            resize(1, null);
            fadeIn();
        }

        /**
         * retire(true) fades over 1.5s and then calls retire(false). retire(false) drops the
         * content, hides the slot, collapses its weight to 0 and then detaches it from the column.
         * cancel() first stops any grow or fade still running.
         */
        void retire(boolean animate) {
            cancel();
            retiring = true;
            if (animate) {
                animate().alpha(0).setDuration(1500)
                        .withEndAction(() -> retire(false)).start();
            } else {
                removeAllViews();
                // Blanking the id stops sync's same-id fade-out check from matching this
                // collapsing slot again.
                id = "";
                setAlpha(0);
                resize(0, () -> {
                    cancel();
                    PeerColumn.this.removeView(this);
                });
            }
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (getChildCount() > 0) {
                // The content is measured with unbounded height to get its natural size, whatever
                // the current weight.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        0, MeasureSpec.UNSPECIFIED));
                fullHeight = getMeasuredHeight();
            }
            float gap = 6 * getResources().getDisplayMetrics().density;
            // Example: content 100px and density 2 give a gap of 12px; at weight 0.5 the slot
            // measures 56px.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                    Math.max(0, Math.round((fullHeight + gap) * weight)));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (getChildCount() > 0) {
                // The child is always laid out at full height, and clipping hides the overflow, so
                // the content does not reflow while the slot shrinks or grows.
                getChildAt(0).layout(0, 0, r - l, fullHeight);
            }
        }
    }
}
