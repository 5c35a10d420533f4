/*
 * Transcodes a clip through the engine with an empty effects object. It checks the metadata read
 * at open and the start and stop return codes. It also checks that progress reports climb strictly
 * to 100, that a finish call arrives, and that the output is byte-identical to the input. Progress
 * and finish are awaited by polling while idling the main looper. Failing opens return -1.
 */
package com.lanranex.workers;

import static com.lanranex.TestDevice.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanranex.TestDevice;

import effect.XEffects;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XTransCodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Percentages reported by OnSchedule, in arrival order.
     */
    private final List<Double> progress = new ArrayList<>();
    /**
     * Set by OnFinish; the polling loop waits for it.
     */
    private boolean finished;

    @Test
    public void transcodesAFileReportingProgressAndFinish() throws Exception {
        String out = new File(tmp.getRoot(), "out.mp4").getAbsolutePath();
        XTransCode transCode = new XTransCode(new XEffects(), new XTransCode.TransCodeInfoListener() {
            @Override
            public void OnSchedule(double percent) {
                progress.add(percent);
            }

            @Override
            public void OnFinish() {
                finished = true;
            }
        });
        assertEquals(0, transCode.open(media("rotated.mp4"), out));
        assertEquals(1.0, transCode.getTotalTime(), 0.05);
        assertEquals(96, transCode.getVideoWith());
        assertEquals(64, transCode.getVideoHeight());
        assertEquals(90, transCode.getAngle());
        assertEquals(1, transCode.getChannels());
        assertEquals(22050, transCode.getSampleRate());

        // Stop before start is refused, as is a second start while the job runs.
        assertEquals(-1, transCode.stop());
        assertEquals(0, transCode.start());
        assertEquals(-1, transCode.start());
        // Waits up to 100 times 20 ms, idling the main looper so queued callbacks run.
        for (int i = 0; i < 100 && !finished; i++) {
            Thread.sleep(20);
            TestDevice.idle();
        }
        assertTrue(finished);
        // The last report is exactly 100 and each report is strictly above the one before, so a
        // repeated value would fail.
        assertEquals(100.0, progress.get(progress.size() - 1), 0);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // With no effects applied, the output must match the input byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(media("rotated.mp4")).toPath()),
                Files.readAllBytes(new File(out).toPath()));
        // Once finished there is nothing left to stop.
        assertEquals(-1, transCode.stop());
        transCode.release();

        XTransCode stopped = new XTransCode(new XEffects(), null);
        assertEquals(0, stopped.open(media("landscape.mp4"), out));
        assertEquals(0, stopped.start());
        // Stopping straight after a successful start returns 0, even without a listener.
        assertEquals(0, stopped.stop());
        stopped.release();

        // Open returns -1 for a missing input, a null effects object, or an output in a folder
        // that does not exist.
        assertEquals(-1, new XTransCode(new XEffects(), null).open(media("missing.mp4"), out));
        assertEquals(-1, new XTransCode(null, null).open(media("landscape.mp4"), out));
        assertEquals(-1, new XTransCode(new XEffects(), null).open(media("landscape.mp4"),
                tmp.getRoot() + "/missing/out.mp4"));
    }
}
