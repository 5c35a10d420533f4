/*
 * Drives the audio reader over a small PCM WAV file written on the fly. Start opens the file, and
 * read hands out the sample bytes in order until the data chunk is used up. Pause and resume gate
 * reading, and reaching the end is reported once to the finish listener through the main looper.
 * Return codes are 0 for success and -1 when a call does not fit the reader's state or the file
 * cannot be opened.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanranex.TestDevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XAudioReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts calls of the finish callback given to the first reader.
     */
    private int finishes;

    @Test
    public void readsTheSampleDataOfAFile() throws Exception {
        byte[] samples = new byte[100];
        // Fills samples with 0 to 99; the int array is a throwaway that only drives setAll.
        Arrays.setAll(new int[100], i -> samples[i] = (byte) i);
        XAudioReader reader = new XAudioReader(mediaReader -> finishes++);
        assertEquals(0, reader.start(wav(samples)));

        byte[] buffer = new byte[60];
        assertEquals(60, reader.read(buffer, 60));
        assertArrayEquals(Arrays.copyOfRange(samples, 0, 60), buffer);
        // Resuming a reader that is not paused is refused, as is a second pause in a row.
        assertEquals(-1, reader.resume());
        assertEquals(0, reader.pause());
        assertEquals(-1, reader.pause());
        assertEquals(0, reader.resume());
        // Only 40 of the 100 samples remain, so this read is short.
        assertEquals(40, reader.read(buffer, 60));
        assertArrayEquals(Arrays.copyOfRange(samples, 60, 100), Arrays.copyOf(buffer, 40));
        assertEquals(-1, reader.read(buffer, 60));
        assertEquals(-1, reader.read(buffer, 60));
        // The finish callback travels through the main looper and is counted only after idling.
        // The two reads past the end still count once.
        TestDevice.idle();
        assertEquals(1, finishes);
        // Once the data has ended, stop returns -1, while release still succeeds.
        assertEquals(-1, reader.stop());
        assertEquals(0, reader.release());

        // A null listener is accepted; stopping early succeeds, and afterwards the reader refuses
        // to pause.
        XAudioReader again = new XAudioReader(null);
        assertEquals(0, again.start(wav(samples)));
        assertEquals(0, again.stop());
        assertEquals(-1, again.pause());
        assertEquals(-1, new XAudioReader(null).start(new File(tmp.getRoot(), "missing.wav").getPath()));
    }

    /** A PCM WAV file (mono, 8 kHz, 8 bit) holding the given samples. */
    private String wav(byte[] samples) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte header: RIFF size of 36 plus the data length, then a 16-byte fmt chunk.
        // That chunk holds format 1, one channel, 8000 Hz, byte rate 8000 * 1 * 1, block align 1
        // and 8 bits, followed by the data chunk length. For 100 samples the RIFF size is 136 and
        // the file is 144 bytes.
        header.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples.length);
        File file = tmp.newFile();
        Files.write(file.toPath(), header.array());
        // The samples are appended after the header instead of overwriting it.
        Files.write(file.toPath(), samples, java.nio.file.StandardOpenOption.APPEND);
        assertTrue(file.length() > 44);
        return file.getAbsolutePath();
    }
}
