package com.elviza.androidstreamer.streaming

/** Thrown for malformed JPEG data in an MJPEG stream. */
internal class MjpegBadFrameException : IllegalArgumentException("Invalid JPEG frame")
