/*
 * A frame layout that, before each measure pass, sets every child to full height, centred, with a
 * width taken from ScoreboardViewportSizing. This keeps a platform-specific shape within the given
 * space.
 */
package com.elviza.androidstreamer

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elviza.androidstreamer.config.AppPlatform

class ScoreboardViewportLayout(
    context: Context,
    private val platform: AppPlatform
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val targetWidth = ScoreboardViewportSizing.width(platform, availableWidth, availableHeight)

        for (index in 0 until childCount) {
            (getChildAt(index).layoutParams as LayoutParams).apply {
                // If either available size is zero, the child falls back to MATCH_PARENT instead
                // of a computed width. Each child must carry FrameLayout params, or the cast above
                // fails.
                width = if (availableWidth > 0 && availableHeight > 0) targetWidth else ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = android.view.Gravity.CENTER
            }
        }
        // The params are set before the superclass measures, so that the children are measured
        // with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
