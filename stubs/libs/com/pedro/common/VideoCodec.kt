// Stand-in for RootEncoder's VideoCodec: the video codecs the app chooses between.
package com.pedro.common

enum class VideoCodec { H264, H265 }
