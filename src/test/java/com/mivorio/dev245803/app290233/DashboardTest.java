/*
 * Starts DashboardActivity and checks its list. Row texts and icons are checked against the
 * activity_titles and activity_subtitles arrays, each tap against the screen it opens, and the
 * last row's subtitle against being hidden. setUp measures and lays out the ListView at 480 by 800
 * so it creates its row views; without that, getChildAt has no rows to return.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardActivity activity;
    private ListView list;

    @Before
    public void startLauncher() throws Exception {
        // setup() runs create, start and resume and makes the window visible.
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        list = activity.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void rowsComeFromTheArraysWithTheirIcons() throws Exception {
        String[] titles = activity.getResources().getStringArray(R.array.activity_titles);
        String[] subtitles = activity.getResources().getStringArray(R.array.activity_subtitles);
        // Five rows, all of which fit in the 800-pixel height.
        assertEquals(5, list.getChildCount());
        // Waits up to 100 rounds of 20 ms for the last row's icon, idling the main looper each
        // round so an icon loaded off the main thread can be set.
        for (int wait = 0; wait < 100 && ((ImageView) list.getChildAt(4).findViewById(R.id.dashboard_thumbnail)).getDrawable() == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.dashboard_title)).getText().toString());
            assertEquals(subtitles[i], ((TextView) row.findViewById(R.id.dashboard_subtitle)).getText().toString());
            assertNotNull("icon of row " + i, ((ImageView) row.findViewById(R.id.dashboard_thumbnail)).getDrawable());
        }
    }

    @Test
    public void rowTapStartsItsScreen() {
        String[] screens = {"Radio40260", "Radio40261", "Radio40262", "Radio40263", "Youtube74253"};
        for (int i = 0; i < screens.length; i++) {
            // Position and id are both i; the started intent's class must be the package name plus
            // the screen name.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void emptySubtitleHidesItsView() {
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dashboard_subtitle).getVisibility());
        // The fifth row's subtitle is empty, so its view is GONE while the first row's stays
        // visible.
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.dashboard_subtitle).getVisibility());
    }
}
