// Stand-in for RootEncoder's AudioCodec: the stand-in encodes AAC only.
package com.pedro.common

enum class AudioCodec { AAC }
