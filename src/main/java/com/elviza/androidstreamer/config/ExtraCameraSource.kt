package com.elviza.androidstreamer.config

/** Where an additional camera's frames come from. The main camera's source is [AppConfiguration.cameraSource]. */
enum class ExtraCameraSource {
    /** Built-in rear-facing camera. */
    BUILT_IN,

    /** Built-in front-facing camera. */
    BUILT_IN_FRONT,

    /** A USB camera selected by [ExtraCamera.usbKey]. */
    USB,

    /** A network camera configured by [ExtraCamera.ip]. */
    IP_CAMERA
}
