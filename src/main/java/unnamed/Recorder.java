/*
 * Captures microphone audio as 16-bit PCM and sends it either straight to an AudioDecoder output
 * or through an AAC MediaCodec whose encoded buffers go to that output. start builds the format,
 * the output and the AudioRecord, then launches a reader thread that loops over reading, metering
 * and emitting. pause, resume and stop coordinate with that thread through this object's monitor
 * and the volatile recording and paused flags. stop must join the reader before it flushes the
 * encoder and finishes the output.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One recorder of the record channel. Its calls run in order on executor; the audio is read as
 * 16-bit PCM on its own thread. Its event channels on the messenger:
 * com.bellazo.shimanxiu.shimanxiu/record/events/state/ID gets each state change (0 paused,
 * 1 recording, 2 stopped), com.bellazo.shimanxiu.shimanxiu/record/events/record/ID the audio
 * bytes of a stream.
 */
public final class Recorder {
    // The level reported for silence, in dBFS
    public static final double FLOOR = -160.0;

    /**
     * A single worker, so start, stop and queries submitted through it never overlap and run in
     * arrival order.
     */
    public final RecorderExecutor executor = new RecorderExecutor();
    public volatile EventStream stateEvents;
    public volatile EventStream recordEvents;
    /**
     * Shared by both paths: the PCM path fills it before each write, the AAC path has
     * dequeueOutputBuffer fill it, and output.write reads it either way.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private AudioRecord audioRecord;
    // The AAC encoder, null for PCM
    private MediaCodec codec;
    private AudioDecoder output;
    private Thread reader;
    private String path;
    /**
     * sampleRate times the frame size; 44100 Hz stereo gives 44100 * 4 = 176400.
     */
    private int bytesPerSecond;
    // PCM bytes taken so far, which give the presentation times
    private long written;
    private volatile boolean recording;
    private volatile boolean paused;
    private volatile double current = FLOOR;
    private volatile double max = FLOOR;

    /**
     * Suffixing both channel names with id gives each recorder its own pair of event streams.
     */
    public Recorder(Context context, String id, MessageChannel messenger) {
        stateEvents = new EventStream(messenger, "com.bellazo.shimanxiu.shimanxiu/record/events/state/" + id);
        recordEvents = new EventStream(messenger, "com.bellazo.shimanxiu.shimanxiu/record/events/record/" + id);
    }

    // Answers the query's value on the executor, after the calls queued before it.
    public void query(MethodResult result, RecorderQuery query) {
        executor.execute(new ResultTask(query, result, this, 7));
    }

    // Ends a running recording, then records with config until stop.
    public void start(RecordConfig config) throws IOException, InterruptedException {
        // Stopping first joins any earlier reader and releases its AudioRecord, encoder and output
        // before the fields below are reused.
        stop();
        AacProfile profile = null;
        int kind = 0;
        // The three AAC names keep kind 0 and choose a profile; pcm16bits and wav leave the
        // profile null and set kind 1 or 2.
        switch (config.encoder) {
            case "aacLc":
                profile = AacProfile.AacLc;
                break;
            case "aacEld":
                profile = AacProfile.AacEld;
                break;
            case "aacHe":
                profile = AacProfile.AacHe;
                break;
            case "pcm16bits":
                kind = 1;
                break;
            case "wav":
                kind = 2;
                break;
            default:
                throw new IllegalArgumentException("Unknown encoder: " + config.encoder + ".");
        }
        AudioFormatHandler handler = new AudioFormatHandler(kind);
        AudioConfig conf = new AudioConfig(profile, config.sampleRate, config.numChannels, config.bitRate);
        if (!handler.isCompatible(conf)) {
            throw new IllegalArgumentException(config.encoder + " cannot record this configuration.");
        }
        MediaFormat format = handler.createMediaFormat(conf);
        // A null output means this kind has none for the given path; this failure comes before any
        // encoder or AudioRecord exists, so nothing needs releasing.
        AudioDecoder out = handler.createDecoder(format, config.path);
        if (out == null) {
            throw new IllegalArgumentException(config.encoder + " cannot be streamed.");
        }
        // Cleared so a PCM recording never sees an encoder left over from an earlier one, which
        // stop has already released.
        codec = null;
        // An AAC output is started later, from drain, with the encoder's own output format; PCM
        // outputs start now with the requested format.
        if (kind == 0) {
            codec = MediaCodec.createEncoderByType(handler.mimeType());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } else {
            out.start(format);
        }
        // Any channel count other than 1 uses the stereo mask, while the frame size follows
        // numChannels.
        int channelMask = config.numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int frame = config.numChannels * 2;
        int minimum = AudioRecord.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // Reads take whole frames; the system buffer holds two reads.
        int chunk = (minimum + frame - 1) / frame * frame;
        // For example, a minimum of 3530 with frame 4 rounds to (3530 + 3) / 4 * 4 = 3532, and the
        // buffer requested is twice that, 7064 bytes.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, chunk * 2);
        if (config.device != null) {
            audioRecord.setPreferredDevice(config.device);
        }
        // Every field the reader uses is set before recording becomes true and the thread starts,
        // so its first read sees this recording's output, timing and levels.
        audioRecord.startRecording();
        output = out;
        path = config.path;
        bytesPerSecond = config.sampleRate * frame;
        written = 0;
        current = FLOOR;
        max = FLOOR;
        paused = false;
        recording = true;
        reader = new Thread(() -> read(chunk), "recorder");
        reader.start();
        sendState(1);
    }

    // Ends the recording and finishes its output; gives the file's path (null for a stream, or
    // when nothing was recording).
    public String stop() throws IOException, InterruptedException {
        // A null reader means nothing is recording, so the result is null and no state 2 is sent.
        Thread thread = reader;
        if (thread == null) {
            return null;
        }
        // Setting the flag under the lock and notifying wakes a reader parked in the paused wait,
        // which then leaves its loop.
        synchronized (this) {
            recording = false;
            notifyAll();
        }
        // Once the join returns, the last chunk has reached the encoder or output before they are
        // flushed and closed.
        thread.join();
        reader = null;
        paused = false;
        audioRecord.release();
        if (codec != null) {
            // An empty chunk with end set queues a zero-length end-of-stream input and drains
            // every remaining encoded buffer.
            encode(new byte[0], 0, true);
            codec.stop();
            codec.release();
        }
        // For a WAV output, this is where the header gets its final sizes.
        output.stop();
        sendState(2);
        // This is the path given to the last start, which is null for a stream started through
        // startStream.
        return path;
    }

    // Stops and removes the file.
    public Object cancel() throws IOException, InterruptedException {
        String file = stop();
        if (file != null) {
            // A null path, from a stream or an idle recorder, deletes nothing; the result of the
            // delete is not checked.
            new File(file).delete();
        }
        return null;
    }

    // Holding the lock, the reader writes nothing once this returns.
    public synchronized void pause() {
        // Pausing twice, or with nothing recording, changes nothing and sends no state.
        if (!recording || paused) return;
        paused = true;
        // Because this method holds the lock, the reader cannot be inside its locked block, so the
        // next chunk it takes sees paused and is dropped.
        audioRecord.stop();
        sendState(0);
    }

    public synchronized void resume() {
        if (!recording || !paused) return;
        paused = false;
        audioRecord.startRecording();
        // Wakes the reader from its wait so it starts reading again.
        notifyAll();
        sendState(1);
    }

    // True while paused too.
    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return paused;
    }

    // The last read's level and the highest since start, in dBFS.
    public Map<String, Object> amplitude() {
        // A fresh map on each call holds the two levels as they were at this moment.
        Map<String, Object> levels = new HashMap<>();
        levels.put("current", current);
        levels.put("max", max);
        return levels;
    }

    // The loudest 16-bit sample's level in dBFS: 0 at full scale, FLOOR for silence.
    static double dbfs(byte[] data, int count) {
        int peak = 0;
        // Samples are little-endian byte pairs; a trailing odd byte is skipped.
        for (int i = 0; i + 1 < count; i += 2) {
            // Taking the absolute value after widening to int lets -32768 give 32768, which is 0
            // dBFS.
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
        }
        // A peak of 16384 gives 20 * log10(0.5), about -6.02.
        return peak == 0 ? FLOOR : 20 * Math.log10(peak / 32768.0);
    }

    // The reader thread's loop, until stop.
    private void read(int chunk) {
        byte[] buffer = new byte[chunk];
        try {
            while (recording) {
                // The blocking read runs outside the lock, so pause and stop can take the lock
                // meanwhile.
                int count = audioRecord.read(buffer, 0, chunk);
                synchronized (this) {
                    // What was read while paused is dropped.
                    if (paused) {
                        while (paused && recording) wait();
                        // After waking, the loop checks recording again, so a stop during a pause
                        // ends the thread without writing anything.
                        continue;
                    }
                    // A count of zero or less carries no audio and is skipped.
                    if (count > 0) {
                        current = dbfs(buffer, count);
                        max = Math.max(max, current);
                        if (codec == null) {
                            // A chunk's time comes from the bytes before it: after 17640 bytes at
                            // 176400 per second, the next chunk starts at 100000 µs.
                            info.set(0, count, written * 1000000L / bytesPerSecond, 0);
                            written += count;
                            emit(ByteBuffer.wrap(buffer, 0, count));
                        } else {
                            encode(buffer, count, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop and clears recording; stop still joins this thread and
            // releases everything later.
            Log.error("Recording failed: " + e);
            recording = false;
        }
    }

    // Feeds count bytes of PCM to the encoder and writes what it gives; end also ends the
    // encoder's stream and waits for its last buffer.
    private void encode(byte[] data, int count, boolean end) throws IOException {
        int offset = 0;
        // With end set, the loop runs even when no bytes are left, so a count of 0 still queues
        // the end-of-stream input.
        while (offset < count || end) {
            // Waits up to 10 ms for an input buffer; on a timeout it drains output and tries
            // again.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                // A chunk larger than one input buffer spreads over several: 4096 bytes into
                // 2048-byte buffers takes two.
                int size = Math.min(count - offset, input.remaining());
                input.put(data, offset, size);
                offset += size;
                // Only the buffer that empties the data carries the end flag, and only when end is
                // set.
                boolean last = end && offset == count;
                codec.queueInputBuffer(index, 0, size, written * 1000000L / bytesPerSecond,
                        last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                written += size;
                if (last) {
                    drain(true);
                    return;
                }
            }
            // Draining between inputs frees output buffers so the encoder can keep taking input.
            drain(false);
        }
    }

    // Writes the encoder's ready output; until its end-of-stream buffer when end.
    private void drain(boolean end) throws IOException {
        while (true) {
            // Outside the end case it polls without waiting and returns once nothing is ready; at
            // the end it waits 10 ms per try until the end-of-stream buffer arrives.
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            // The format change arrives before the first encoded data, so the output starts with
            // the encoder's real format before anything is written.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                output.start(codec.getOutputFormat());
            } else if (index >= 0) {
                // Buffers with no bytes, such as a bare end-of-stream buffer, are released without
                // writing.
                if (info.size > 0) {
                    emit(codec.getOutputBuffer(index));
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!end) {
                return;
            }
        }
    }

    private void emit(ByteBuffer data) throws IOException {
        // The output returns bytes only when they are to be streamed; file outputs return null and
        // nothing is sent.
        byte[] bytes = output.write(data, info);
        // The volatile field is read once into a local, so a concurrent change cannot fall between
        // the null check and the send.
        EventStream events = recordEvents;
        if (bytes != null && events != null) {
            events.send(bytes);
        }
    }

    private void sendState(int state) {
        EventStream events = stateEvents;
        if (events != null) {
            events.send(state);
        }
    }
}
