package org.syvivia.gpsconnected;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSendsServiceIntent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.lock).isEnabled());
        activity.findViewById(R.id.lock).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("org.syvivia.gpsconnected.GPSService", intent.getAction());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewLayout).getVisibility());
    }
}
