/*
 * Fits a RecyclerView grid's column count to the width of the view it is attached to. On attach
 * the manager keeps a weak reference to the view and calls computeSpanCount with the count given
 * at construction. If the view has no width yet, a ResizeListener waits for the next global
 * layout, removes itself and recomputes. On wide screens the count is searched upward for the
 * column width nearest to the display width divided by the requested count; otherwise the
 * requested count stands.
 */
package com.galrirex.musicals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adaptive grid layout manager for use with RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Holds the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The count asked for at construction, which computeSpanCount starts from each time. */
    private final int requestedSpanCount;
    /**
     * Weak, so a detached RecyclerView is not kept alive; when it is empty, computeSpanCount
     * returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    protected final class ResizeListener
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ResizeListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes each listener run once; the older method name is the
            // only one available below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();

            int spanCount = computeSpanCount(requestedSpanCount);
            grid.setSpanCount(spanCount);
        }
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
            return spanCount;
        // Zero width means the view is not laid out yet, so the requested count is used until the
        // listener recomputes.
        if (recycler.getWidth() == 0) {
            // recycler width not determined yet;
            // recompute once layout has determined the width
            ResizeListener listener = new ResizeListener(recycler);
            ViewTreeObserver observer = recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(listener);
            return spanCount;
        }
        // pick the span count whose column width is closest to the
        // column width the display width gives for the requested span count
        Context context = recycler.getContext();
        int columnSpanCount = spanCount;
        if (ScreenUtils.isWideScreen(context)) {
            int recyclerWidth = recycler.getWidth();
            // The requested count must be nonzero, as it divides here.
            int columnWidth = ScreenUtils.getDisplayWidth(context) / spanCount; // column width for display width
            int minDiff = Integer.MAX_VALUE;
            int minSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            // Tries at most nine counts and stops once the difference grows. Example: requested 3,
            // display 1200 gives a target of 400; a 1000-wide recycler gives 333 (diff 67) at 3,
            // then 250 (diff 150) at 4, which breaks, so 3 is kept.
            for (int sc = spanCount; sc < spanCount + 9; sc++) {
                int newColumnWidth = recyclerWidth / sc;
                int diff = Math.abs(newColumnWidth - columnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    minSpanCount = sc;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            columnSpanCount = minSpanCount;
        }
        return columnSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before computeSpanCount, which reads it.
        recyclerRef = new WeakReference<>(view);
        // get correct width once view is laid out
        spanCount = computeSpanCount(requestedSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field in step with every applied count, including the ones the listener
        // applies.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
