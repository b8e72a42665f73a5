/*
 * Control runs in a fixed order: reset, then signIn, then startMain, then optionally pageLoaded or
 * post. After each step, idle or awaitDownloads lets posted work finish, and results are then read
 * through the dialog getters and lastInjected. storageDir is created once, when Stage is first
 * used, and all tests share it. reset empties it and puts its path in the moondrops.storage.dir
 * property, and serveData writes into it.
 */
package com.eldaro.moondrops

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.android.billingclient.api.BillingStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

/**
 * The test's side of the host: stand-ins reset, a signed-in user, MainActivity started, the page
 * played (onPageFinished and the androidBridge), and the dialogs read and clicked.
 */
object Stage {
    val storageDir: File = Files.createTempDirectory("storage").toFile()

    /** Empties the stand-ins' state that outlives a test (Robolectric keeps static state). */
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().clearPersistence()
        BillingStandIn.reset()
        // Files that serveData wrote in earlier tests are deleted, so a test sees only the data it
        // serves itself.
        storageDir.listFiles()?.forEach { it.delete() }
        System.setProperty("moondrops.storage.dir", storageDir.path)
        System.clearProperty("moondrops.remoteconfig.file")
    }

    /**
     * Runs every task queued on the main looper; tests call it after each asynchronous step so
     * results and callbacks are in place.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new e-mail account signed in and its profile saved, as LoginActivity leaves them. */
    fun signIn(status: Int = 0, email: String = "user${System.nanoTime()}@example.com"): UserProfile {
        // The nanoTime in the e-mail gives each call its own account, and the token-$email token
        // is therefore unique per user, which MenuTest relies on to check token removal.
        val auth = FirebaseAuth.getInstance()
        // idle must run before result is read, otherwise the create task would not have completed.
        val result = auth.createUserWithEmailAndPassword(email, "secret1").also { idle() }
        val user = result.result!!.user!!
        val profile = UserProfile(user.uid, email, false, "token-$email", subscriptionStatus = status)
        MDStorage.saveUserProfile(profile)
        MDRemote.saveProfile(profile)
        // Runs the looper so the local and remote saves above have finished before the test reads
        // either of them.
        idle()
        return profile
    }

    fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** The page finished loading: the host calls the WebViewClient. */
    fun pageLoaded(activity: MainActivity) {
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The WebViewClient's onPageFinished is called by hand with the last loaded URL, since
        // Robolectric does not actually load pages.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        awaitDownloads()
    }

    /** The page posts a message through the androidBridge. */
    fun post(activity: MainActivity, message: String) {
        activity.handleJsMessage(message)
        awaitDownloads()
    }

    /**
     * Runs the looper, sleeps in 10 ms steps while downloads are pending, then runs the looper
     * again so callbacks from finished downloads execute. There is no timeout, so a download that
     * never finishes hangs the test.
     */
    fun awaitDownloads() {
        idle()
        while (FirebaseStorage.getInstance().pendingDownloads > 0) Thread.sleep(10)
        idle()
    }

    /** The injectJS calls the page received, as {command, data, ...}. */
    fun injected(activity: MainActivity): List<JSONObject> =
        Shadow.extract<PageWebView>(activity.findViewById(R.id.webView)).scripts
            .filter { it.startsWith("injectJS(") }
            .map { JSONObject(it.removePrefix("injectJS(").removeSuffix(");")) }

    /**
     * Searches the parsed injectJS calls from newest to oldest: a recorded
     * injectJS({"command":"gotoPage","data":"page-alert"}); gives "page-alert". Returns null when
     * the command was never injected.
     */
    fun lastInjected(activity: MainActivity, command: String): String? =
        injected(activity).lastOrNull { it.getString("command") == command }?.getString("data")

    /** A data file as the server makes it: the CSV, AES/CBC with MDGlobals' key and IV, gzipped. */
    fun serveData(name: String, csv: String) {
        // The CSV is encrypted first and the encrypted bytes are then gzipped, so a reader has to
        // gunzip before decrypting.
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(encrypt(csv.toByteArray(), MDGlobals.aesKey.toByteArray(), MDGlobals.aesIV.toByteArray())) }
        File(storageDir, name).writeBytes(bytes.toByteArray())
    }

    /**
     * The newest AlertDialog shown; title and message are null when no alert has been shown.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun title(): String? = dialog()?.let { shadowOf(it).title?.toString() }

    fun message(): String? = dialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Presses the given button on the newest alert and waits for downloads; it throws if no alert
     * has been shown.
     */
    fun click(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog()!!.getButton(button).performClick()
        awaitDownloads()
    }
}

/** Records every script the app evaluates in the page, as Robolectric keeps only the last one. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * Scripts are kept in call order, which is what lets lastInjected find the newest command by
     * searching from the end.
     */
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // super still runs, so Robolectric's own handling of the script stays in place.
        super.evaluateJavascript(script, callback)
    }
}
