package com.galrirex.musicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
    @Test
    public void startShowsTheTrackGrid() {
        Audioplayer screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Musicals", screen.getTitle().toString());
    }
}
