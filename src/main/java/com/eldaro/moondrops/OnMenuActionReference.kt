package com.eldaro.moondrops

internal class OnMenuActionReference(private val activity:MainActivity):Function2<MenuDialog, Int, Unit> {
    override fun invoke(p1:MenuDialog, p2:Int) {
        return activity.onMenuAction(p1, p2)
    }
}
