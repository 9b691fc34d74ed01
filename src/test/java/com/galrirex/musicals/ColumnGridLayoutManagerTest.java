/*
 * Checks the span count ColumnGridLayoutManager picks from the display width and the
 * RecyclerView's width, with the RecyclerView held at 2000 by 500 px in a plain Activity and the
 * display set per test by qualifiers; at mdpi a dp is a pixel, so w1200dp is 1200 px.
 */
package com.galrirex.musicals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private Activity activity;
    private RecyclerView recycler;

    @Before
    public void attachRecycler() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        // 2000 px wide whatever the display, so the column widths differ from the display's
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(2000, 500));
        activity.setContentView(root);
    }

    /**
     * Runs pending main-thread work, lays the RecyclerView out at 2000 by 500 and fires the
     * global-layout callbacks.
     */
    private void layOut() {
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 2000, 500);
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    // display 1200 px with 3 columns: 400 px a column; 2000 / 5 is nearest
    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void wideScreenChoosesTheCountNearestTheDisplayColumnWidth() {
        layOut();
        // Attached after layout, so the RecyclerView's width is already known when the manager is
        // set.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
    }

    // display 4000 px with 2 columns: 2000 px a column, wider than any count gives; stays at 2
    @Test
    @Config(qualifiers = "w4000dp-h800dp-mdpi")
    public void wideScreenNeverGoesBelowTheRequestedCount() {
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void narrowScreenKeepsTheRequestedCount() {
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void zeroWidthWaitsForLayout() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // With width 0 the count is left at the requested 3; the layout that follows brings it to
        // 5, as in the wide test.
        assertEquals(0, recycler.getWidth());
        assertEquals(3, manager.getSpanCount());
        layOut();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void detachedLeavesTheCountAsGiven() {
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // Once detached, computeSpanCount hands back what it is given: 4 in, 4 out.
        recycler.setLayoutManager(null);
        assertEquals(4, manager.computeSpanCount(4));
    }
}
