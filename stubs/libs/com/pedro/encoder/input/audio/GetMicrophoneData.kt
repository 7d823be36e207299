// Stand-in for RootEncoder's GetMicrophoneData: the sink an audio source pushes its PCM frames into.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
