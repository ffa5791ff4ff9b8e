/*
 * Decorative view that repaints the logo on every draw, using its current size and screen density.
 * The orientation is fixed at construction, and the view is hidden from accessibility services.
 */
package com.lanvanix.signage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * The extra portrait parameter means the view lacks the standard XML inflation constructors, so it
 * must be created in code.
 */
@SuppressLint("ViewConstructor")
class SignageBrandView(context: Context, private val portrait: Boolean) : View(context) {
    private val painter = SignageBrandPainter(context)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        painter.draw(
            canvas,
            width.toFloat(),
            height.toFloat(),
            portrait,
            resources.displayMetrics.density,
        )
    }
}
