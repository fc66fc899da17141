/*
 * Launches the real screen to check that its DetachingRecyclerView lets go of its adapter and
 * child views when it is removed from its parent. It also gets Glide for the application and
 * checks the decode format that the app's Glide module sets.
 */
package com.dorvavex.nzsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two small parts: the list that lets go of its adapter, and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void theScreensListDropsItsAdapterAndViewsWhenDetached() throws Exception {
        Audio457486 screen = new Host().launch();
        DetachingRecyclerView list = screen.findViewById(R.id.playlist);
        assertTrue(list.getChildCount() > 0);

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideFindsTheModuleThroughTheManifest() {
        Glide glide = Glide.get(new Host().app);
        // decodeFormat is a private field of Glide, read here by reflection; PREFER_ARGB_8888
        // shows the module was applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
