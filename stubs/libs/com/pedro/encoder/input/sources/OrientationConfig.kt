// Stand-in for RootEncoder's OrientationConfig: the orientation a video source asks for, named forcedOrientation or forceOrientation.
package com.pedro.encoder.input.sources

class OrientationConfig(val forcedOrientation: OrientationForced? = null) {
    constructor(forceOrientation: OrientationForced?, marker: Unit = Unit) : this(forcedOrientation = forceOrientation)
}
