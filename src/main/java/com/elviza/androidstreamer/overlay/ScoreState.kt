/*
 * Holds one scoreboard snapshot and builds string keys from it: one from the score numbers only,
 * and one from the whole state with clock seconds resolved at a given time.
 */
package com.elviza.androidstreamer.overlay

data class ScoreState(
    val names: List<String>,
    val scores: List<Int>,
    val frames: List<Int>,
    val breaks: List<Int>,
    val balls: List<List<Int>>,
    val turn: Int,
    val bestOf: Int,
    val raceTo: Int,
    val gameMode: Int,
    val tableNumber: String,
    val title: String,
    val detail: String,
    val matchClock: ScoreClock?,
    val shotClock: ScoreClock?,
    val labels: ScoreLabels = ScoreLabels(),
) {
    /**
     * Only these six values go into the key, so states that differ only in names, balls, labels,
     * titles or clocks give the same key.
     */
    fun scoreValueKey(): String =
        listOf(
            scores,
            frames,
            breaks,
            turn,
            bestOf,
            raceTo,
        ).toString()

    // Clocks are dropped from the state and only their current seconds are appended.
    fun renderKey(now: Long): String =
        copy(matchClock = null, shotClock = null).let { state ->
            val matchSeconds = matchClock?.seconds(now)
            // A missing clock adds the text null to the key, as in ":90:null".
            val shotSeconds = shotClock?.seconds(now)
            "$state:$matchSeconds:$shotSeconds"
        }
}
