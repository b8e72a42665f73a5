/*
 * Drives MainActivity's menu dialog under Robolectric and checks where each entry leads. Page
 * entries are checked through the gotoPage commands recorded as scripts injected into the WebView,
 * and the other entries through the intents the activity starts. Each test resets Stage and saves
 * a profile before starting MainActivity: an e-mail account for the first two tests and an
 * anonymous one for the guest test. The helpers open the menu again for every press and then let
 * the main looper and pending downloads finish before any assertion reads the results.
 */
package com.eldaro.moondrops

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Before
    fun setUp() = Stage.reset()

    @Test
    fun menuEntriesOpenPagesAndScreens() {
        Stage.signIn()
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        assertEquals("LOG OUT", openMenu(main).findViewById<TextView>(R.id.btn_logout).text.toString())
        // Each page entry is judged by the data of the newest gotoPage command, so every press has
        // to replace it: pressing preferences and then indicators must read page-preferences and
        // then page-indicator.
        for ((id, page) in listOf(R.id.btn_preferences to "page-preferences", R.id.btn_indicators to "page-indicator", R.id.btn_alerts to "page-alert")) {
            press(main, id)
            assertEquals(page, Stage.lastInjected(main, "gotoPage"))
        }
        press(main, R.id.btn_howto)
        // nextStartedActivity removes intents from the queue in the order they were started, so
        // each call to started reads the intent from the press just before it.
        assertEquals(OnboardingActivity::class.java.name, started(main).component?.className)
        press(main, R.id.btn_support)
        val mail = started(main)
        // Action and data are paired so that one assertion covers both: a SENDTO action with an
        // empty mailto URI, with the address carried in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("mailto:"), mail.action to mail.data)
        assertArrayEquals(arrayOf(MDGlobals.supportEmailUrl), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        press(main, R.id.btn_legals)
        assertEquals(Intent.ACTION_VIEW to Uri.parse(MDGlobals.legalsUrl), started(main).let { it.action to it.data })
        press(main, R.id.btn_app) // no app handles otherAppUrl here: its store page opens
        assertEquals(Intent.ACTION_VIEW to Uri.parse(MDGlobals.otherAppSchema), started(main).let { it.action to it.data })
    }

    @Test
    fun logOutRemovesAlertsTokenAccountAndProfile() {
        val profile = Stage.signIn()
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        // These two topics stand in for existing alert subscriptions; model.alerts holds them
        // joined by a comma, so logging out has something to unsubscribe.
        val topics = listOf("4h.tmenu.2_40", "1d.tmenu.3")
        topics.forEach { FirebaseMessaging.getInstance().subscribeToTopic(it) }
        main.model.alerts = topics.joinToString(",")
        press(main, R.id.btn_logout)
        // Logging out asks for confirmation first. Stage.click presses the positive button and
        // waits, and only after that are the alerts and topics cleared.
        assertEquals("Confirm log out?", Stage.title())
        Stage.click()
        assertEquals("", main.model.alerts)
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.intersect(topics).isEmpty())
        val intent = started(main)
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("logout", false))

        // The FCM token is still in the user's tokens array after the confirmation. It is gone
        // only after LoginActivity has been built from the captured intent and the looper has run.
        assertTrue(profile.fcmToken in tokens(profile.userID))
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        Stage.idle()
        assertFalse(profile.fcmToken in tokens(profile.userID))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The local profile is kept, but both its email and its userID are blank.
        val local = MDStorage.retrieveUserProfile()!!
        assertEquals("" to "", local.email to local.userID)
    }

    @Test
    fun guestIsSentToSignUpStillSignedIn() {
        // idle runs the main looper so the anonymous sign-in task has completed before result is
        // read.
        val guest = FirebaseAuth.getInstance().signInAnonymously().also { Stage.idle() }.result!!.user!!
        MDStorage.saveUserProfile(UserProfile(guest.uid, "", true, "token-guest"))
        // This is the same value LoginActivity stores once the tutorial returns its result, as
        // OnboardingTest shows.
        MDStorage.saveValue("true", "onboarding_seen")
        val main = Stage.startMain()
        assertEquals("SIGN UP", openMenu(main).findViewById<TextView>(R.id.btn_logout).text.toString())
        press(main, R.id.btn_logout)
        val intent = started(main)
        assertTrue(intent.getBooleanExtra("signup", false))
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        Stage.idle()
        // Sign-up keeps the guest account: LoginActivity stays open, the uid is unchanged and the
        // sign-up radio button is preselected.
        assertFalse(login.isFinishing)
        assertEquals(guest.uid, FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals(R.id.radio_signup, login.findViewById<RadioGroup>(R.id.radiogroup_signup_login).checkedRadioButtonId)
    }

    /**
     * Clicks the menu button and casts the newest dialog; the cast fails if the click showed some
     * other kind of dialog.
     */
    private fun openMenu(main: MainActivity): MenuDialog {
        main.findViewById<View>(R.id.btn_menu).performClick()
        return ShadowDialog.getLatestDialog() as MenuDialog
    }

    /**
     * Opens a fresh menu before every press, so no press depends on a dialog that an earlier entry
     * may have closed.
     */
    private fun press(main: MainActivity, id: Int) {
        openMenu(main).findViewById<View>(id).performClick()
        Stage.awaitDownloads()
    }

    private fun started(main: MainActivity): Intent = shadowOf(main).nextStartedActivity

    /**
     * Reads result straight off the get() task, which assumes the Firestore read has already
     * completed; the unchecked cast treats the tokens field as a list of strings.
     */
    @Suppress("UNCHECKED_CAST")
    private fun tokens(uid: String) = FirebaseFirestore.getInstance().collection(MDGlobals.usersCollection)
        .document(uid).get().result!!.data!!["tokens"] as List<String>
}
