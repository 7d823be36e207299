/*
 * Bundles optional score and logo PNG bytes with their positions, plus an optional native score
 * snapshot, score time and clear flag.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.overlay.ScoreSnapshot

data class OverlayAssets(
    val scorePng: ByteArray?,
    val logoPng: ByteArray?,
    val scoreX: Int,
    val scoreY: Int,
    val logoX: Int,
    val logoY: Int,
    val nativeScore: ScoreSnapshot? = null,
    val scoreTime: Long = 0L,
    val clearScore: Boolean = false
)
