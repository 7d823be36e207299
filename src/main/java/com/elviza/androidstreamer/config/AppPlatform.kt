/*
 * Lists the platforms the app can target, each with a display label, an app URL and the API base
 * URL that AppExitApi extends.
 */
package com.elviza.androidstreamer.config

enum class AppPlatform(
    val label: String,
    val appUrl: String,
    val apiBaseUrl: String
) {
    SNOOKER_ON("ElviZa", "https://app.platform-a.example/", "https://platform-a.example/api/"),
    BILLIARD_ON("BilliardON", "https://app.platform-b.example/", "https://platform-b.example/api/"),
    DARTS_GAME_ON("DartsGameON", "https://app.platform-c.example/", "https://platform-c.example/api/")
}
