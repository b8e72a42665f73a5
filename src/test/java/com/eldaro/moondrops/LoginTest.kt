/*
 * Robolectric tests of LoginActivity's sign-up, log-in, guest, password reset and web subscription
 * paths. Each test fills the three fields and clicks a button through enter, then lets queued work
 * finish with Stage.idle. It checks the auth user, the profile saved by MDStorage, the users_fx
 * and subscriptions_fx documents, and which activity was started. account creates a user
 * beforehand and signs out, so the screen always starts signed out.
 */
package com.eldaro.moondrops

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val auth = FirebaseAuth.getInstance()
    private val store = FirebaseFirestore.getInstance()
    /**
     * This device's instance id token, expected in the profile, in fcm_token_a and in the tokens
     * list.
     */
    private val token get() = FirebaseInstanceId.getInstance().instanceId.result!!.token
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        Stage.reset()
        // Set in every test, as in the signed-in start, so onboarding is not part of these flows.
        MDStorage.saveValue("true", "onboarding_seen")
    }

    /**
     * Builds and resumes the screen, then idles so start-up work finishes. The intent carries
     * extras such as logout and signup.
     */
    private fun login(intent: Intent? = null) =
            Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().also { Stage.idle() }

    /**
     * confirm defaults to password so sign-up passes its check unless a test supplies another
     * value. All three fields are set even for log-in.
     */
    private fun LoginActivity.enter(id: Int, email: String, password: String, confirm: String = password) {
        findViewById<EditText>(R.id.edit_email).setText(email)
        findViewById<EditText>(R.id.edit_password).setText(password)
        findViewById<EditText>(R.id.edit_confirm).setText(confirm)
        findViewById<View>(id).performClick()
        Stage.idle()
    }

    /**
     * The class name of the next recorded start, or null if there is none. Each call consumes one
     * recorded start.
     */
    private fun opened(activity: LoginActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** An account made beforehand, signed out again; returns its uid. */
    private fun account(email: String, password: String = "secret1"): String =
            auth.createUserWithEmailAndPassword(email, password).result!!.user!!.uid.also { auth.signOut() }

    /**
     * path is collection/document, for example users_fx/uid. Returns null when the document does
     * not exist.
     */
    private fun remote(path: String) = store.collection(path.substringBefore('/')).document(path.substringAfter('/')).get().result!!.data

    @Test
    fun signUpCreatesAccountSavesProfileAndOpensMain() {
        val screen = login()
        screen.enter(R.id.btn_register, "new@example.com", "secret1")
        val user = auth.currentUser!!
        assertEquals("new@example.com", user.email)
        val profile = MDStorage.retrieveUserProfile()!!
        assertEquals(listOf(user.uid, "new@example.com", false, token),
                listOf(profile.userID, profile.email, profile.isAnon, profile.fcmToken))
        val doc = remote("users_fx/${user.uid}")!!
        // A new account's tokens list holds only this device's token.
        assertEquals(listOf("new@example.com", token, listOf(token)), listOf(doc["email"], doc["fcm_token_a"], doc["tokens"]))
        assertEquals(MainActivity::class.java.name, opened(screen))
    }

    @Test
    fun logInSignsInAndOpensMain() {
        val uid = account("known@example.com")
        val screen = login()
        // Log-in does not check the confirm field, so an empty one is accepted.
        screen.enter(R.id.btn_login, "known@example.com", "secret1", "")
        assertEquals(uid, auth.currentUser!!.uid)
        assertEquals(uid, MDStorage.retrieveUserProfile()!!.userID)
        assertEquals(MainActivity::class.java.name, opened(screen))
    }

    @Test
    fun guestGetsAnonymousAccountAndOpensMain() {
        val screen = login()
        screen.findViewById<View>(R.id.btn_skip).performClick()
        Stage.idle()
        val user = auth.currentUser!!
        assertTrue(user.isAnonymous)
        val profile = MDStorage.retrieveUserProfile()!!
        assertEquals(listOf(user.uid, true, token), listOf(profile.userID, profile.isAnon, profile.fcmToken))
        // Guests get a users_fx document too, keyed by their uid.
        assertEquals(user.uid, remote("users_fx/${user.uid}")!!["user_id"])
        assertEquals(MainActivity::class.java.name, opened(screen))
    }

    @Test
    fun forgotPasswordSendsReset() {
        account("forgot@example.com")
        resetFor(login(), "forgot@example.com")
        assertEquals("Reset password sent", Stage.title())
    }

    private fun resetFor(screen: LoginActivity, email: String) {
        screen.findViewById<View>(R.id.btn_forgot_password).performClick()
        assertEquals("Forgotten password", Stage.title())
        Stage.dialog()!!.findViewById<EditText>(R.id.edit_reset).setText(email)
        Stage.click()
    }

    @Test
    fun badInputShowsItsAlertAndCreatesNoAccount() {
        account("taken@example.com")
        val screen = login()
        screen.enter(R.id.btn_register, "not-an-email", "secret1")
        assertEquals("Invalid email", Stage.title())
        // Each bad input gets its own alert title: a malformed email, an empty password, and a
        // confirm field that does not match.
        screen.enter(R.id.btn_register, "a@example.com", "")
        assertEquals("Invalid password", Stage.title())
        screen.enter(R.id.btn_register, "a@example.com", "secret1", "secret2")
        assertEquals("Confirm password", Stage.title())
        assertNull(auth.currentUser)
        // Signing in with the typed details fails, which shows that no account was created.
        assertTrue(auth.signInWithEmailAndPassword("a@example.com", "secret1").exception != null)
        screen.enter(R.id.btn_login, "taken@example.com", "wrong")
        assertEquals("Auth sign in error", Stage.title())
        assertNull(auth.currentUser)
        // The reset dialog validates the address as well, refusing nobody@ as an invalid email.
        resetFor(screen, "nobody@")
        assertEquals("Invalid email", Stage.title())
        // None of the failure paths starts another activity.
        assertNull(opened(screen))
    }

    @Test
    fun guestSignUpLinksTheGuestAccount() {
        login().findViewById<View>(R.id.btn_skip).performClick()
        Stage.idle()
        val guest = auth.currentUser!!.uid
        // The logout and signup extras reopen login for the guest. Registering links the guest
        // account, so the uid stays the same.
        val screen = login(Intent().putExtra("logout", true).putExtra("signup", true))
        screen.enter(R.id.btn_register, "guest@example.com", "secret1")
        assertEquals(guest, auth.currentUser!!.uid)
        val profile = MDStorage.retrieveUserProfile()!!
        assertEquals(listOf(guest, "guest@example.com", false), listOf(profile.userID, profile.email, profile.isAnon))
        assertEquals("guest@example.com", remote("users_fx/$guest")!!["email"])
        assertEquals(MainActivity::class.java.name, opened(screen))
    }

    /** An account with a web subscription (and remote device tokens), then logged in from the screen. */
    private fun logInWithSubscription(email: String, expire: Date, tokens: List<String>): Pair<String, LoginActivity> {
        val uid = account(email)
        // merge keeps the account's other fields. status 1 with max_devices 2 describes an active
        // web subscription.
        store.collection("subscriptions_fx").document(uid).set(mapOf("status" to 1, "max_devices" to 2, "expire" to Timestamp(expire)), SetOptions.merge())
        store.collection("users_fx").document(uid).set(mapOf("tokens" to tokens), SetOptions.merge())
        val screen = login()
        screen.enter(R.id.btn_login, email, "secret1")
        return uid to screen
    }

    @Test
    fun validWebSubscriptionIsGrantedOnThisDevice() {
        val expire = Date(System.currentTimeMillis() + 30 * day)
        // This device's token is already listed, within the two-device limit.
        val (_, screen) = logInWithSubscription("web@example.com", expire, listOf(token))
        assertEquals("Subscription found", Stage.title())
        assertEquals(1, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        // The expiry is stored in secure storage as epoch milliseconds.
        assertEquals(expire.time, MDStorage.retrieveSecureLongValue("webSubscriptionExpire"))
        // Main opens only after the alert is confirmed.
        Stage.click()
        assertEquals(MainActivity::class.java.name, opened(screen))
    }

    @Test
    fun webSubscriptionRefusedForTooManyDevicesOrExpired() {
        val later = Date(System.currentTimeMillis() + 30 * day)
        // The two other devices already fill max_devices of 2, so this device is refused but still
        // reaches main after the alert.
        val (_, full) = logInWithSubscription("full@example.com", later, listOf("phone", "tablet"))
        assertEquals("Subscription invalid for device", Stage.title())
        assertEquals(0, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        Stage.click()
        assertEquals(MainActivity::class.java.name, opened(full))

        auth.signOut()
        // An expiry one day in the past makes login mark the remote subscription inactive.
        // Firestore returns whole numbers as Long, hence 0L.
        val (uid, expired) = logInWithSubscription("old@example.com", Date(System.currentTimeMillis() - day), listOf(token))
        assertEquals(0L, remote("subscriptions_fx/$uid")!!["status"])
        assertEquals(0, MDStorage.retrieveUserProfile()!!.subscriptionStatus)
        // No alert is clicked here, yet main has already been started.
        assertEquals(MainActivity::class.java.name, opened(expired))
    }
}
