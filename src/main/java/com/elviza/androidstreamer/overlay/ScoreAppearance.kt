package com.elviza.androidstreamer.overlay

/**
 * Every field has a default, so ScoreAppearance() means layout 1 with no white overrides.
 */
data class ScoreAppearance(
    /** Scoreboard layout; 1 is the default. */
    val layout: Int = 1,
    /** Per-element white-text overrides. All default off. */
    val namesWhite: Boolean = false,
    val pointsWhite: Boolean = false,
    val framesWhite: Boolean = false,
    val detailsWhite: Boolean = false,
)
