/*
 * Keeps the one most recent locally reported score update for the attached platform and table, and
 * merges it into server snapshots. attach returns a generation token that callers must pass to
 * accept; any later attach or detach bumps the generation, so older tokens are refused. accept
 * validates a payload and stores it as the current Delivery. current hands it out only while in
 * the foreground, visible and at most 12 seconds old, whereas latest checks only the scope.
 * mergeLocalScore then prefers that local score over the server's when both describe the same
 * match.
 */
package com.elviza.androidstreamer.overlay

import android.os.SystemClock
import com.elviza.androidstreamer.config.AppPlatform
import org.json.JSONObject

object LocalScoreBus {

  data class Delivery(
    val snapshot: ScoreSnapshot,
    val receivedAt: Long,
    val visible: Boolean,
    val page: String,
    val sequence: Long,
    val pending: Boolean,
  )

  private var scope: Pair<AppPlatform, Long>? = null
  private var foreground = false
  private var generation = 0L
  private var delivery: Delivery? = null

  @Synchronized
  fun attach(platform: AppPlatform, table: Long): Long {
    scope = platform to table
    foreground = true
    // Every attach invalidates earlier tokens and drops any stored delivery.
    generation += 1
    delivery = null
    return generation
  }

  @Synchronized
  fun detach() {
    generation += 1
    scope = null
    foreground = false
    delivery = null
  }

  @Synchronized
  fun foreground(value: Boolean) {
    foreground = value
  }

  // Payloads from an outdated attachment (stale generation token) or for another table are rejected.
  @Synchronized
  fun accept(
    token: Long,
    payload: String,
    now: Long = SystemClock.elapsedRealtime(),
  ): Boolean {
    val currentScope = scope ?: return false
    if (
      token != generation ||
        payload.length > ScoreSnapshot.MAX_BYTES
    ) return false
    // Any failure in parsing or in a require check yields false instead of throwing.
    return runCatching {
      val json = JSONObject(payload)
      val pageId = json.getString("page")
      require(Regex("[a-zA-Z0-9_-]{1,80}").matches(pageId))
      val sequence = json.getLong("sequence")
      require(sequence > 0)
      val snapshot = ScoreSnapshot.parse(payload, now)
      require(
        snapshot.belongsTo(currentScope.first, currentScope.second),
      )
      val previous = delivery
      // Ignore out-of-order or repeated updates from the same page.
      if (
        previous != null &&
          previous.page == pageId &&
          sequence <= previous.sequence
      ) return@runCatching false
      delivery = Delivery(
        snapshot = snapshot,
        receivedAt = now,
        visible = json.getBoolean("visible"),
        page = pageId,
        sequence = sequence,
        pending = json.optBoolean("pending"),
      )
      true
    }.getOrDefault(false)
  }

  @Synchronized
  fun current(
    platform: AppPlatform,
    table: Long,
    now: Long,
  ): Delivery? {
    val value = delivery ?: return null
    if (
      scope != platform to table ||
        !foreground ||
        !value.visible
    ) return null
    val age = now - value.receivedAt
    // With receivedAt 1_000 and now 13_500 the age is 12_500, so the result is null; a negative
    // age also gives null.
    return value.takeIf { age in 0..12_000 }
  }

  @Synchronized
  fun latest(platform: AppPlatform, table: Long): Delivery? =
    delivery?.takeIf { scope == platform to table }
}

// Prefers the locally reported score for the same match, keeping the server's names, mode, table number, title and labels.
internal fun mergeLocalScore(
  server: ScoreSnapshot,
  local: ScoreSnapshot?,
): ScoreSnapshot {
  // Panel snapshots, and snapshots whose table, match or sport differ, keep the server copy
  // unchanged.
  if (
    server.panel != null ||
      local == null ||
      server.tableId != local.tableId ||
      server.matchId != local.matchId ||
      server.sport != local.sport
  ) return server
  if (server.native && local.native) {
    val serverState = server.state ?: return server
    val localState = local.state ?: return server
    if (serverState.scores.size != localState.scores.size) return server
    return server.copy(
      state = localState.copy(
        names = serverState.names,
        gameMode = serverState.gameMode,
        tableNumber = serverState.tableNumber,
        title = serverState.title,
        labels = serverState.labels,
      ),
    )
  }
  // A non-native local snapshot replaces the server one entirely; a native local snapshot paired
  // with a non-native server snapshot keeps the server one.
  return if (!local.native) local else server
}
