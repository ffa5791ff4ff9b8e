/*
 * Moves an AlertDialog's content into an OrientedDialogLayout on a transparent full-screen window,
 * so the whole dialog can be drawn rotated, and restyles its buttons with state-based colours. A
 * second apply on the same dialog finds the wrapper by TAG and only changes the angle. apply does
 * nothing while the content view has no children. Once the wrapper is in place, D-pad key presses
 * on the dialog are routed to the wrapper's moveFocus.
 */
package com.lanvanix.signage

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton

object OrientedDialogs {
    const val TAG = "sbsig-oriented-dialog"
    /**
     * The tag OrientedDialogLayout sets on its stage.
     */
    const val STAGE_TAG = "sbsig-oriented-dialog-stage"
    private val focused = intArrayOf(android.R.attr.state_focused)
    private val pressed = intArrayOf(android.R.attr.state_pressed)
    private val disabled = intArrayOf(-android.R.attr.state_enabled)
    private val normal = IntArray(0)
    /**
     * Selectors pick the first entry that matches, so disabled wins over pressed, which wins over
     * focused. The empty set matches anything, so it must stay last. The colour arrays below
     * follow this same index order.
     */
    private val states = arrayOf(disabled, pressed, focused, normal)

    fun styleControl(button: Button) {
        val blue = Color.rgb(7, 31, 62)
        // Removes the press elevation animation and any tint, so the state drawable below shows as
        // built.
        button.stateListAnimator = null
        button.backgroundTintList = null
        button.background = StateListDrawable().apply {
            addState(disabled, controlShape(button, Color.rgb(25, 43, 65), Color.rgb(54, 72, 94), 1))
            addState(pressed, controlShape(button, Color.rgb(157, 219, 255), Color.WHITE, 3))
            addState(focused, controlShape(button, Color.rgb(226, 245, 255), Color.rgb(60, 188, 255), 3))
            addState(normal, controlShape(button, Color.rgb(25, 52, 82), Color.rgb(71, 99, 129), 1))
        }
        val colors = intArrayOf(Color.rgb(149, 167, 185), blue, blue, Color.WHITE)
        button.setTextColor(ColorStateList(states, colors))
        button.isAllCaps = false
        // Both the text view and the view minimum widths are cleared, so weighted buttons in a row
        // can shrink to equal shares.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = button.dp(44)
        button.textSize = 15f
        button.isFocusable = true
        button.setPadding(button.dp(12), button.dp(5), button.dp(12), button.dp(5))
        (button as? CompoundButton)?.buttonTintList = ColorStateList(states, intArrayOf(
            Color.GRAY, blue, blue, Color.rgb(158, 219, 255)
        ))
    }

    private fun controlShape(
        button: Button,
        fillColor: Int,
        strokeColor: Int,
        strokeWidth: Int
    ) = GradientDrawable().apply {
        setColor(fillColor)
        cornerRadius = button.dp(8).toFloat()
        // The floor keeps the stroke at least one pixel wide at low densities.
        setStroke(button.dp(strokeWidth).coerceAtLeast(1), strokeColor)
    }

    fun apply(dialog: AlertDialog, angle: Int, systemUi: Int) {
        // Other angles, including 180, leave the dialog untouched.
        if (angle !in setOf(0, 90, 270)) return
        val window = dialog.window ?: return
        val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        var wrapper = content.findViewWithTag<OrientedDialogLayout>(TAG)
        if (wrapper != null) {
            wrapper.setAngle(angle)
            return
        }
        if (content.childCount == 0) return
        // Snapshot the children before removeAllViews, which detaches them so the wrapper can
        // re-add them; a view with a parent cannot be added again.
        val originals = List(content.childCount) { content.getChildAt(it) }
        // This order sets the buttons' placement in the new row and their focus order. Buttons
        // missing or not visible are dropped.
        val buttons = listOf(
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_POSITIVE
        ).mapNotNull(dialog::getButton).filter { it.visibility == View.VISIBLE }
        // Parents must be read before the buttons are removed from them.
        val oldActionRows = buttons.mapNotNull { it.parent as? ViewGroup }.distinct()

        // Move the buttons out of their rows, then hide rows left without
        // nested groups that are not among the original children.
        buttons.forEach { button ->
            (button.parent as? ViewGroup)?.removeView(button)
            styleControl(button)
        }
        oldActionRows
            .filter { it !in originals && (0 until it.childCount).all { i -> it.getChildAt(i) !is ViewGroup } }
            .forEach { it.visibility = View.GONE }

        content.removeAllViews()
        wrapper = OrientedDialogLayout(content.context, originals, buttons).apply { tag = TAG }
        content.setPadding(0, 0, 0, 0)
        // The wrapper now holds all original children inside its card.
        content.addView(wrapper, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // The transparent background and zero decor padding leave only the card visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setPadding(0, 0, 0, 0)
        window.decorView.systemUiVisibility = systemUi
        // Full-screen dialog window so the rotated stage can fill the display.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        wrapper.setAngle(angle)
        // Posted so focus is requested after layout, and only outside touch mode.
        wrapper.post { if (!wrapper.isInTouchMode) wrapper.focusFirst() }
        // Only key-down events are handled. Unmoved keys return false, so the dialog's normal key
        // handling, such as back, still runs.
        dialog.setOnKeyListener { _, key, event ->
            event.action == KeyEvent.ACTION_DOWN && wrapper.moveFocus(dialog.currentFocus, key)
        }
    }

    /**
     * Same rounding as the layout's dp helper.
     */
    private fun View.dp(value: Int) = (resources.displayMetrics.density * value + 0.5f).toInt()
}
