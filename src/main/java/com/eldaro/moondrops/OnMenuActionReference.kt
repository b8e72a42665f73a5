/*
 * Forwards a menu dialog's button choice, with its id, to the activity's onMenuAction.
 */
package com.eldaro.moondrops

internal class OnMenuActionReference(private val activity:MainActivity):(MenuDialog, Int) -> Unit {
    override fun invoke(dialog:MenuDialog, btnId:Int) {
        activity.onMenuAction(dialog, btnId)
    }
}
