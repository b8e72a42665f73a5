/*
 * Makes every page scroll slower by swapping ViewPager's private scroller for a SlowScroller. The
 * constructor uses reflection to reach the private scroller field and the static interpolator,
 * then installs a scroller that keeps the same easing curve and stretches each requested duration.
 */
package androidx.viewpager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A ViewPager whose page changes scroll SLOWDOWN times slower than ViewPager's own.
 */
class SlowViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    init {
        // ViewPager keeps its scroller private, so it is swapped for a slower one.
        val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
        scrollerField.isAccessible = true
        // The interpolator is a static field, so get(null) reads it without an instance.
        val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
        interpolatorField.isAccessible = true
        scrollerField.set(this, SlowScroller(context, interpolatorField.get(null) as Interpolator))
    }

    private class SlowScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // With SLOWDOWN at 3, a requested 250 ms scroll runs for 750 ms.
            super.startScroll(startX, startY, dx, dy, duration * SLOWDOWN)
        }
    }

    companion object {
        const val SLOWDOWN = 3
    }
}
