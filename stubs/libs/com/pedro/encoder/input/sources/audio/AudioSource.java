// Stand-in for RootEncoder's AudioSource: init asks the subclass to create for the given format; start hands it the sink for its PCM frames.
package com.pedro.encoder.input.sources.audio;

import com.pedro.encoder.input.audio.GetMicrophoneData;

public abstract class AudioSource {

    public boolean init(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return create(sampleRate, isStereo, echoCanceler, noiseSuppressor);
    }

    protected abstract boolean create(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor);

    public abstract void start(GetMicrophoneData getMicrophoneData);

    public abstract void stop();

    public abstract void release();

    public abstract boolean isRunning();
}
