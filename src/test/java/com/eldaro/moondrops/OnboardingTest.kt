/*
 * Walks the four-page onboarding tutorial under Robolectric in two ways: first as LoginActivity
 * launches it for a result on a first run, then as opened without that intent. Each page's number,
 * title lines, stripped content and looping video player are checked while the next button
 * advances the pager. The tutorial itself does not write the onboarding flag; LoginActivity does
 * when it receives the result, so the test hands that result back by hand. The second half drives
 * the activity lifecycle to check that players play again after a stop and are released on
 * destroy.
 */
package com.eldaro.moondrops

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.SlowViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun setUp() = Stage.reset()

    @Test
    fun firstRunWalksFourVideoPagesAndRecordsItWasSeen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // After a reset there is no onboarding_seen value, so LoginActivity starts the tutorial
        // for a result; its intent is reused so the tutorial gets the same extras.
        val started = shadowOf(login).nextStartedActivityForResult
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, started.intent).setup().get()
        Stage.idle()
        val pager = onboarding.findViewById<SlowViewPager>(R.id.pager)
        val adapter = pager.adapter as OnboardingActivity.OnboardingAdapter
        val titles = onboarding.resources.getStringArray(R.array.onboarding_titles)
        val content = onboarding.resources.getStringArray(R.array.onboarding_content)
        val videos = listOf(R.raw.coinpairs2, R.raw.indicators2, R.raw.filters2, R.raw.timeframes2)
        assertEquals(4, adapter.count)
        // Each pass ends by clicking next and idling, so at the top of the loop the pager must be
        // on page i; the fourth click finishes the activity instead of turning the page.
        for (i in 0 until 4) {
            assertEquals(i, pager.currentItem)
            val page = adapter.fragments[i] as OnboardingActivity.OnboardingFragment
            val view = page.requireView()
            fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
            assertEquals("${i + 1}", text(R.id.txt_num))
            // A title containing a newline is split over two views: the second line goes to
            // txt_title2B, which is visible only when a second line exists.
            val lines = titles[i].split("\n")
            assertEquals(lines[0], text(R.id.txt_title))
            assertEquals(lines.size > 1, view.findViewById<View>(R.id.txt_title2B).visibility == View.VISIBLE)
            if (lines.size > 1) assertEquals(lines[1], text(R.id.txt_title2B))
            // Content strings contain HTML tags but the view shows only their text, so tags are
            // removed before comparing: "<b>Pick</b> a pair" becomes "Pick a pair".
            assertEquals(content[i].replace(Regex("<[^>]+>"), ""), text(R.id.txt_content))
            val player = shadowOf(page.player)
            // Each page's source is an android.resource URI built from the package name and that
            // page's raw resource id from videos, in page order.
            assertEquals(DataSource.toDataSource(onboarding, Uri.parse("android.resource://${onboarding.packageName}/${videos[i]}")), player.dataSource)
            assertEquals(State.STARTED, player.state)
            assertTrue(page.player.isLooping)
            onboarding.findViewById<View>(R.id.btn_next).performClick()
            Stage.idle()
        }
        assertTrue(onboarding.isFinishing)
        // Finishing alone leaves the flag unset; it appears only once LoginActivity has received
        // the result below.
        assertNull(MDStorage.retrieveValue("onboarding_seen"))
        shadowOf(login).receiveResult(started.intent, shadowOf(onboarding).resultCode, shadowOf(onboarding).resultIntent)
        assertEquals("true", MDStorage.retrieveValue("onboarding_seen"))

        // The menu's "how to" later: the same tutorial, without the sign-up button.
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        assertFalse(controller.get().findViewById<View>(R.id.btn_signup).isShown)
        // Leaving and coming back plays the page again (a device's player errors on invalid calls);
        // closing releases every page's player.
        val pages = (controller.get().findViewById<SlowViewPager>(R.id.pager).adapter as OnboardingActivity.OnboardingAdapter)
                .fragments.map { shadowOf((it as OnboardingActivity.OnboardingFragment).player) }
        pages.forEach { it.invalidStateBehavior = InvalidStateBehavior.EMULATE }
        // Only page 0, the current page after setup, is expected to be playing again after the
        // return.
        controller.pause().stop().restart().start().resume()
        assertEquals(State.STARTED, pages[0].state)
        controller.pause().stop().destroy()
        // distinct() shrinking to a single END means every page's player has reached END; a player
        // left in any other state would add a second entry.
        assertEquals(listOf(State.END), pages.map { it.state }.distinct())
    }
}
