@file:JvmName("ScoreSnapshotKt")

package com.elviza.androidstreamer.overlay

import com.elviza.androidstreamer.config.AppPlatform

/**
 * These strings must match the sports accepted by ScoreSnapshot.parse, or belongsTo never matches.
 */
val AppPlatform.scoreSport: String
    get() = when (this) {
        AppPlatform.SNOOKER_ON -> "elviza"
        AppPlatform.BILLIARD_ON -> "billiardon"
        AppPlatform.DARTS_GAME_ON -> "dartsgameon"
    }
