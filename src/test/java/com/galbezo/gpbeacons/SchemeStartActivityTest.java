package com.galbezo.gpbeacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemeStartActivityTest {

    @Test
    public void schemeLinkBringsFullscreenActivityToFront() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("gpbeacons://open"));
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // activity's code.
        assertEquals(SchemeStartActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        SchemeStartActivity activity = Robolectric.buildActivity(SchemeStartActivity.class, view).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        // REORDER_TO_FRONT brings an already running FullscreenActivity forward instead of
        // stacking a new one. The bit is tested with a mask because other flags may also be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }
}
