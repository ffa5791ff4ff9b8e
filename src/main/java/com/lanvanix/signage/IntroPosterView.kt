/*
 * Draws a bundled poster image scaled to cover the view's bounds. The image is decoded once at
 * construction at half width and height. onSizeChanged computes the destination rectangle, and
 * onDraw maps the whole bitmap into that rectangle. If decoding returns null, nothing is computed
 * or drawn.
 */
package com.lanvanix.signage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class IntroPosterView(context: Context) : View(context) {
    private val poster: Bitmap? = context.assets.open("intro/poster.jpg").use {
        BitmapFactory.decodeStream(
            it, null, BitmapFactory.Options().apply { inSampleSize = 2 },
        )
    }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val source = poster ?: return
        // Scale to cover the whole view, centred.
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
        val drawnWidth = source.width * scale
        val drawnHeight = source.height * scale
        target.set(
            (width - drawnWidth) / 2f,
            (height - drawnHeight) / 2f,
            (width + drawnWidth) / 2f,
            (height + drawnHeight) / 2f,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A null source rectangle maps the whole bitmap onto target, and any part outside the view
        // is clipped.
        poster?.let { canvas.drawBitmap(it, null, target, paint) }
    }
}
