/*
 * Wraps a dialog's original content views and its action buttons in a rounded card that sits
 * inside a stage frame, which can be rotated so the dialog can be drawn at a quarter turn. When
 * the stage is rotated, onMeasure swaps the width and height it gives the stage. It caps the card
 * at 690×660 dp with 12 dp clear on each side, and switches the button row between a row and a
 * column by card width; onLayout then centres the stage. Focus is moved by hand: controls() lists
 * the usable buttons in tree order, and moveFocus steps through that list.
 */
package com.lanvanix.signage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

class OrientedDialogLayout(
    context: Context,
    originals: List<View>,
    private val buttons: List<Button>
) : FrameLayout(context) {
    /**
     * OrientedDialogs publishes this tag as STAGE_TAG; rotation is applied to this frame, not to
     * the outer layout.
     */
    private val stage = FrameLayout(context).apply { tag = OrientedDialogs.STAGE_TAG }
    private val card = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Stays null until the first measure pass decides the button layout; moveFocus refuses
     * left/right keys while it is null.
     */
    private var stacked: Boolean? = null
    /**
     * -1 means no angle has been set yet, so the first setAngle call with 0, 90 or 270 is never
     * skipped by its equality check.
     */
    private var angle = -1

    init {
        // The stage's unrotated box can be larger than this view in one axis, so children must be
        // allowed to draw outside this view's bounds.
        clipChildren = false
        clipToPadding = false
        addView(stage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        card.background = GradientDrawable().apply {
            setColor(Color.rgb(14, 34, 61))
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), Color.rgb(61, 91, 122))
        }
        // Clips the card's children to the rounded outline of its background.
        card.clipToOutline = true
        stage.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val body = FrameLayout(context)
        // Zero height with weight 1 lets the body take whatever height the action row leaves.
        card.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val actions = LinearLayout(context).apply {
            setPadding(dp(12), dp(4), dp(12), dp(10))
        }
        card.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        originals.forEach { body.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        buttons.forEach(actions::addView)
    }

    /**
     * Rounds to the nearest pixel, e.g. 1 dp at density 1.5 gives 1.5 + 0.5 = 2.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rotates the stage about its pivot and asks for a new layout, because onMeasure swaps the
     * stage's dimensions for any nonzero angle.
     */
    fun setAngle(value: Int) {
        if (angle == value) return
        angle = value
        stage.rotation = value.toFloat()
        requestLayout()
    }

    /**
     * Walks the card depth-first in child order and skips any hidden or disabled subtree. It keeps
     * only focusable Buttons, including subclasses such as CheckBox, so the list order is the
     * focus order.
     */
    private fun controls(): List<Button> {
        val result = mutableListOf<Button>()
        fun collect(view: View) {
            if (!view.isShown || !view.isEnabled) return
            when (view) {
                is Button -> if (view.isFocusable) result += view
                is ViewGroup -> repeat(view.childCount) { collect(view.getChildAt(it)) }
            }
        }
        collect(card)
        return result
    }

    fun focusFirst() {
        controls().firstOrNull()?.requestFocus()
    }

    /**
     * Up/down step through every control, with no wrap at either end. The result is true when
     * focus was moved and the key is consumed. If current is not in the list, its index is -1:
     * down lands on item 0, and up is clamped to item 0.
     */
    fun moveFocus(current: View?, key: Int): Boolean {
        // Left/right only move between action buttons laid out side by side.
        val delta = when (key) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val owned = buttons.any { it === current }
                // Also refuses while stacked is null, before the first measure.
                if (!owned || stacked != false) return false
                -1
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val owned = buttons.any { it === current }
                if (!owned || stacked != false) return false
                1
            }
            KeyEvent.KEYCODE_DPAD_UP -> -1
            KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> return false
        }
        val order = controls()
        if (order.isEmpty()) return false
        val index = order.indexOfFirst { it === current }
        val next = (index + delta).coerceIn(order.indices)
        order[next].requestFocus()
        return true
    }

    /**
     * Example at density 1 on a 1920×1080 view with angle 90: the stage is 1080×1920, and the card
     * is min(690, 1056) = 690 wide by min(660, 1896) = 660 high. With three buttons the threshold
     * is 550, so 690 keeps them in a row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val rotated = angle != 0
        val stageWidth = if (rotated) height else width
        val stageHeight = if (rotated) width else height
        // The floor of 1 keeps the size positive when less than 24 dp is available.
        val targetWidth = min(dp(690), (stageWidth - dp(24)).coerceAtLeast(1))
        val targetHeight = min(dp(660), (stageHeight - dp(24)).coerceAtLeast(1))
        (card.layoutParams as LayoutParams).apply {
            this.width = targetWidth
            this.height = targetHeight
        }
        val shouldStack = targetWidth < dp(if (buttons.size > 2) 550 else 410)
        // Button layout params are rebuilt only when the stack decision flips, not on every
        // measure pass.
        if (stacked != shouldStack) {
            stacked = shouldStack
            (card.getChildAt(1) as LinearLayout).apply {
                orientation = if (shouldStack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                buttons.forEachIndexed { index, button ->
                    button.layoutParams = (if (shouldStack) {
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    } else {
                        // A horizontal row gives each button an equal weighted share.
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    }).apply {
                        // Stacked buttons get a 4 dp gap above; buttons in a row get a 6 dp gap on
                        // the left; the first button gets neither.
                        if (index > 0 && shouldStack) topMargin = dp(4)
                        if (index > 0 && !shouldStack) leftMargin = dp(6)
                    }
                }
            }
        }
        // The stage may be larger than this view in one axis; onLayout centres it, and the
        // rotation drawn about its centre brings it back within the view.
        stage.measure(
            MeasureSpec.makeMeasureSpec(stageWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(stageHeight, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Example: a 1920×1080 view with a 1080×1920 stage gives x = 420 and y = -420.
        val x = (right - left - stage.measuredWidth) / 2
        val y = (bottom - top - stage.measuredHeight) / 2
        stage.layout(x, y, x + stage.measuredWidth, y + stage.measuredHeight)
    }
}
