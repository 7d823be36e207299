/*
 * Draws scoreboard overlay bitmaps sized to a video output height, either from a free-form
 * ScorePanel or from a fixed snooker or billiards layout over a background asset. render picks the
 * output width and takes a bitmap from a small pool of reusable bitmaps. It scales the canvas to a
 * design space, which is 1520×110 for the fixed layouts or the panel's own size, then draws the
 * background, text and shapes with one shared Paint. Decoded backgrounds are cached per asset name
 * until close, and callers hand finished bitmaps back through returnBitmap so later frames of the
 * same size reuse them. Only access to the pool is synchronized.
 */
package com.elviza.androidstreamer.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.roundToInt

class NativeScoreRenderer(private val context: Context) {
    private val backgrounds = mutableMapOf<String, Bitmap>()
    private val pool = ArrayDeque<Bitmap>()
    /**
     * Shared by every draw call, so each call sets the color, size and alignment it needs rather
     * than relying on what the previous draw left behind.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    /**
     * Keeps at most POOL_SIZE bitmaps and recycles any extra one; a bitmap that is already
     * recycled is dropped without being pooled.
     */
    fun returnBitmap(bitmap: Bitmap) = synchronized(pool) {
        if (!bitmap.isRecycled) if (pool.size < POOL_SIZE) pool.addLast(bitmap) else bitmap.recycle()
    }

    /**
     * Reuses a pooled bitmap of exactly the requested size after clearing it to transparent, so
     * the previous frame's pixels never show through.
     */
    private fun obtain(width: Int, height: Int): Bitmap = synchronized(pool) {
        pool.firstOrNull { it.width == width && it.height == height && !it.isRecycled }?.also {
            pool.remove(it)
            it.eraseColor(Color.TRANSPARENT)
            return it
        }
        // On a size miss, every pooled bitmap is recycled, on the expectation that the output size
        // has changed and the old bitmaps will not match again.
        pool.forEach(Bitmap::recycle)
        pool.clear()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    private fun background(asset: String, drawnWidth: Int, designWidth: Int): Bitmap {
        // Prefer the @2x asset when drawn notably larger than designed; fall back to the base asset.
        val name = if (drawnWidth > designWidth * 5 / 4) asset.replace(".png", "@2x.png") else asset
        return backgrounds.getOrPut(name) {
            runCatching {
                context.assets.open("scoreboards/$name").use { requireNotNull(BitmapFactory.decodeStream(it)) }
            }.getOrElse {
                context.assets.open("scoreboards/$asset").use { requireNotNull(BitmapFactory.decodeStream(it)) }
            }
        }
    }

    fun render(snapshot: ScoreSnapshot, outputHeight: Int, now: Long): Bitmap {
        // Throws IllegalArgumentException when the snapshot is not renderable.
        require(snapshot.renderable)
        // Heights not in the table fall back to a width of 426.
        val outputWidth = when (outputHeight) {
            360 -> 640
            480 -> 854
            720 -> 1280
            1080 -> 1920
            2160 -> 3840
            else -> 426
        }
        // A panel takes precedence, and snapshot.state is not needed on that path.
        snapshot.panel?.let { return panel(it, outputWidth) }
        val state = requireNotNull(snapshot.state)
        val width = (outputWidth * if (snapshot.sport == "elviza") 0.75 else 0.8).roundToInt()
        // Keeps the 1520:110 aspect ratio. At 720p, the width is 1280 × 0.8 = 1024 and the height
        // is 1024 × 110 / 1520 ≈ 74.
        val height = (width.toFloat() * 110f / 1520f).roundToInt()
        val bitmap = obtain(width, height)
        val canvas = Canvas(bitmap)
        canvas.scale(width / 1520f, height / 110f)
        val background = if (snapshot.sport == "elviza") {
            // Picks the background variant: 5 or 4 when the second player has a break (with or
            // without detail text), 3 or 2 when only the first player has one, 6 for detail text
            // alone, and 1 otherwise.
            val extraRow = when {
                state.breaks[1] > 0 -> if (state.detail.isNotBlank()) 5 else 4
                state.breaks[0] > 0 -> if (state.detail.isBlank()) 2 else 3
                state.detail.isNotBlank() -> 6
                else -> 1
            }
            "elviza/scoreboard${snapshot.appearance.layout}_$extraRow.png"
        } else {
            "billiardon/${if (state.scores.size == 3) "scoreboard1_1_3.png" else "scoreboard3_1.png"}"
        }
        canvas.drawBitmap(background(background, width, 1520), null, RectF(0f, 0f, 1520f, 110f), paint)
        if (snapshot.sport == "elviza") snooker(canvas, snapshot, state, now) else billiards(canvas, state, now)
        // Resets the spacing on the shared Paint so that a later draw does not inherit it.
        paint.letterSpacing = 0f
        return bitmap
    }

    private fun panel(panel: ScorePanel, outputWidth: Int): Bitmap {
        val width = (outputWidth * panel.widthPercent / 100f).roundToInt()
        // Preserves the panel's aspect ratio, but never drops below 1 px, because a zero height
        // would make the bitmap allocation fail.
        val height = (width.toFloat() * panel.height / panel.width).roundToInt().coerceAtLeast(1)
        val bitmap = obtain(width, height)
        val canvas = Canvas(bitmap)
        canvas.scale(width / panel.width.toFloat(), height / panel.height.toFloat())
        canvas.drawBitmap(background(panel.background, width, panel.width), null,
            RectF(0f, 0f, panel.width.toFloat(), panel.height.toFloat()), paint)
        panel.items.forEach { item ->
            paint.color = item.color
            val itemText = item.text
            // A null text draws a filled rectangle in the item color, while an empty text draws
            // nothing at all.
            if (itemText == null) {
                canvas.drawRect(item.x, item.y, item.x + item.w, item.y + item.h, paint)
            } else if (itemText.isNotEmpty()) {
                paint.textSize = item.size
                // Paint letterSpacing is measured in ems, so an absolute spacing is divided by the
                // text size. For example, spacing 4 at size 40 gives 0.1.
                paint.letterSpacing = if (item.spacing > 0f) item.spacing / item.size else 0f
                paint.textAlign = when (item.align) {
                    PanelItem.CENTER -> Paint.Align.CENTER
                    PanelItem.RIGHT -> Paint.Align.RIGHT
                    else -> Paint.Align.LEFT
                }
                if (item.maxWidth > 0f) {
                    val measured = paint.measureText(itemText)
                    // The measurement already includes the letter spacing. For example, size 40
                    // measuring 250 against a maxWidth of 200 shrinks to 32.
                    if (measured > item.maxWidth) paint.textSize = item.size * item.maxWidth / measured
                }
                canvas.drawText(itemText, item.x, item.y, paint)
            }
        }
        paint.letterSpacing = 0f
        return bitmap
    }

    private fun text(canvas: Canvas, value: String, x: Float, baseline: Float, size: Float, width: Float, color: Int, center: Boolean = true) {
        paint.color = color
        paint.textSize = size
        paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        // Shrinks the text proportionally to fit the width. For example, size 32 measuring 500 in
        // a 425 box becomes about 27.2.
        if (paint.measureText(value) > width) paint.textSize = size * width / paint.measureText(value)
        canvas.drawText(value, x, baseline, paint)
    }

    private fun snooker(canvas: Canvas, snapshot: ScoreSnapshot, state: ScoreState, now: Long) {
        val appearance = snapshot.appearance
        fun color(white: Boolean) = if (white) Color.WHITE else Color.BLACK
        text(canvas, state.names[0].uppercase(Locale.ROOT), 316f, 88f, 32f, 425f, color(appearance.namesWhite))
        text(canvas, state.names[1].uppercase(Locale.ROOT), 1223f, 88f, 32f, 425f, color(appearance.namesWhite))
        text(canvas, state.scores[0].toString(), 603f, 96f, 53f, 120f, color(appearance.pointsWhite))
        text(canvas, state.scores[1].toString(), 917f, 96f, 53f, 120f, color(appearance.pointsWhite))
        // In game modes 2 and 3 with a running match clock, the frame score is replaced by a mode
        // label and a countdown.
        if (state.gameMode in 2..3 && state.matchClock != null) {
            text(canvas, if (state.gameMode == 3) state.labels.snooker900() else state.labels.shootout(), 760f, 66f, 19f, 172f, color(appearance.framesWhite))
            val seconds = state.matchClock.seconds(now)
            // Formats the seconds as mm:ss. For example, 125 seconds becomes "02:05".
            text(canvas, String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60), 760f, 100f, 35f, 172f, color(appearance.framesWhite))
        } else {
            text(canvas, state.frames[0].toString(), 708f, 90f, 34f, 48f, color(appearance.framesWhite))
            text(canvas, "(${state.bestOf})", 760f, 87f, 27f, 52f, color(appearance.framesWhite))
            text(canvas, state.frames[1].toString(), 823f, 90f, 34f, 48f, color(appearance.framesWhite))
        }
        text(canvas, state.detail, 760f, 31f, 23f, 470f, color(appearance.detailsWhite))
        val ballColors = intArrayOf(0xED1C24, 0xFFFF00, 0x009701, 0x745634, 0x5D7FE1, 0xF77AA8, 0x515151)
        for (player in 0..1) {
            if (state.breaks[player] <= 0) continue
            text(canvas, state.labels.breakOf(state.breaks[player]), if (player == 0) 10f else 1040f,
                35f, 26f, 160f, color(appearance.detailsWhite), center = false)
            for (ball in 0..6) {
                val count = state.balls[player][ball]
                if (count <= 0) continue
                // Balls are spaced 45 units apart from each player's base x, so ball 6 of player 0
                // sits at 460.
                val x = (if (player == 0) 190f else 1220f) + ball * 45
                // The table holds only RGB values, so full alpha is OR-ed in before drawing.
                paint.color = 0xFF000000.toInt() or ballColors[ball]
                canvas.drawOval(x - 19f, 7f, x + 19f, 43f, paint)
                // Balls at indexes 1 and 5 get black digits and the rest get white.
                text(canvas, count.toString(), x, 34f, 24f, 33f, if (ball == 1 || ball == 5) Color.BLACK else Color.WHITE)
            }
        }
        // The turn marker and the shot clock are drawn only when turn is 1 or 2, on that player's
        // side.
        if (state.turn in 1..2) {
            paint.color = 0xFFED1C29.toInt()
            canvas.drawCircle(if (state.turn == 1) 20f else 1500f, 83f, 10f, paint)
            state.shotClock?.let { shot(canvas, it.seconds(now), if (state.turn == 1) 62f else 1460f, 88f) }
        }
    }

    private fun billiards(canvas: Canvas, state: ScoreState, now: Long) {
        val threePlayers = state.scores.size == 3
        // Positions are parallel to state.names and state.scores; the loop below assumes the names
        // have no more entries than these lists.
        val nameX = if (threePlayers) listOf(194f, 700f, 1200f) else listOf(263f, 1255f)
        val scoreX = if (threePlayers) listOf(445f, 948f, 1450f) else listOf(603f, 912f)
        for (index in state.names.indices) {
            text(canvas, state.names[index].uppercase(Locale.ROOT), nameX[index], 85f,
                if (threePlayers) 25f else 32f, if (threePlayers) 365f else 490f, Color.WHITE)
            text(canvas, state.scores[index].toString(), scoreX[index], 94f,
                52f, if (threePlayers) 100f else 145f, Color.WHITE)
        }
        // Two-player layouts show only the title here, while three-player layouts append the race
        // and table; a black band is drawn only when the result is not blank.
        val middle = state.title.uppercase(Locale.ROOT) + if (threePlayers) {
            " · RACE TO ${state.raceTo} · TABLE ${state.tableNumber}"
        } else ""
        if (middle.isNotBlank()) {
            paint.color = Color.BLACK
            canvas.drawRect(300f, 0f, 1220f, 32f, paint)
            text(canvas, middle, 760f, 24f, 22f, 900f, Color.WHITE)
        }
        if (!threePlayers) {
            text(canvas, state.labels.raceTo(state.raceTo), 755f, 101f, 18f, 140f, Color.WHITE)
            text(canvas, state.labels.table(state.tableNumber), 800f, 65f, 20f, 50f, Color.WHITE)
        }
        state.shotClock?.let { shot(canvas, it.seconds(now), 1400f, 26f) }
    }

    private fun shot(canvas: Canvas, seconds: Int, x: Float, baseline: Float) {
        // The badge color has three steps: one color for 0 seconds, another for 1 to 5 seconds,
        // and a third above that.
        paint.color = when {
            seconds == 0 -> 0xFFCC182A.toInt()
            seconds <= 5 -> 0xFFFF9B26.toInt()
            else -> 0xFF008B45.toInt()
        }
        canvas.drawRoundRect(x - 25f, baseline - 29f, x + 25f, baseline + 6f, 4f, 4f, paint)
        text(canvas, seconds.toString(), x, baseline, 27f, 45f, Color.WHITE)
    }

    /**
     * Recycles the cached backgrounds and the pooled bitmaps only; bitmaps still held by callers
     * are not touched.
     */
    fun close() {
        backgrounds.values.forEach(Bitmap::recycle)
        backgrounds.clear()
        synchronized(pool) { pool.forEach(Bitmap::recycle); pool.clear() }
    }

    private companion object {
        private const val POOL_SIZE = 2
    }
}
