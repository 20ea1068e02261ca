/*
 * Passes 16-bit PCM through in its input format. When shouldResample is set, it also downmixes
 * each buffer to mono, resamples it to 16 kHz by linear interpolation and hands 1600-sample chunks
 * to outputCallback. In that mode the played audio is held back by delaySeconds in pendingSamples,
 * then mixed with history samples while the original is ducked. onFlush, onReset and
 * onQueueEndOfStream clear or drain that queued state.
 */
package app.tordavio.ui;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class ResamplingAudioProcessor extends BaseAudioProcessor {

    /**
     * Seconds of played audio held back while resampling; volatile so it can be changed from
     * another thread.
     */
    public volatile float delaySeconds = 3.0f;
    public int pendingLength;
    public int historyLength;
    public float lastFrame;
    public int chunkLength;
    /**
     * Fractional frame position of the next 16 kHz sample, relative to the next buffer; it stays
     * at or above -1, where lastFrame stands in for the missing frame.
     */
    public double inputPosition;
    /**
     * Set above 2 s of history and cleared below 0.6 s, so trimming has hysteresis.
     */
    public boolean trimSilence;
    public int sampleRate = 48000;
    public int channels = 2;
    public short[] pendingSamples = new short[0];
    /**
     * 1600 samples is 100 ms at 16 kHz; the array is reused, so each callback gets a copy.
     */
    public final short[] chunkBuffer = new short[1600];
    /**
     * Mono samples read at 24 kHz; 48000 is two seconds.
     */
    public short[] history = new short[48000];
    public final Object lock = new Object();
    /**
     * When null, full chunks are discarded and chunkLength still resets.
     */
    public volatile Function1 outputCallback;
    public volatile boolean shouldResample;

    /**
     * Multiplier on the original audio, eased toward 0.22 while history has samples and back
     * toward 1.0 otherwise.
     */
    public float gain = 1.0f;
    public double readPosition;

    /**
     * Mean of the channels in one frame, or lastFrame for index -1; a stereo frame (1000, 3000)
     * gives 2000.0.
     */
    public static final float averageFrame(ResamplingAudioProcessor processor, short[] samples, int index) {
        if (index < 0) {
            return processor.lastFrame;
        }
        int average = 0;
        for (int i = 0; i < processor.channels; ++i) {
            average += samples[index * processor.channels + i];
        }
        return ((float) average) / ((float) processor.channels);
    }

    @Override
    public final void queueInput(ByteBuffer byteBuffer) {
        // An odd trailing byte is dropped when position jumps to limit.
        int length = byteBuffer.remaining() / 2;
        if (length == 0) {
            return;
        }
        short[] input = new short[length];
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input);
        ((Buffer) byteBuffer).position(byteBuffer.limit());
        // Pass-through happens only with nothing queued. After resampling stops, leftover pending
        // samples keep new input behind them, preserving order, and the zero reserve then drains
        // them.
        if (!this.shouldResample && this.pendingLength == 0) {
            this.outputSamples(input, length);
            return;
        }
        if (this.shouldResample) {
            // Downmix and resample to 16 kHz, handing full chunks to the callback
            int framesAvailable = length / this.channels;
            // Input frames per output sample: 3.0 at 48 kHz, so a 4800-frame buffer yields samples
            // at 0, 3, ..., 4797, exactly 1600, leaving inputPosition at 0.
            double inputRate = this.sampleRate / 16000.0;
            double pos = this.inputPosition;
            while (pos < framesAvailable - 1) {
                int base = (int) Math.floor(pos);
                float fraction = (float) (pos - (double) base);
                float out = ResamplingAudioProcessor.averageFrame(this, input, base) * (1.0f - fraction) + ResamplingAudioProcessor.averageFrame(this, input, base + 1) * fraction;
                short[] chunkArray = this.chunkBuffer;
                int index = this.chunkLength;
                this.chunkLength = index + 1;
                chunkArray[index] = (short) RangesKt.coerceIn((int) out, Short.MIN_VALUE, Short.MAX_VALUE);
                if (this.chunkLength == this.chunkBuffer.length) {
                    Function1 callback = this.outputCallback;
                    if (callback != null) {
                        short[] chunkCopy = Arrays.copyOf(this.chunkBuffer, this.chunkBuffer.length);
                        callback.invoke(chunkCopy);
                    }
                    this.chunkLength = 0;
                }
                pos += inputRate;
            }
            // At 44.1 kHz the step is 2.75625, so a fractional overshoot is carried into the next
            // buffer.
            this.inputPosition = pos - framesAvailable;
            this.lastFrame = ResamplingAudioProcessor.averageFrame(this, input, framesAvailable - 1);
        }
        int available = this.pendingLength + length;
        if (available > this.pendingSamples.length) {
            // Grows to the largest of double the old size, the needed size, or one second of
            // interleaved samples; at 48 kHz stereo the first growth is to 96000.
            short[] pendingCopy = Arrays.copyOf(this.pendingSamples, Math.max(this.pendingSamples.length * 2, Math.max(available, this.sampleRate * this.channels)));
            this.pendingSamples = pendingCopy;
        }
        System.arraycopy(input, 0, this.pendingSamples, this.pendingLength, length);
        this.pendingLength += length;
        // While resampling, the most recent delaySeconds of audio are held back
        int reserve = this.shouldResample ? ((int) (this.delaySeconds * this.sampleRate)) * this.channels : 0;
        // A 3 s delay at 48 kHz stereo reserves 288000 shorts, so nothing is emitted until more
        // than that is queued.
        int ready = this.pendingLength - reserve;
        if (ready <= 0) {
            return;
        }
        short[] outputSamples = new short[ready];
        System.arraycopy(this.pendingSamples, 0, outputSamples, 0, ready);
        System.arraycopy(this.pendingSamples, ready, this.pendingSamples, 0, this.pendingLength - ready);
        this.pendingLength -= ready;
        if (this.shouldResample) {
            this.applyGainControl(outputSamples, ready);
        }
        this.outputSamples(outputSamples, ready);
    }

    @Override
    public final AudioFormat onConfigure(AudioFormat inputFormat) throws UnhandledAudioFormatException {
        // Only 16-bit PCM is accepted; any other encoding throws.
        if (inputFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputFormat);
        }
        // Output format equals input; the 16 kHz stream reaches only outputCallback.
        this.sampleRate = inputFormat.sampleRate;
        this.channels = inputFormat.channelCount;
        return inputFormat;
    }

    @Override
    protected final void onFlush() {
        // Keeps history, gain and readPosition; only queued and chunk state are cleared.
        this.pendingLength = 0;
        this.chunkLength = 0;
        this.inputPosition = 0.0;
    }

    @Override
    protected final void onQueueEndOfStream() {
        // Releases everything held back, delay reserve included, so the stream ends complete.
        if (this.pendingLength > 0) {
            short[] trimmed = Arrays.copyOf(this.pendingSamples, this.pendingLength);
            if (this.shouldResample) {
                this.applyGainControl(trimmed, this.pendingLength);
            }
            this.outputSamples(trimmed, this.pendingLength);
            this.pendingLength = 0;
        }
    }

    @Override
    protected final void onReset() {
        this.onFlush();
        synchronized (this.lock) {
            this.historyLength = 0;
        }
    }

    public final void applyGainControl(short[] samples, int length) {
        // History samples per output frame: 0.5 at 48 kHz, so 960 frames consume 480.
        int frames = length / this.channels;
        double step = 24000.0 / this.sampleRate;
        synchronized (this.lock) {
            double historyDuration = this.historyLength / 24000.0;
            if (historyDuration > 2.0) {
                this.trimSilence = true;
            } else if (historyDuration < 0.6) {
                this.trimSilence = false;
            }
            if (this.trimSilence) {
                // Drop quiet 480-sample blocks near the start of the history to catch up
                int remaining = 12000;
                int offset = 0;
                do {
                    if (remaining <= 0) {
                        break;
                    }
                    int end = offset + 480;
                    if (end > this.historyLength - 2400) {
                        break;
                    }
                    long sum = 0;
                    for (int i = offset; i < end; i++) {
                        sum += Math.abs(this.history[i]);
                    }
                    // Quiet means a mean absolute amplitude under 120; after a removal the same
                    // offset is tested again on the shifted data.
                    if (sum / 480 < 120) {
                        System.arraycopy(this.history, end, this.history, offset, this.historyLength - offset - 480);
                        this.historyLength -= 480;
                        remaining -= 480;
                    } else {
                        offset = end;
                    }
                } while (offset <= 4800);
            }
            double cursor = this.readPosition;
            for (int frame = 0; frame < frames; ++frame) {
                int index = (int) cursor;
                short current = (index < this.historyLength) ? this.history[index] : 0;
                float target = (index < this.historyLength) ? 0.22f : 1.0f;
                // With a coefficient of 0.0015 per frame, the gain covers about 63% of the gap in
                // roughly 667 frames, 14 ms at 48 kHz.
                this.gain += (target - this.gain) * 0.0015f;
                for (int channel = 0; channel < this.channels; ++channel) {
                    int position = frame * this.channels + channel;
                    // The same mono history sample is added to every channel before clamping.
                    int v = (int) ((float) samples[position] * this.gain + current);
                    samples[position] = (short) RangesKt.coerceIn(v, -32767, 32767);
                }
                cursor += step;
            }
            int consumed = (int) cursor;
            int drop = Math.min(consumed, this.historyLength);
            if (drop > 0) {
                System.arraycopy(this.history, drop, this.history, 0, this.historyLength - drop);
                this.historyLength -= drop;
            }
            // If history was used up, the fractional remainder is discarded and reading restarts
            // at 0.
            this.readPosition = (this.historyLength == 0 && cursor >= 1.0) ? 0.0 : cursor - (double) consumed;
        }
    }

    public final void outputSamples(short[] samples, int length) {
        // Size is in bytes, two per sample; position and limit expose exactly the written range.
        ByteBuffer outputBuffer = this.replaceOutputBuffer(length * 2);
        outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, length);
        ((Buffer) outputBuffer).position(0);
        ((Buffer) outputBuffer).limit(length * 2);
    }
}
