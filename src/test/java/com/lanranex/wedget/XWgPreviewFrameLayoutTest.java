/*
 * Checks how the preview frame sizes its one registered child. In fit mode the child is centred
 * inside the frame at the set width-to-height ratio. In full mode it is scaled to cover the frame
 * and overhangs it on two sides. Each layout reports the child's bounds to the size listener. The
 * ratio and mode change between passes, so every pass is requested anew.
 */
package com.lanranex.wedget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Rect;
import android.view.View;

import com.lanranex.TestDevice;

import effect.EffectType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XWgPreviewFrameLayoutTest {

    @Test
    public void fitsOrFillsTheChildAtItsAspectRatio() {
        XWgPreviewFrameLayout frame = new XWgPreviewFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        frame.addView(child);
        frame.setSurfaceView(child);
        List<Rect> sizes = new ArrayList<>();
        frame.setOnSizeChangedListener((l, t, r, b) -> sizes.add(new Rect(l, t, r, b)));

        // Ratio 0.75 in a 1000x1000 frame gives width 750 at height 1000, centred at (1000 - 750)
        // / 2 = 125. Bounds are in frame coordinates, so the parent offset of 100 never shows.
        frame.setAspectRation(0.75);
        layout(frame);
        assertEquals(new Rect(125, 0, 875, 1000), bounds(child));
        assertEquals(bounds(child), sizes.get(0));

        frame.setPreivewMode(EffectType.PreviewMode.V_SHOW_MODLE_FULL);
        layout(frame);
        // Full mode covers the width instead: 1000 / 0.75 = 1333 tall, overhanging by 166 above
        // and below.
        assertEquals(new Rect(0, -166, 1000, 1166), bounds(child));

        frame.setAspectRation(2.0);
        layout(frame);
        // Ratio 2.0 covers the height, 2000 wide, overhanging 500 on each side.
        assertEquals(new Rect(-500, 0, 1500, 1000), bounds(child));

        // A zero ratio is rejected.
        assertThrows(IllegalArgumentException.class, () -> frame.setAspectRation(0));
    }

    /** Lays the frame out 1000x1000 at y=100 in its parent, as below a bar. */
    private static void layout(View view) {
        // Marks the frame as needing layout, so the next pass re-measures the child even though
        // the frame bounds stay the same.
        view.requestLayout();
        TestDevice.layout(view, 0, 100, 1000, 1100);
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
