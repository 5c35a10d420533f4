/*
 * Reads size, duration, rotation, creation and modification times, and location from committed
 * test videos through Mp4InfoUtils, Mp4Info and the static helpers in XEffectJniUtils. It checks
 * the zero or null values returned for a missing file or a null path. It also checks that the log
 * level switches the shared debug flag.
 */
package com.lanranex.utils;

import static com.lanranex.TestDevice.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import effect.EffectType;
import effect.Mp4Info;
import effect.XEffectJniUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4InfoUtilsTest {

    @Test
    public void readsVideoFileInfo() {
        Mp4InfoUtils landscape = new Mp4InfoUtils(media("landscape.mp4"));
        // The third argument is the delta, so the width must be exactly 160.
        assertEquals(160, landscape.width, 0);
        assertEquals(120, landscape.height, 0);
        assertEquals(2.0, landscape.totaltime, 0.05);
        assertEquals(0, landscape.angle);
        assertEquals("2026-01-02 03:04:05", landscape.createtime);
        assertEquals("2026-01-02 03:04:05", landscape.modificationtime);
        assertEquals(-122.42, landscape.longitude, 0.01);
        assertEquals(37.78, landscape.latitude, 0.01);

        Mp4Info rotated = new Mp4Info(media("rotated.mp4"));
        assertEquals(96, rotated.width, 0);
        assertEquals(64, rotated.height, 0);
        assertEquals(1.0, rotated.totaltime, 0.05);
        assertEquals(90, rotated.angle);
        // A file with no location gives a latitude of 0.
        assertEquals(0, rotated.latitude, 0);

        assertEquals(2.0, XEffectJniUtils.getTotalTime(media("landscape.mp4")), 0.05);
        assertEquals(0, XEffectJniUtils.getMp4Angle(media("landscape.mp4")));
        assertEquals(90, XEffectJniUtils.getMp4Angle(media("rotated.mp4")));

        // A missing file gives zeros and a null creation time instead of throwing.
        Mp4Info missing = new Mp4Info(media("missing.mp4"));
        assertEquals(0, missing.width, 0);
        assertEquals(0, missing.totaltime, 0);
        assertNull(missing.createtime);
        assertEquals(0, XEffectJniUtils.getTotalTime(media("missing.mp4")), 0);
        // A null path gives an angle of 0.
        assertEquals(0, XEffectJniUtils.getMp4Angle(null));

        XEffectJniUtils utils = XEffectJniUtils.getInstance();
        // LOG_NONE turns OPEN_DEBUG off and LOG_DEBUG turns it back on.
        utils.setLogLevel(EffectType.LOGLevel.LOG_NONE);
        assertFalse(XEffectJniUtils.OPEN_DEBUG);
        utils.setLogLevel(EffectType.LOGLevel.LOG_DEBUG);
        assertTrue(XEffectJniUtils.OPEN_DEBUG);
    }
}
