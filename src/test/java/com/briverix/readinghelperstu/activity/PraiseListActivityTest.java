/*
 * Starts the praise list screen alone, without the test server, and checks that the first child of
 * its layout shows the list title.
 */
package com.briverix.readinghelperstu.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PraiseListActivityTest {

    @Test
    public void opensWithItsLayout() {
        PraiseListActivity screen = Robolectric.buildActivity(PraiseListActivity.class).setup().get();
        // The content frame's first child is the root of the inflated layout.
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("点赞列表", ((android.widget.TextView) layout.getChildAt(0)).getText().toString());
    }
}
