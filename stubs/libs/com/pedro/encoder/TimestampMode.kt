// Stand-in for RootEncoder's TimestampMode: the stand-in encoder always stamps from TimeUtils' clock.
package com.pedro.encoder

enum class TimestampMode { CLOCK }
