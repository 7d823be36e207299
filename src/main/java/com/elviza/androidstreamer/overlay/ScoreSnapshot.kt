/*
 * Turns a JSON score payload into an immutable snapshot for the overlay, or throws if anything
 * fails validation. The text is size-checked, then common fields and appearance are read. Server
 * mode or a supplied panel returns early; otherwise a full player state is built whose per-player
 * arrays must all match the scores in length. The snapshot then reports whether it can be drawn,
 * whether it belongs to a platform and table, and a key for its current rendering.
 */
package com.elviza.androidstreamer.overlay

import com.elviza.androidstreamer.config.AppPlatform
import org.json.JSONArray
import org.json.JSONObject

data class ScoreSnapshot(
    val sport: String,
    val tableId: Long,
    val matchId: Long,
    val native: Boolean,
    val reason: String,
    val appearance: ScoreAppearance,
    val state: ScoreState?,
    val panel: ScorePanel? = null,
) {
    /**
     * Server-mode snapshots are built with native false, so they are never renderable, even though
     * they carry an appearance.
     */
    val renderable: Boolean get() = native && (state != null || panel != null)

    fun belongsTo(platform: AppPlatform, table: Long): Boolean =
        tableId == table && sport == platform.scoreSport

    /**
     * A panel's string form takes precedence over the state key; with neither present the key is
     * an empty string.
     */
    fun renderKey(now: Long): String =
        panel?.toString() ?: state?.renderKey(now).orEmpty()

    companion object {
        const val MAX_BYTES = 32 * 1024

        fun parse(payload: String, now: Long): ScoreSnapshot {
            // Character length is checked first because it is cheap, then UTF-8 size, since
            // multibyte text can pass the first test and fail the second: 20,000 two-byte
            // characters are 40,000 bytes and are rejected.
            require(payload.length <= MAX_BYTES && payload.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            return parse(JSONObject(payload), now)
        }

        fun parse(json: JSONObject, now: Long): ScoreSnapshot {
            require(json.getInt("schema") == 1)
            // These strings must stay aligned with the values produced by scoreSport below, or
            // belongsTo never matches.
            val sport = json.getString("sport").also { require(it in setOf("elviza", "billiardon", "dartsgameon")) }
            val tableId = json.getLong("tableId").also { require(it > 0) }
            val matchId = json.getLong("matchId").also { require(it >= 0) }
            val mode = json.getString("mode").also { require(it in setOf("native", "server")) }
            val rawAppearance = json.optJSONObject("appearance") ?: JSONObject()
            val appearance = ScoreAppearance(
                layout = rawAppearance.optInt("layout", 1),
                namesWhite = rawAppearance.optBoolean("namesWhite"),
                pointsWhite = rawAppearance.optBoolean("pointsWhite"),
                framesWhite = rawAppearance.optBoolean("framesWhite"),
                detailsWhite = rawAppearance.optBoolean("detailsWhite"),
            )
            // The reason is cut to 48 characters, and no state or panel is kept.
            if (mode == "server") return ScoreSnapshot(sport, tableId, matchId, false, json.optString("reason").take(48), appearance, null)

            // A panel skips all state validation below, including the darts and matchId checks.
            json.optJSONObject("panel")?.let { rawPanel ->
                val panel = ScorePanel.parse(rawPanel)
                return ScoreSnapshot(sport, tableId, matchId, true, "", appearance, null, panel)
            }

            // Without a panel, darts payloads are rejected and matchId must be positive, although
            // zero was accepted above.
            require(sport != "dartsgameon" && matchId > 0L)
            require(sport != "elviza" || appearance.layout in 1..2)
            val state = json.getJSONObject("state")
            val scores = ints(state.getJSONArray("scores"), -999..99999)
            // Two or three players are allowed, but elviza allows only two.
            require(scores.size in 2..3 && (sport != "elviza" || scores.size == 2))
            val names = strings(state.getJSONArray("names"), 160)
            require(names.size == scores.size)
            val balls = state.getJSONArray("balls").let { rows ->
                require(rows.length() == scores.size)
                // Each player has exactly seven ball counts, which is also the most ints accepts.
                List(rows.length()) { ints(rows.getJSONArray(it), 0..999).also { r -> require(r.size == 7) } }
            }
            val frames = ints(state.getJSONArray("frames"), 0..999).also { it.requireMatchesScores(scores) }
            val breaks = ints(state.getJSONArray("breaks"), 0..99999).also { it.requireMatchesScores(scores) }
            // The upper bound is inclusive, so with two players a turn of 2 is accepted.
            val turn = state.getInt("turn").also { require(it in 0..scores.size) }
            val bestOf = state.getInt("bestOf").also { require(it in 0..999) }
            val raceTo = state.getInt("raceTo").also { require(it in 0..999) }
            val gameMode = state.getInt("gameMode").also { require(it in 0..10) }
            val tableNumber = state.getString("tableNumber").bounded(16)
            val title = state.getString("title").bounded(160)
            val detail = state.getString("detail").bounded(160)
            val matchClock = parseClock(state, now, "matchClock")
            val shotClock = parseClock(state, now, "shotClock")
            val labels = ScoreLabels.parse(json.optJSONObject("labels"))
            return ScoreSnapshot(
                sport,
                tableId,
                matchId,
                true,
                "",
                appearance,
                ScoreState(
                    names,
                    scores,
                    frames,
                    breaks,
                    balls,
                    turn,
                    bestOf,
                    raceTo,
                    gameMode,
                    tableNumber,
                    title,
                    detail,
                    matchClock,
                    shotClock,
                    labels,
                ),
            )
        }

        private fun List<Int>.requireMatchesScores(scores: List<Int>) {
            require(size == scores.size)
        }

        private fun parseClock(state: JSONObject, now: Long, key: String): ScoreClock? {
            val clock = state.optJSONObject(key) ?: return null
            // Remaining time is capped at 86,400,000 ms, one day.
            val remaining = clock.getLong("remainingMs").also { require(it in 0..86_400_000L) }
            val running = clock.getBoolean("running")
            val ceiling = clock.optLong("ceilingMs", 86_400_000L).also { require(it in 0..86_400_000L) }
            // The current time is stored alongside the remaining time, so the clock's reading is
            // tied to this parse.
            return ScoreClock(remaining, running, now, ceiling)
        }

        private fun ints(values: JSONArray, range: IntRange): List<Int> {
            // Every integer array is capped at seven entries before its values are range-checked.
            require(values.length() <= 7)
            return List(values.length()) {
                values.getInt(it).also { value -> require(value in range) }
            }
        }

        private fun strings(values: JSONArray, max: Int): List<String> {
            // A names array longer than three entries is rejected before any string is read.
            require(values.length() <= 3)
            return List(values.length()) { values.getString(it).bounded(max) }
        }

        // Rejects control characters other than newline; newlines are flattened to spaces.
        private fun String.bounded(max: Int): String {
            require(length <= max && all { it.code >= 32 || it == '\n' })
            return replace('\n', ' ')
        }
    }
}

/**
 * The when has no else branch, so adding an AppPlatform value breaks compilation until it is
 * mapped here.
 */
val AppPlatform.scoreSport: String
    get() = when (this) {
        AppPlatform.SNOOKER_ON -> "elviza"
        AppPlatform.BILLIARD_ON -> "billiardon"
        AppPlatform.DARTS_GAME_ON -> "dartsgameon"
    }
