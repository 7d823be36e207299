/*
 * Derives the scoreboard width from the available height, using the platform's logical width over
 * a logical height of 460, capped at the available width. Darts always takes the full width.
 */
package com.elviza.androidstreamer

import com.elviza.androidstreamer.config.AppPlatform

object ScoreboardViewportSizing {
    private const val MIN_LOGICAL_HEIGHT = 460

    fun width(platform: AppPlatform, availableWidth: Int, availableHeight: Int): Int {
        require(availableWidth >= 0 && availableHeight >= 0)
        val logicalWidth = when (platform) {
            AppPlatform.SNOOKER_ON -> 714
            AppPlatform.BILLIARD_ON -> 700
            AppPlatform.DARTS_GAME_ON -> return availableWidth
        }
        if (availableWidth == 0 || availableHeight == 0) return availableWidth
        // For example, a height of 920 on SNOOKER_ON gives 920 * 714 / 460 = 1428, which is capped
        // to 1200 when only 1200 is available. Long math keeps the product from overflowing.
        return (availableHeight.toLong() * logicalWidth / MIN_LOGICAL_HEIGHT)
            .coerceAtLeast(1L)
            .coerceAtMost(availableWidth.toLong())
            .toInt()
    }
}
