/*
 * A bottom-sheet menu dialog that sends every tap to one callback. onCreate inflates the layout,
 * colours it from MDGlobals, forces the sheet open at full height, then styles the nine option
 * views for dark or light mode. Each option's click, and the close icon's click, is passed to
 * onAction with the dialog and the tapped view's id, so the caller decides what each id does and
 * whether to dismiss. setLogoutText relabels the last option and needs the content view that
 * onCreate sets.
 */
package com.eldaro.moondrops

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * onAction gets this dialog and the clicked view's R.id value. The dialog never dismisses itself
 * on a tap.
 */
class MenuDialog(context: Context, val onAction: (dialog: MenuDialog, btnId: Int) -> Unit): BottomSheetDialog(context, R.style.AppTheme_Menu) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // MDGlobals.themeClr and textClr are used as colour resource ids and resolved against the
        // dialog's context.
        val bgClr = ContextCompat.getColor(context, MDGlobals.themeClr)
        val txtClr = ContextCompat.getColor(context, MDGlobals.textClr)

        findViewById<LinearLayout>(R.id.menu_view_layout).setBackgroundColor(bgClr)

        // Bottom sheet setup
        val bottomSheet = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // MATCH_PARENT together with isFitToContents = false lets the expanded sheet fill the
        // screen instead of stopping at its content height.
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isFitToContents = false
        // With skipCollapsed, dragging the sheet down hides it instead of leaving it in the
        // collapsed state.
        behavior.skipCollapsed = true

        // Radio button setup
        val btns = arrayOf(
            findViewById<TextView>(R.id.btn_premium),
            findViewById<TextView>(R.id.btn_preferences),
            findViewById<TextView>(R.id.btn_indicators),
            findViewById<TextView>(R.id.btn_alerts),
            findViewById<TextView>(R.id.btn_howto),
            findViewById<TextView>(R.id.btn_support),
            findViewById<TextView>(R.id.btn_legals),
            findViewById<TextView>(R.id.btn_app),
            findViewById<TextView>(R.id.btn_logout)
        )

        Log.d("MenuDialog", "logout text: " + findViewById<TextView>(R.id.btn_logout).text)

        // Dark mode is read once at creation, so a later mode change does not restyle an open
        // dialog.
        btns.forEach { btn ->
            if (MDGlobals.isDarkMode) {
                btn.background = ContextCompat.getDrawable(context, R.drawable.radio_bg_darkmode)
                btn.setTextAppearance(R.style.AppTheme_Button_Menu_Dark)
            } else {
                btn.background = ContextCompat.getDrawable(context, R.drawable.radio_bg)
                btn.setTextAppearance(R.style.AppTheme_Button_Menu)
            }
            btn.setOnClickListener {
                onAction(this, btn.id)
            }
        }

        // The close icon goes through the same callback with R.id.btn_close, so closing is left to
        // the caller.
        findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            onAction(this, findViewById<ImageView>(R.id.btn_close).id)
        }

        // Tint the close button and status label with the text color
        findViewById<ImageView>(R.id.btn_close).setColorFilter(txtClr)
        findViewById<TextView>(R.id.status_option).setTextColor(txtClr)
    }

    /**
     * Call this only after the dialog has been created, because the lookup needs the content set
     * in onCreate.
     */
    fun setLogoutText(label: String) {
        val textView = findViewById<TextView>(R.id.btn_logout)
        textView.text = label
        Log.d("MenuDialog", "logout text2: " + findViewById<TextView>(R.id.btn_logout).text)
    }
}
