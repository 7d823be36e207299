// Stand-in for RootEncoder's OrientationForced: the orientation a source can force.
package com.pedro.encoder.input.sources

enum class OrientationForced { LANDSCAPE }
