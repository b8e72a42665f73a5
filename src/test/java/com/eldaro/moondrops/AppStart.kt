/*
 * Drives the real launch path in Robolectric and prints each screen's visible view tree to the
 * test log. The first run checks that login opens on the sign-up tab and requests onboarding for a
 * result. The signed-in run checks that login forwards straight to MainActivity and finishes.
 */
package com.eldaro.moondrops

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, as Android does it: App from the manifest, then the launcher activity and each
 * activity it starts, printing what each screen shows. `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Before
    fun setUp() = Stage.reset()

    @Test
    fun firstRunShowsLoginWithSignUpThenOnboarding() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Runs queued main-looper tasks so asynchronous setup completes before the screen is
        // printed.
        idle()
        printScreen(login)
        assertEquals(R.id.radio_signup, login.findViewById<RadioGroup>(R.id.radiogroup_signup_login).checkedRadioButtonId)
        assertEquals(MDGlobals.appVersion, FirebaseRemoteConfig.getInstance().getString(MDGlobals.remoteConfigKey))

        val onboardingIntent = shadowOf(login).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, onboardingIntent.intent.component?.className)
        assertEquals(LoginActivity.REQ_ONBOARDING, onboardingIntent.requestCode)
        // Robolectric only records started activities, so the captured intent is replayed into a
        // new activity by hand.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, onboardingIntent.intent).setup().get()
        idle()
        printScreen(onboarding)
        assertTrue(onboarding.findViewById<View>(R.id.btn_signup).isShown)
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        // With a stored profile and the onboarding flag set, login forwards to main instead of
        // showing its own screen.
        Stage.signIn()
        MDStorage.saveValue("true", "onboarding_seen")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        printScreen(main)
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Prints the activity and the id and text of each visible view. */
        fun printScreen(activity: Activity) {
            println("== ${activity.javaClass.simpleName}")
            printViews(activity.window.decorView, "  ")
        }

        private fun printViews(view: View, indent: String) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.visibility != View.VISIBLE) return
            // getResourceEntryName throws for an id with no resource entry, such as a generated
            // one; runCatching turns that into no id.
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.text?.toString()
            // Views with neither an id nor text are not printed, but their children are still
            // walked.
            if (id != null || !text.isNullOrEmpty()) {
                println(indent + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
            }
            // Each level of depth adds two spaces of indent.
            if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
        }
    }
}
