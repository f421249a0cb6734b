/*
 * Handles 16 kHz mono 16-bit audio in 320-sample frames: it splits live input into speech segments
 * and converts between sample arrays and WAV bytes. Gate takes chunks of any size through push and
 * rebuilds them into frames. It tracks adaptive noise floors and hands each finished segment, with
 * its start time, to a Segment. finish must be called to flush a segment that is still open.
 * RoomProfile learns per-frame statistics from a calibration recording and then accepts up to two
 * later recordings with the same steady background. wav and pcmWav write and read the
 * 44-byte-header form, and pcmWav resamples any rate to RATE.
 */
package care;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class Audio {
    /**
     * FRAME is 20 ms at RATE, so the three read sizes are 160, 240 and 400 ms.
     */
    public static final int RATE = 16000, FRAME = 320,
            REQUEST_READ = 8 * FRAME,
            ACTIVE_READ = 12 * FRAME,
            QUIET_READ = 20 * FRAME;

    private Audio() {}

    public static final class RoomProfile {
        private final double[] low = new double[3], high = new double[3];
        /**
         * Number of further recordings matches may still accept; 0 makes matches fail until learn
         * succeeds.
         */
        private int remaining;

        /**
         * Covers samples 16..318 of the frame in steps of 2, which is 152 samples, so out[0] is
         * their RMS. out[1] and out[2] compare first-difference and lag-16 difference energy
         * against signal energy. max(1, energy) keeps silent frames from dividing by zero.
         */
        private static void fingerprint(short[] pcm, int offset, double[] out) {
            double energy = 0, difference = 0, repeated = 0;
            for (int i = 16; i < FRAME; i += 2) {
                int j = offset + i, d = pcm[j] - pcm[j - 1], r = pcm[j] - pcm[j - 16];
                energy += pcm[j] * (double) pcm[j];
                difference += d * (double) d;
                repeated += r * (double) r;
            }
            out[0] = Math.sqrt(energy / 152);
            out[1] = Math.sqrt(difference / Math.max(1, energy));
            out[2] = Math.sqrt(repeated / Math.max(1, energy));
        }

        public void learn(short[] pcm, boolean calibrated) {
            remaining = 0;
            // Needs at least 3 s. It skips 15 frames (300 ms) at each end, so 3 s gives 150 - 30 =
            // 120 frames.
            if (!calibrated || pcm.length < RATE * 3) return;
            int frames = pcm.length / FRAME - 30;
            double[][] values = new double[3][frames];
            double[] scratch = new double[3];
            for (int i = 0; i < frames; i++) {
                fingerprint(pcm, (i + 15) * FRAME, scratch);
                for (int d = 0; d < 3; d++) values[d][i] = scratch[d];
            }
            for (int d = 0; d < 3; d++) {
                Arrays.sort(values[d]);
                // These are the 5th and 95th percentiles; with 120 frames they are indices 6 and
                // 114.
                double fifth = values[d][frames / 20], ninetyFifth = values[d][frames * 19 / 20];
                // A nearly silent recording, or one whose spread is wider than 2.6x, leaves
                // remaining at 0.
                if (fifth <= .01 || ninetyFifth > fifth * 2.6) return;
                // The accepted range is widened 23% below the 5th percentile and 25% above the
                // 95th.
                low[d] = fifth * .77;
                high[d] = ninetyFifth * 1.25;
            }
            remaining = 2;
        }

        public boolean matches(short[] pcm) {
            // Every full frame is checked, including the edges that learn skipped.
            if (remaining == 0 || pcm.length < RATE * 3) return false;
            double[] scratch = new double[3];
            int outliers = 0, last = 0;
            for (int offset = 0; offset + FRAME <= pcm.length; offset += FRAME) {
                fingerprint(pcm, offset, scratch);
                boolean outside = false;
                for (int d = 0; d < 3; d++)
                    outside |= scratch[d] < low[d] || scratch[d] > high[d];
                // Two out-of-range frames in a row fail at once. Isolated ones are counted, and
                // the sixth fails. Either failure also disables the profile.
                if (outside && (last != 0 || ++outliers > 5)) {
                    remaining = 0;
                    return false;
                }
                last = outside ? 1 : 0;
            }
            // Each successful match uses up one of the two allowed.
            remaining--;
            return true;
        }
    }

    public interface Sink {
        void accept(short[] pcm, int samples);

        default int preferredSamples() {
            // 2560 samples, 160 ms.
            return REQUEST_READ;
        }
    }

    public interface Segment {
        void ready(short[] pcm, long capturedAtEpochMillis);
    }

    public static final class Gate {
        /**
         * 15 frames of pre-roll (300 ms). A segment closes after 36 quiet frames (720 ms) or 450
         * frames (9 s).
         */
        private static final int PRE = 15, TAIL = 36, MAX = 450;
        private final Segment segments;
        /**
         * Ring buffer of recent idle frames; preHead is the next slot to write.
         */
        private final short[][] previous = new short[PRE][FRAME];
        // room for the pre-roll plus the longest segment
        private final short[] active = new short[(PRE + MAX + 1) * FRAME], frame = new short[FRAME];
        /**
         * floor drives the loud threshold; softFloor is -1 until the first frame seeds it.
         */
        private double floor = 70, softFloor = -1;
        private int preHead, preSize, voiced, quiet, activeFrames, used, inFrame,
                idleFrames, softRun;
        private long started;
        /**
         * Volatile, so other threads can read the latest frame level without taking the lock.
         */
        public volatile double rms;

        public Gate(Segment segments) {
            this.segments = segments;
        }

        /**
         * Leftover samples stay in frame across calls. Each frame is timed as now minus the
         * samples after it in this chunk; with 3840 samples, the first frame ends 3520 samples
         * (220 ms) before now.
         */
        @SuppressWarnings("ManualArrayCopy")
        public synchronized void push(short[] pcm, int samples) {
            long now = System.currentTimeMillis();
            for (int offset = 0; offset < samples;) {
                // The direct path is used only when no partial frame is pending; otherwise samples
                // would be out of order.
                if (inFrame == 0 && samples - offset >= FRAME) {
                    long capturedAt = now - (samples - offset - FRAME) * 1000L / RATE;
                    onFrame(pcm, offset, capturedAt);
                    offset += FRAME;
                    continue;
                }
                int take = Math.min(FRAME - inFrame, samples - offset);
                for (int i = 0; i < take; i++) 
                    frame[inFrame + i] = pcm[offset + i];
                inFrame += take;
                offset += take;
                if (inFrame == FRAME) {
                    long capturedAt = now - (samples - offset) * 1000L / RATE;
                    onFrame(frame, 0, capturedAt);
                    inFrame = 0;
                }
            }
        }

        public synchronized int preferredSamples() {
            // Reads become larger only after 30 idle frames (600 ms) with no segment open.
            return used == 0 && idleFrames >= 30 ? QUIET_READ : ACTIVE_READ;
        }

        @SuppressWarnings("ManualArrayCopy")
        private void onFrame(short[] pcm, int offset, long capturedAt) {
            long sum = 0;
            for (int i = offset; i < offset + FRAME; i++) sum += pcm[i] * (long) pcm[i];
            rms = sum == 0 ? 0 : Math.sqrt(sum / (double) FRAME);
            if (softFloor < 0) softFloor = Math.max(8, rms);
            // The soft test applies only when softFloor is below 105. The frame must exceed 1.85x
            // softFloor to open a segment and 1.55x to continue one; softFloor 40 gives 74 to
            // open.
            boolean softVoiced = softFloor < 105
                    && rms > Math.max(32, softFloor * (used == 0 ? 1.85 : 1.55));
            softRun = softVoiced ? Math.min(3, softRun + 1) : 0;
            // Moves 15% toward quieter frames but only 1.6% toward louder ones, so speech barely
            // lifts it.
            softFloor += (Math.max(8, rms) - softFloor) * (rms < softFloor ? .15 : .016);
            // Loud means above 2.5x floor, clamped to 115..1200 (the initial floor of 70 gives
            // 175). Two soft-voiced frames in a row also count.
            boolean hasVoice = rms > Math.max(115, Math.min(1200, floor * 2.5)) || softRun >= 2;

            if (used == 0 && !hasVoice) {
                idleFrames = Math.min(30, idleFrames + 1);
                // floor adapts only while no segment is open.
                floor = floor * .98 + Math.max(8, rms) * .02;
                System.arraycopy(pcm, offset, previous[preHead], 0, FRAME);
                preHead = (preHead + 1) % PRE;
                preSize = Math.min(PRE, preSize + 1);
                return;
            } else
                idleFrames = 0;

            if (used == 0) {
                // Pre-roll is replayed oldest first, starting preSize slots behind preHead.
                for (int i = 0; i < preSize; i++) {
                    short[] old = previous[(preHead - preSize + i + PRE) % PRE];
                    append(old, 0);
                }
                // capturedAt marks the end of the current frame, so going back preSize + 1 frames
                // reaches the start of the first pre-roll frame; 15 pre-roll frames gives 320 ms.
                started = capturedAt - (preSize + 1) * (FRAME * 1000L / RATE);
                // Cleared so the same pre-roll is never replayed into the next segment.
                preSize = 0;
            }
            append(pcm, offset);
            activeFrames++;
            if (hasVoice) {
                voiced++;
                quiet = 0;
            } else quiet++;
            // activeFrames excludes pre-roll, so at most PRE + MAX frames are buffered, which fits
            // active.
            if (quiet >= TAIL || activeFrames >= MAX) emit();
        }

        @SuppressWarnings("ManualArrayCopy")
        private void append(short[] pcm, int offset) {
            for (int i = 0; i < FRAME; i++) active[used + i] = pcm[offset + i];
            used += FRAME;
        }

        private void emit() {
            // Segments with fewer than five voiced frames are discarded but still reset. The copy
            // gives the segment listener its own array.
            if (voiced >= 5) segments.ready(Arrays.copyOf(active, used), started);
            quiet = voiced = activeFrames = used = 0;
        }

        public synchronized void finish() {
            // The partial frame and the pre-roll are dropped; floors and idleFrames carry over.
            if (used > 0) emit();
            preSize = inFrame = 0;
            rms = 0;
        }
    }

    public static byte[] wav(short[] pcm) {
        int dataLen = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // Mono 16-bit header at RATE: byte rate RATE*2 and block align 2, followed by
        // little-endian samples.
        b.put(Json.bytes("RIFF")).putInt(36 + dataLen).put(Json.bytes("WAVEfmt "))
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put(Json.bytes("data")).putInt(dataLen);
        for (short value : pcm) b.putShort(value);
        return b.array();
    }

    public static short[] pcmWav(byte[] file) throws java.io.IOException {
        if (file.length < 44) throw new java.io.IOException("WAV 文件过短");
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
            throw new java.io.IOException("需要 PCM WAV");
        // Chunks are walked after the 12-byte header; the fmt values must be seen before the data
        // chunk is reached.
        int position = 12, channels = 0, bits = 0, rate = 0;
        while (true) {
            if (position + 8 > file.length)
                throw new java.io.IOException("WAV 缺少音频数据");
            int id = b.getInt(position), size = b.getInt(position + 4);
            // A size running past the file ends the walk with the truncation error.
            if (size < 0 || size > file.length - position - 8) break;
            if (id == 0x20746d66 && size >= 16) {
                if (b.getShort(position + 8) != 1)
                    throw new java.io.IOException("需要整数 PCM");
                channels = b.getShort(position + 10);
                rate = b.getInt(position + 12);
                bits = b.getShort(position + 22);
            }
            if (id == 0x61746164) {
                if (rate <= 0 || channels < 1 || bits != 16)
                    throw new java.io.IOException("仅支持 16 位 PCM WAV");
                // Only the first channel of each frame is read.
                int frames = size / (2 * channels);
                if (frames == 0 || frames / (double) rate > 30)
                    throw new java.io.IOException("请选择 30 秒以内的片段");
                // Linear interpolation to RATE. For example, 44100 frames at 44100 Hz give 16000
                // samples, and output i reads source position i*2.75625.
                int out = (int) Math.round(frames * (double) RATE / rate);
                short[] result = new short[out];
                for (int i = 0; i < out; i++) {
                    double src = i * (double) rate / RATE;
                    int a = Math.min((int) src, frames - 1), c = Math.min(a + 1, frames - 1);
                    double weight = src - a;
                    int pa = position + 8 + (a * channels * 2), pc = position + 8 + (c * channels * 2);
                    result[i] = (short) Math.round((1 - weight) * b.getShort(pa) + weight * b.getShort(pc));
                }
                return result;
            }
            // Odd-sized chunks are followed by one pad byte.
            position += 8 + size + (size & 1);
        }
        throw new java.io.IOException("WAV 数据截断");
    }
}
