/*
 * Draws the logo drawable horizontally centered, with its vertical center at 43% of the given
 * height. The width is a fraction of the canvas width, capped at a density-scaled maximum. The
 * mutated drawable and the reused Rect are held per instance.
 */
package com.lanvanix.signage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import kotlin.math.min

class SignageBrandPainter(context: Context) {
    private val artwork = requireNotNull(context.getDrawable(R.drawable.sbx_signage_logo)).mutate()
    private val destination = Rect()

    fun draw(canvas: Canvas, width: Float, height: Float, portrait: Boolean, density: Float) {
        if (width <= 0f || height <= 0f) return
        val widthFraction = if (portrait) 0.83f else 0.60f
        val maximumWidth = if (portrait) 540f * density else 720f * density
        val targetWidth = min(width * widthFraction, maximumWidth)
        // Height follows the drawable's aspect ratio. In landscape at width 1920 and density 2,
        // the fraction gives 1152 and the cap 1440, so the width is 1152.
        val targetHeight = targetWidth * artwork.intrinsicHeight / artwork.intrinsicWidth
        val left = (width - targetWidth) / 2f
        val top = height * 0.43f - targetHeight / 2f
        destination.set(
            left.toInt(),
            top.toInt(),
            (left + targetWidth).toInt(),
            (top + targetHeight).toInt(),
        )
        artwork.bounds = destination
        artwork.draw(canvas)
    }
}
