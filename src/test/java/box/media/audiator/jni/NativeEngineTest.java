/*
 * Runs the native boost engine through _INDEX_JNI on MP3 files built from one test tone, and
 * checks each output by decoding it. tone() makes inputs of a chosen length and rms() measures
 * loudness, so a boost factor shows up as the ratio of two RMS values. A run returns 0 on success
 * or a negative code on failure, and it reports progress in the static _PROGRESS.
 */
package box.media.audiator.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native engine, loaded as the app loads it (by _INDEX_APPLICATION).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the resource copies times back to back into a file named after the count. 300 copies
     * give an input long enough for a run to be interrupted midway.
     */
    static File tone(File folder, int copies) throws Exception {
        byte[] one = Files.readAllBytes(new File("src/test/resources/tone.mp3").toPath());
        File f = new File(folder, "tone" + copies + ".mp3");
        try (OutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < copies; i++) {
                out.write(one);
            }
        }
        return f;
    }

    /**
     * Root mean square over every decoded sample of all frames. Samples 3 and -4 give sqrt((9 +
     * 16) / 2) ≈ 3.54. Scaling every sample by k scales this value by k.
     */
    static double rms(File f) throws Exception {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            Bitstream bs = new Bitstream(in);
            Decoder dec = new Decoder();
            double sum = 0;
            long n = 0;
            // readFrame gives null at the end of the stream, and closeFrame must follow each frame
            // before the next read.
            for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
                SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bs);
                short[] s = sb.getBuffer();
                for (int i = 0; i < sb.getBufferLength(); i++) {
                    sum += (double) s[i] * s[i];
                    n++;
                }
            }
            return Math.sqrt(sum / n);
        }
    }

    @Test
    public void boostMakesTheFileLouderByTheFactorAndLogsTheRun() throws Exception {
        File in = tone(dir.getRoot(), 1);
        File out = new File(dir.getRoot(), "out.mp3");
        File log = new File(dir.getRoot(), "log.txt");
        // _PROGRESS is static and keeps an earlier run's value, so it is reset here for the check
        // of 100 to be about this run.
        _INDEX_JNI._PROGRESS = 0;

        // Arguments: input, output, boost 4, 44100 Hz, 1 channel, 320000 bps, quality 2, 0 dB, log
        // file.
        int res = _INDEX_JNI.naBoost(in.getPath(), out.getPath(), 4.0, 44100, 1, 320000, 2, 0.0, log.getPath());

        assertEquals(0, res);
        assertEquals(100, _INDEX_JNI._PROGRESS);
        double ratio = rms(out) / rms(in);
        assertTrue("ratio " + ratio, ratio > 3.8 && ratio < 4.2);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("result=0"));
        ID3v2 tag = new Mp3File(out.getPath()).getId3v2Tag();
        assertEquals("Tonalité", tag.getTitle());
        assertEquals("Test Artist", tag.getArtist());
        assertEquals("Test Album", tag.getAlbum());

        // The gain in decibels multiplies on top of the boost: +6 dB is about twice as loud.
        File louder = new File(dir.getRoot(), "louder.mp3");
        // +6 dB is 10^(6/20) ≈ 1.995 in amplitude. Comparing with the 0 dB output of the same
        // boost leaves only the dB part. A null log path still succeeds.
        assertEquals(0, _INDEX_JNI.naBoost(in.getPath(), louder.getPath(), 4.0, 44100, 1, 320000, 2, 6.0, null));
        double gain = rms(louder) / rms(out);
        assertTrue("gain " + gain, gain > 1.9 && gain < 2.1);
    }

    @Test
    public void unreadableInputOrRefusedSettingsGiveANegativeCodeAndNoOutput() throws Exception {
        File text = dir.newFile("notes.mp3");
        Files.write(text.toPath(), "not audio".getBytes());
        File out = new File(dir.getRoot(), "out.mp3");

        // Three refusals: bytes that are not audio, a path that does not exist, and a sample rate
        // of 12345.
        assertTrue(_INDEX_JNI.naBoost(text.getPath(), out.getPath(), 4.0, 44100, 2, 128000, 2, 0.0, null) < 0);
        assertTrue(_INDEX_JNI.naBoost(new File(dir.getRoot(), "missing.mp3").getPath(), out.getPath(), 4.0, 44100, 2, 128000, 2, 0.0, null) < 0);
        assertTrue(_INDEX_JNI.naBoost(tone(dir.getRoot(), 1).getPath(), out.getPath(), 4.0, 12345, 2, 128000, 2, 0.0, null) < 0);
        assertFalse(out.exists());
    }

    @Test
    public void interruptFromAnotherThreadStopsTheRunAndTheNextRunStartsAfresh() throws Exception {
        File in = tone(dir.getRoot(), 300);
        File out = new File(dir.getRoot(), "out.mp3");
        _INDEX_JNI._PROGRESS = 0;
        Thread pause = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            // Busy-waits until the run has begun or 10 s have passed, then interrupts in either
            // case.
            while (_INDEX_JNI._PROGRESS == 0 && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            _INDEX_JNI.naBoostInterrupt(1);
        });
        pause.start();

        int res = _INDEX_JNI.naBoost(in.getPath(), out.getPath(), 4.0, 44100, 2, 128000, 2, 0.0, null);
        pause.join();

        assertTrue(res < 0);
        assertFalse(out.exists());
        // A fresh short run that succeeds shows that the interrupt did not carry over.
        assertEquals(0, _INDEX_JNI.naBoost(tone(dir.getRoot(), 1).getPath(), out.getPath(), 4.0, 44100, 2, 128000, 2, 0.0, null));
        assertTrue(out.length() > 0);
    }
}
