/*
 * Lists two issues, one free and one paid, follows the launcher intent with Start.launch(), and
 * checks that the activity reached is KioskActivity and that its grid adapter gets both issues.
 */
package com.allalin.start;

import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kiosk program's start: the launcher intent reaches the grid filled from the back end's inventory. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends KioskTestBase {

    @Test
    public void launcherIntentReachesTheKioskGrid() throws Exception {
        content(issue("one", true, "", "pdf", "1") + "," + issue("two", false, "2.99", "publication", "1"), "");
        Activity started = Start.launch();
        assertEquals(KioskActivity.class, started.getClass());
        // adapter is a static field that can still be null when launch() returns, so the null
        // check is part of the polled condition.
        waitFor(() -> KioskActivity.adapter != null && KioskActivity.adapter.getCount() == 2);
    }
}
