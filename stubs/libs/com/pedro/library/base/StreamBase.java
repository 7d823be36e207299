// Stand-in for RootEncoder's StreamBase: runs the sources, the GL stand-in and a small encoder thread that hands the subclass periodic encoded video and AAC-sized audio frames; records them to a file.
package com.pedro.library.base;

import android.content.Context;
import android.media.MediaCodec;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.pedro.common.AudioCodec;
import com.pedro.common.TimeUtils;
import com.pedro.common.VideoCodec;
import com.pedro.encoder.CodecErrorCallback;
import com.pedro.encoder.Frame;
import com.pedro.encoder.TimestampMode;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.FpsListener;
import com.pedro.library.util.streamclient.StreamBaseClient;
import com.pedro.library.view.GlStreamInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class StreamBase {
    /** An MP4 "ftyp" box: the head of every recording. */
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final GlStreamInterface glInterface;
    private final FpsListener fpsListener = new FpsListener();
    private final GetMicrophoneData microphoneData = this::encodeAudio;
    private final Object recordLock = new Object();
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoCodec videoCodec = VideoCodec.H264;
    private volatile int width, height, fps, bitrate, iFrameInterval, rotation;
    private int sampleRate, audioBitrate, pcmBytes;
    private boolean isStereo;
    private volatile boolean streaming, onPreview, newEncoding, keyframeRequested;
    private volatile Thread encoder;
    private OutputStream record;
    private RecordController.Listener recordListener;
    private boolean recordStarted;

    public StreamBase(Context context, VideoSource videoSource, AudioSource audioSource) {
        this.videoSource = videoSource;
        this.audioSource = audioSource;
        glInterface = new GlStreamInterface(context);
    }

    public abstract StreamBaseClient getStreamClient();

    protected abstract void setVideoCodecImp(VideoCodec codec);

    protected abstract void setAudioCodecImp(AudioCodec codec);

    protected abstract void onAudioInfoImp(int sampleRate, boolean isStereo);

    protected abstract void startStreamImp(String endPoint);

    protected abstract void stopStreamImp();

    protected abstract void onVideoInfoImp(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    protected abstract void getVideoDataImp(ByteBuffer videoBuffer, MediaCodec.BufferInfo info);

    protected abstract void getAudioDataImp(ByteBuffer audioBuffer, MediaCodec.BufferInfo info);

    /**
     * This stub ignores profile and level, while the library passes them on to the configuration
     * of its video encoder.
     */
    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation, int profile, int level) {
        if (!videoSource.init(width, height, fps, rotation)) return false;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotation;
        return true;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps) {
        return prepareVideo(width, height, bitrate, fps, 2, 0, -1, -1);
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        if (!audioSource.init(sampleRate, isStereo, false, false)) return false;
        this.sampleRate = sampleRate;
        this.isStereo = isStereo;
        audioBitrate = bitrate;
        onAudioInfoImp(sampleRate, isStereo);
        return true;
    }

    /** The stand-in has one encoder of each kind. */
    public void forceCodecType(CodecUtil.CodecType codecTypeVideo, CodecUtil.CodecType codecTypeAudio) {
    }

    public void setVideoCodec(VideoCodec codec) {
        videoCodec = codec;
        setVideoCodecImp(codec);
    }

    /** The stand-in always stamps from TimeUtils' clock. */
    public void setTimestampMode(TimestampMode timestampModeVideo, TimestampMode timestampModeAudio) {
    }

    /** The stand-in encoder never fails. */
    public void setEncoderErrorCallback(CodecErrorCallback codecErrorCallback) {
    }

    public void setFpsListener(FpsListener.Callback callback) {
        fpsListener.setCallback(callback);
    }

    public GlStreamInterface getGlInterface() {
        return glInterface;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public boolean isRecording() {
        synchronized (recordLock) {
            return record != null;
        }
    }

    public void startPreview(TextureView textureView) {
        if (onPreview) throw new IllegalStateException("Preview already started");
        onPreview = true;
        if (textureView.getSurfaceTexture() != null) glInterface.attachPreview(new Surface(textureView.getSurfaceTexture()));
        startSources(false);
    }

    public void stopPreview() {
        onPreview = false;
        stopSources();
        glInterface.deAttachPreview();
    }

    public void startStream(String endPoint) {
        streaming = true;
        newEncoding = true;
        startStreamImp(endPoint);
        startSources(true);
    }

    public boolean stopStream() {
        boolean wasStreaming = streaming;
        streaming = false;
        stopStreamImp();
        stopSources();
        return wasStreaming;
    }

    public void startRecord(String path, RecordController.RecordTracks tracks, RecordController.Listener listener) throws IOException {
        synchronized (recordLock) {
            // This stub writes an ftyp box followed by the raw frame bytes, so the file is not a
            // playable MP4. The library instead muxes the encoded tracks through its record
            // controller.
            record = new FileOutputStream(path);
            record.write(FTYP);
            recordListener = listener;
            recordStarted = false;
        }
        listener.onStatusChange(RecordController.Status.STARTED);
        keyframeRequested = true;
        startSources(true);
    }

    public boolean stopRecord() {
        OutputStream finished;
        RecordController.Listener listener;
        synchronized (recordLock) {
            finished = record;
            listener = recordListener;
            record = null;
        }
        if (finished == null) return false;
        try {
            finished.close();
        } catch (IOException e) {
            listener.onError(e);
        }
        listener.onStatusChange(RecordController.Status.STOPPED);
        stopSources();
        return true;
    }

    public void release() {
        if (streaming) stopStream();
        stopRecord();
        onPreview = false;
        stopSources();
        videoSource.release();
        audioSource.release();
        glInterface.release();
    }

    /** Swaps the camera with the same size and fps; the new one starts if the old one ran. */
    public void changeVideoSource(VideoSource source) {
        if (!source.init(width, height, fps, rotation)) throw new IllegalArgumentException("The new video source could not be created");
        boolean wasRunning = videoSource.isRunning();
        videoSource.stop();
        if (wasRunning) source.start(glInterface.getSurfaceTexture());
        videoSource.release();
        videoSource = source;
    }

    /** Swaps the audio input with the same format; the new one starts if the old one ran. */
    public void changeAudioSource(AudioSource source) {
        if (!source.init(sampleRate, isStereo, false, false)) throw new IllegalArgumentException("The new audio source could not be created");
        boolean wasRunning = audioSource.isRunning();
        audioSource.stop();
        if (wasRunning) source.start(microphoneData);
        audioSource.release();
        audioSource = source;
    }

    public void setVideoBitrateOnFly(int bitrate) {
        // Here a new bitrate only changes the size of later frames, at bitrate/8/fps bytes each.
        // The library changes the bitrate of its running video encoder.
        this.bitrate = bitrate;
    }

    public void requestKeyframe() {
        keyframeRequested = true;
    }

    protected Size getVideoResolution() {
        return new Size(width, height);
    }

    protected int getVideoFps() {
        return fps;
    }

    private synchronized void startSources(boolean withAudio) {
        if (!videoSource.isRunning()) videoSource.start(glInterface.getSurfaceTexture());
        if (withAudio && !audioSource.isRunning()) audioSource.start(microphoneData);
        if (encoder == null) {
            encoder = new Thread(this::encodeVideo, "StreamBase-encoder");
            encoder.setDaemon(true);
            encoder.start();
        }
    }

    /** Stops what no longer has a user: audio without stream or recording, video and the encoder thread without preview too. */
    private void stopSources() {
        Thread finished;
        synchronized (this) {
            boolean encoding = streaming || isRecording();
            if (!encoding && audioSource.isRunning()) audioSource.stop();
            if (encoding || onPreview) return;
            if (videoSource.isRunning()) videoSource.stop();
            finished = encoder;
            encoder = null;
        }
        if (finished != null && finished != Thread.currentThread()) {
            finished.interrupt();
            try {
                finished.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The encoder thread: one GL frame per tick at the prepared fps, encoded while streaming or recording. */
    private void encodeVideo() {
        long frame = 0;
        long due = System.nanoTime();
        while (encoder == Thread.currentThread()) {
            glInterface.draw(width, height);
            if (streaming || isRecording()) {
                if (newEncoding) {
                    newEncoding = false;
                    frame = 0;
                    boolean hevc = videoCodec == VideoCodec.H265;
                    // The library takes the parameter sets from its encoder's output. Here they
                    // are fixed 8-byte NAL units that hold only header bytes, and the vps stays
                    // null for H264.
                    onVideoInfoImp(hevc ? nal(8, 0x42, 0x01) : nal(8, 0x67, 0x42), hevc ? nal(8, 0x44, 0x01) : nal(8, 0x68, 0xce),
                            hevc ? nal(8, 0x40, 0x01) : null);
                }
                // Instead of the library's MediaCodec output, each frame is a zero-filled NAL unit
                // of bitrate/8/fps bytes, with a minimum of 8. For example, 2,500,000 bps at 30
                // fps gives 10,416 bytes. A key frame comes on request or every fps*iFrameInterval
                // frames, which is 60 frames at 30 fps with a 2 s interval.
                boolean key = keyframeRequested || frame % Math.max(1, fps * iFrameInterval) == 0;
                if (key) keyframeRequested = false;
                int size = Math.max(8, bitrate / 8 / fps);
                ByteBuffer data = videoCodec == VideoCodec.H265 ? nal(size, key ? 0x26 : 0x02, 0x01) : nal(size, key ? 0x65 : 0x41, 0x88);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, size, TimeUtils.getCurrentTimeMicro(), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                recordFrame(data, key, true);
                getVideoDataImp(data, info);
                fpsListener.calculateFps();
                frame++;
            }
            due += 1_000_000_000L / fps;
            long wait = due - System.nanoTime();
            try {
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The audio "encoder": every 1024 PCM samples per channel that arrive become one AAC-sized frame. */
    private void encodeAudio(Frame frame) {
        if (!streaming && !isRecording()) return;
        // The library's AAC encoder emits compressed audio. Here every 1024 samples per channel of
        // 16-bit PCM (4096 bytes for stereo, 2048 for mono) become a zero-filled buffer of
        // audioBitrate/8*1024/sampleRate bytes. For example, 128,000 bps at 44,100 Hz gives
        // 16,000*1024/44,100 = 371 bytes.
        int pcmPerAac = 1024 * (isStereo ? 4 : 2);
        pcmBytes += frame.getSize();
        while (pcmBytes >= pcmPerAac) {
            pcmBytes -= pcmPerAac;
            int size = Math.max(8, audioBitrate / 8 * 1024 / sampleRate);
            ByteBuffer data = ByteBuffer.allocate(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, size, frame.getTimeStamp(), 0);
            recordFrame(data, false, false);
            getAudioDataImp(data, info);
        }
    }

    /** An Annex-B NAL unit of the given size: start code, header bytes, zero payload. */
    private static ByteBuffer nal(int size, int header0, int header1) {
        byte[] bytes = new byte[size];
        bytes[3] = 1;
        if (size > 4) bytes[4] = (byte) header0;
        if (size > 5) bytes[5] = (byte) header1;
        return ByteBuffer.wrap(bytes);
    }

    /** Writes a frame to the recording, which starts at the first video key frame. */
    private void recordFrame(ByteBuffer data, boolean key, boolean video) {
        RecordController.Listener started = null;
        synchronized (recordLock) {
            if (record == null || (!recordStarted && !(video && key))) return;
            try {
                record.write(data.array(), 0, data.limit());
            } catch (IOException e) {
                recordListener.onError(e);
            }
            if (!recordStarted) started = recordListener;
            recordStarted = true;
        }
        if (started != null) started.onStatusChange(RecordController.Status.RECORDING);
    }
}
