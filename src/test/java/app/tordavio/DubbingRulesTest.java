/*
 * Tests the rules that live dubbing rests on by driving ResamplingAudioProcessor through its
 * Media3 AudioProcessor calls and public fields, and tests how session errors are classified.
 * processor() configures the processor for 16-bit PCM, flushes so the format takes effect, and
 * then forces resampling on with a given hold-back delay. queue() feeds one buffer and returns
 * whatever getOutput hands back in that same call, so each test can see what is held and what
 * passes. Resampled 16 kHz mono chunks go to outputCallback rather than to the output buffer.
 * History trimming is tested by filling history and historyLength directly.
 */
package app.tordavio;

import static org.junit.Assert.*;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import app.tordavio.ui.GeminiLiveSession;
import app.tordavio.ui.ResamplingAudioProcessor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules live dubbing rests on: the audio processor's downmix, chunks, hold-back and history trimming; error classes. */
@RunWith(RobolectricTestRunner.class)
public class DubbingRulesTest {
    /**
     * Media3 puts a configured format into use only on flush(), so flush must come after configure
     * and before any input.
     */
    static ResamplingAudioProcessor processor(int rate, int channels, float delay) throws Exception {
        ResamplingAudioProcessor audio = new ResamplingAudioProcessor();
        audio.configure(new AudioFormat(rate, channels, C.ENCODING_PCM_16BIT));
        audio.flush();
        audio.shouldResample = true;
        audio.delaySeconds = delay;
        return audio;
    }

    static short[] queue(ResamplingAudioProcessor audio, short[] samples) {
        // Samples are written and read as little-endian 16-bit values, two bytes each.
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        audio.queueInput(buffer);
        ByteBuffer output = audio.getOutput().order(ByteOrder.LITTLE_ENDIAN);
        // Only the bytes getOutput returned in this call, which can be none while input is held
        // back.
        short[] out = new short[output.remaining() / 2];
        output.asShortBuffer().get(out);
        return out;
    }

    @Test
    public void downmixesAndResamplesTo16kHzChunksAcrossBuffers() throws Exception {
        // 44.1 kHz stereo with no delay, so any chunks come only from the resampler.
        ResamplingAudioProcessor audio = processor(44100, 2, 0f);
        List<short[]> chunks = new ArrayList<>();
        audio.outputCallback = chunk -> chunks.add((short[]) chunk);
        // A ramp: left = frame, right = frame + 2000, so the mono mix is frame + 1000; 0.1 s in three uneven buffers.
        int frame = 0;
        // 1000 + 1000 + 2410 = 4410 frames, which is 0.1 s at 44.1 kHz and exactly 1600 samples at
        // 16 kHz, so a single chunk appears only once all three buffers are in.
        for (int size : new int[] {1000, 1000, 2410}) {
            short[] buffer = new short[size * 2];
            for (int i = 0; i < size; i++, frame++) { buffer[2 * i] = (short) frame; buffer[2 * i + 1] = (short) (frame + 2000); }
            queue(audio, buffer);
        }
        assertEquals(1, chunks.size());
        assertEquals(1600, chunks.get(0).length);
        // Output sample k maps to source frame k*44100/16000; for example k = 100 gives frame 275,
        // so the value is 1275, allowing 1 for rounding.
        for (int k = 0; k < 1600; k++) assertEquals(k * 44100 / 16000 + 1000, chunks.get(0)[k], 1);
    }

    @Test
    public void holdsBackTheDelayWhileDubbingAndFlushesInOrderAfter() throws Exception {
        // 48 kHz stereo with a 0.5 s hold-back, which is 24000 frames or 48000 samples.
        ResamplingAudioProcessor audio = processor(48000, 2, 0.5f);
        // 67200 samples is 33600 frames, 0.7 s in all.
        short[] input = new short[67200];
        for (int i = 0; i < input.length; i++) input[i] = (short) (i % 20000);
        assertEquals(0, queue(audio, java.util.Arrays.copyOfRange(input, 0, 38400)).length); // 0.4 s < 0.5 s
        // The total now reaches 57600 samples (0.6 s), so the oldest 9600 samples, 0.1 s, pass
        // through unchanged.
        short[] out = queue(audio, java.util.Arrays.copyOfRange(input, 38400, 57600)); // 0.6 s: 0.1 s comes out
        assertArrayEquals(java.util.Arrays.copyOfRange(input, 0, 9600), out);
        audio.shouldResample = false; // turned off: what was held back flushes before the new input
        // The 48000 held samples come out first, followed by the 9600 new ones, which together are
        // input 9600 to 67200.
        assertArrayEquals(java.util.Arrays.copyOfRange(input, 9600, 67200), queue(audio, java.util.Arrays.copyOfRange(input, 57600, 67200)));
    }

    @Test
    public void trimsQuietHistoryOnlyAboveTwoSecondsAndAtMostHalfASecondAtATime() throws Exception {
        // The history runs at 24 kHz here: 60000 samples is 2.5 s and 24000 is 1.0 s, and the
        // first 14400 samples are silent.
        for (int length : new int[] {60000, 24000}) {
            ResamplingAudioProcessor audio = processor(48000, 1, 0f);
            // 30 silent 480-sample blocks, then loud returned speech.
            audio.history = new short[length];
            for (int i = 14400; i < length; i++) audio.history[i] = 1000;
            audio.historyLength = length;
            // 480 frames at 48 kHz is 10 ms, which consumes 240 history samples at 24 kHz.
            queue(audio, new short[480]); // 480 frames play 240 history samples
            // 2.5 s: 12000 quiet samples go (the rest of the silence waits for the next call); 1.0 s: none.
            assertEquals(length == 60000 ? 60000 - 12000 - 240 : 24000 - 240, audio.historyLength);
        }
    }

    @Test
    public void classifiesSessionErrors() {
        // A quota message outranks the code, since 403 with a quota text is "quota" while a bare
        // 403 is "invalid_key"; 1007 and 1008 count as a bad key only by their messages, and a
        // timeout or a failed upgrade falls to "connection".
        assertEquals("quota", GeminiLiveSession.classifyError("", 429));
        assertEquals("quota", GeminiLiveSession.classifyError("Quota exceeded for this key", 403));
        assertEquals("quota", GeminiLiveSession.classifyError("RESOURCE_EXHAUSTED", 1011));
        assertEquals("invalid_key", GeminiLiveSession.classifyError("", 400));
        assertEquals("invalid_key", GeminiLiveSession.classifyError("", 401));
        assertEquals("invalid_key", GeminiLiveSession.classifyError("", 403));
        assertEquals("invalid_key", GeminiLiveSession.classifyError("API key not valid. Please pass a valid API key.", 1007));
        assertEquals("invalid_key", GeminiLiveSession.classifyError("Permission denied", 1008));
        assertEquals("connection", GeminiLiveSession.classifyError("timeout", 0));
        assertEquals("connection", GeminiLiveSession.classifyError("Expected HTTP 101 response but was '500'", 500));
    }
}
