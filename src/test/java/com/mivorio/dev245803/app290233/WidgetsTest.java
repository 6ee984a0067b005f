/*
 * Checks pinch zoom, double-tap zoom and panning of an ImageViewTouch, and the duration attribute
 * and saved open state of a SlidingPanel. Before each test a new activity shows a 200 by 100
 * bitmap in a fresh view. The touch helper builds MotionEvents and hands them straight to
 * onTouchEvent. The idle helper moves the paused main looper's clock forward so that zoom and
 * snap-back animations finish before the scale is read.
 */
package com.mivorio.dev245803.app290233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private ImageViewTouch view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ImageViewTouch(activity, null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.setContentView(view);
        // Lets the posted layout pass run so the view has its size before any touch.
        idle(100);
    }

    private void idle(long ms) {
        // Advancing the looper also advances SystemClock, which is why event times are taken from
        // uptimeMillis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends one event; with two x values it is a two-finger event at the same y. */
    private void touch(long downTime, long time, int action, float... xs) {
        // Each pointer's id equals its index, matching the pointer index packed into POINTER_DOWN
        // and POINTER_UP actions.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Every finger sits at y = 200, so a pinch's span is just the distance between the two
            // x values.
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, buttons, device, edge flags, source and flags are all zero, and both
        // precisions are 1.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    private float doubleTap() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 160);
        touch(t, t + 50, MotionEvent.ACTION_UP, 160);
        // The second tap comes 100 ms after the first lift, inside the platform's double-tap
        // timeout, and at the same x.
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 160);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, 160);
        // A second of looper time lets the zoom animation end, so the scale read is the final one.
        idle(1000);
        return view.getScale();
    }

    /** Pinches symmetrically about x = 160 from a span of 600 (640 when the pinch begins) to span; returns the scale before release. */
    private float pinch(float span) {
        long t = SystemClock.uptimeMillis();
        // Fingers at -140 and 460 give a span of 600. The move to -160 and 480 widens it to 640,
        // so the final span divided by 640 scales the current zoom.
        touch(t, t, MotionEvent.ACTION_DOWN, -140);
        // The pointer index 1 is shifted into the action's index bits to mark the second finger as
        // the one going down.
        touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -140, 460);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, -160, 480);
        touch(t, t + 30, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2);
        // The scale is read before the fingers lift, so it is the unclamped pinch result and not
        // the snapped-back one.
        float scale = view.getScale();
        touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - span / 2, 160 + span / 2);
        touch(t, t + 50, MotionEvent.ACTION_UP, 160 - span / 2);
        idle(1000);
        return scale;
    }

    @Test
    public void doubleTapStepsUpToTheMaximumAndBackToOne() {
        assertEquals(3f, view.getMaxZoom(), 0);
        // Each double tap steps the zoom up: 1 to 2, then 2 to 3. The third tap, already at the
        // maximum of 3, returns the zoom to 1.
        assertArrayEquals(new float[] {2, 3, 1}, new float[] {doubleTap(), doubleTap(), doubleTap()}, 0.001f);
    }

    @Test
    public void pinchZooms() {
        // A final span of 1280 over 640 gives 2, inside the range, so release keeps it.
        assertEquals(2f, pinch(1280), 0.001f);
        assertEquals(2f, view.getScale(), 0.001f);
    }

    @Test
    public void secondPinchZoomsOnFromTheCurrentScale() {
        assertEquals(1.5f, pinch(960), 0.001f);
        // The second pinch multiplies the kept 1.5 by 768 / 640 = 1.2, giving 1.8 rather than
        // restarting from 1.
        assertEquals(1.8f, pinch(768), 0.001f);
        assertEquals(1.8f, view.getScale(), 0.001f);
    }

    @Test
    public void releaseOutsideTheRangeSnapsBack() {
        // 320 / 640 = 0.5 is below the minimum and animates back to 1; 2560 / 640 = 4 is above the
        // maximum of 3 and animates back to 3.
        assertEquals(0.5f, pinch(320), 0.001f);
        assertEquals(1f, view.getScale(), 0.001f);
        assertEquals(4f, pinch(2560), 0.001f);
        assertEquals(3f, view.getScale(), 0.001f);
    }

    @Test
    public void scrollPansTheZoomedImageUpToItsEdge() {
        // At scale 2 the image is wider than the view, so it can be dragged horizontally.
        doubleTap();
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        float x = values[Matrix.MTRANS_X];
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 100);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 150);
        view.getImageMatrix().getValues(values);
        // The whole 50 px of the first move must reach the translation, so no touch slop may be
        // taken from it.
        assertEquals(x + 50, values[Matrix.MTRANS_X], 0.001f);
        touch(t, t + 40, MotionEvent.ACTION_MOVE, 2000);
        view.getImageMatrix().getValues(values);
        // A drag far past the edge stops the translation at 0, where the image's left edge meets
        // the view's left edge.
        assertEquals(0f, values[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void slidingPanelTakesItsDurationAttribute() {
        SlidingPanel set = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(500, (int) ReflectionHelpers.<Integer>getField(set, "animationDuration"));
        // Without the attribute the panel falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.<Integer>getField(unset, "animationDuration"));
    }

    @Test
    public void slidingPanelKeepsItsOpenStateThroughAParceledHierarchyState() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Hierarchy state is stored under the view's id, so a panel without an id saves nothing.
        panel.setId(7);
        ReflectionHelpers.setField(panel, "isOpen", true);
        SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading back checks that SavedState carries isOpen through its
        // own write and CREATOR, not just as an object reference.
        parcel.writeSparseArray(saved);
        // The position is rewound to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        SparseArray<Parcelable> restored = parcel.readSparseArray(getClass().getClassLoader(), Parcelable.class);
        parcel.recycle();
        assertTrue(restored.get(7) instanceof SlidingPanel.SavedState);
        SlidingPanel again = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // The new panel needs the same id for restoreHierarchyState to find the saved entry.
        again.setId(7);
        again.restoreHierarchyState(restored);
        assertTrue(ReflectionHelpers.<Boolean>getField(again, "isOpen"));
    }
}
