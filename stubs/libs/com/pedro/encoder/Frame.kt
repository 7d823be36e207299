// Stand-in for RootEncoder's Frame: a block of 16-bit PCM with its timestamp in microseconds.
package com.pedro.encoder

class Frame(val buffer: ByteArray, val offset: Int, val size: Int, val timeStamp: Long)
