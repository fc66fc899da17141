package com.dorvavex.nzsarki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: launches the app as a device would and prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Audio457486 screen = new Host().launch();
        System.out.println("The screen lists: " + Host.listed(screen));
        // A fresh test app has no saved playlist, so the list must equal the bundled titles array,
        // in order.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.audio457486_track_titles)), Host.listed(screen));
    }
}
