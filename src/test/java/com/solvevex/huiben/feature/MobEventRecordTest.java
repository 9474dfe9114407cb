/*
 * Checks that a click on a view with a mapped event writes one usage-event log line with its
 * state, and that recording a view without a mapping adds no event line, counting lines through
 * TestSupport.logCount.
 */
package com.solvevex.huiben.feature;

import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.VTBRU3dActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MobEventRecordTest {

    @Test
    public void clicksOfMappedViewsAreRecordedAsUsageEvents() {
        VTBRU3dActivity a = TestSupport.readingScreen();
        a.findViewById(R.id.iv_setting).performClick();
        assertEquals(1, TestSupport.logCount("VTBaseSDKManagerExt", "event=click_btn_burgermenu, extras={state=CLICK}"));
        MobEventRecord.recordClickEvent(R.id.sv_preview);   // a view without an event
        assertEquals(1, TestSupport.logCount("VTBaseSDKManagerExt", "event="));
    }
}
