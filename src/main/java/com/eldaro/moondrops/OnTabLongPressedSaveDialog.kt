/*
 * Sets up a confirmation dialog whose OK button sends saveFavs with the base string given at
 * construction through injectJsCommand; Cancel does nothing.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.AlertBuilder

internal class OnTabLongPressedSaveDialog(private val activity:MainActivity, private val base:String):(AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder:AlertBuilder<*>) {
        alertBuilder.negativeButton(android.R.string.cancel) { }
        alertBuilder.positiveButton(android.R.string.ok) { activity.injectJsCommand("saveFavs", base) }
    }
}
