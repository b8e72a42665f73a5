/*
 * Builds the premium bottom sheet. onCreate inflates the layout, forces the sheet fully open,
 * fills in the prices and plan status, and sends every button click to the caller's onAction. The
 * caller then drives the sheet through toggleProgress, togglePurchaseButton and the showPurchase
 * methods. These look their views up again on each call and do nothing when a view is not found.
 */
package com.eldaro.moondrops

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom-sheet premium menu, like MenuDialog: every button reports its view id to onAction, which
 * decides what happens next. price and price2 are the prices of the premium and premium plus plans;
 * subStatus is the user's current plan (0 none, 1 premium, 2 premium plus).
 */
class PremiumDialog(context: Context, private val price: String, private val price2: String, private val subStatus: Int,
                    val onAction: (dialog: PremiumDialog, btnId: Int) -> Unit): BottomSheetDialog(context, R.style.AppTheme_Menu) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        findViewById<LinearLayout>(R.id.prem_view_layout).setBackgroundColor(ContextCompat.getColor(context, MDGlobals.themeClr))

        val bottomSheet = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // A MATCH_PARENT height together with STATE_EXPANDED and skipCollapsed makes the sheet
        // open at full height and close from there without stopping half-collapsed.
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true

        findViewById<TextView>(R.id.prem_price).text = "$price per month"
        findViewById<TextView>(R.id.prem_price2).text = "$price2 per month"
        // Any value other than 1 or 2, including 0 or a negative number, shows FREE.
        findViewById<TextView>(R.id.prem_status).text = when (subStatus) {
            1 -> "PREMIUM ACTIVE"
            2 -> "PREMIUM PLUS ACTIVE"
            else -> "FREE"
        }

        // The close icon and the terms and privacy links share this path with the purchase
        // buttons. onAction must therefore tell them apart by id, because these listeners never
        // dismiss the dialog themselves.
        arrayOf(R.id.prem_btn_close, R.id.btn_purchase, R.id.btn_purchase_plus, R.id.btn_purchase3,
                R.id.btn_purchase4, R.id.btn_terms, R.id.btn_privacy).forEach { id ->
            findViewById<View>(id).setOnClickListener { onAction(this, id) }
        }
        findViewById<ImageView>(R.id.prem_btn_close).setColorFilter(ContextCompat.getColor(context, MDGlobals.textClr))
    }

    fun toggleProgress(busy: Boolean) {
        findViewById<ProgressBar>(R.id.prem_progress)?.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Disables both purchase buttons while a purchase is under way.
     */
    fun togglePurchaseButton(busy: Boolean) {
        findViewById<Button>(R.id.btn_purchase)?.isEnabled = !busy
        findViewById<Button>(R.id.btn_purchase_plus)?.isEnabled = !busy
    }

    fun showPurchaseEnabled(label: String) = showEnabled(R.id.btn_purchase, label)

    fun showPurchase2Enabled(label: String) = showEnabled(R.id.btn_purchase_plus, label)

    /**
     * Sets the label and disables the button, so the text is shown but the button cannot be
     * tapped.
     */
    private fun showEnabled(buttonId: Int, label: String) {
        findViewById<Button>(buttonId)?.apply {
            text = label
            isEnabled = false
        }
    }
}
