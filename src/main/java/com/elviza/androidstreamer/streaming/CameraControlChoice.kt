/*
 * Pairs a numeric camera control value with its text label.
 */
package com.elviza.androidstreamer.streaming

data class CameraControlChoice(val value: Double, val label: String)
