/*
 * Records from a simulated microphone through the audio recorder. It checks the recorder's numeric
 * status through start, pause, resume, stop and release, the bytes read back, and the listener
 * events posted to the main looper. The shadow microphone source is static, so it is cleared after
 * each test.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lanranex.RecorderEvents;
import com.lanranex.TestDevice;

import effect.XEffectMediaRecorderAudio;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class XAudioRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearMicrophone() {
        // Resets the static source so later tests do not read this counting microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAudioFromTheMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    // Each request is filled with 0, 1, 2 and so on, counted from the start of
                    // that request, and is always served in full.
                    audioData[offsetInBytes + i] = (byte) i;
                }
                return sizeInBytes;
            }
        });
        AudioEvents listener = new AudioEvents();
        XAudioRecorder recorder = new XAudioRecorder(listener);

        assertEquals(0, recorder.start("voice", tmp.getRoot().getAbsolutePath()));
        // Status 3 means recording; below, 5 is paused, 4 is stopped and 0 follows release.
        assertEquals(3, recorder.getStatus());
        byte[] buffer = new byte[64];
        // A request of 32 yields 64 bytes, filling the whole buffer with the counting pattern.
        assertEquals(64, recorder.read(buffer, 32));
        byte[] expected = new byte[64];
        Arrays.setAll(new int[64], i -> expected[i] = (byte) i);
        assertArrayEquals(expected, buffer);

        recorder.pause();
        assertEquals(5, recorder.getStatus());
        recorder.resume();
        assertEquals(3, recorder.getStatus());
        recorder.stop();
        assertEquals(4, recorder.getStatus());
        // Events reach the listener only after the main looper runs. The output lands in a
        // subfolder named after the file, voice/voice.mp4.
        TestDevice.idle();
        String path = new File(tmp.getRoot(), "voice/voice.mp4").getAbsolutePath();
        assertEquals(List.of("start " + path, "pause", "resume", "stop " + path), listener.events);
        recorder.release();
        assertEquals(0, recorder.getStatus());

        // The engine's audio recorder throws when started without any setup.
        assertThrows(RuntimeException.class, () -> new XEffectMediaRecorderAudio().start());
    }

    /**
     * Adds no methods, so the recorder's callbacks are handled by RecorderEvents, whose events
     * list the test reads.
     */
    private static class AudioEvents extends RecorderEvents implements XAudioRecorder.XAudioReaderInfoListener<Object> {
    }
}
