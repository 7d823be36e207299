package com.elviza.androidstreamer.overlay

/**
 * Text rows are marked only by a non-null text, so an empty string still counts as text.
 */
data class PanelItem(
    // Set for a text row; null for a non-text item.
    val text: String?,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val size: Float,
    val maxWidth: Float,
    val align: Int,
    val color: Int,
    val spacing: Float,
) {
    val isText get() = this.text != null

    companion object {
        const val LEFT = 0
        const val CENTER = 1
        const val RIGHT = 2
    }
}
