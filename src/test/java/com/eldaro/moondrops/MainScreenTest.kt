package com.eldaro.moondrops

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val csv = "pair,price,change,indicators\neurusd,1.0842,0.12,2 40\n"

    @Before
    fun setUp() {
        Stage.reset()
        Stage.signIn()
    }

    @Test
    fun pageGetsSettingsStateAndDecryptedData() {
        Stage.serveData("1h_fx.gz", csv)
        FirebaseFirestore.getInstance().collection("data").document("1h_fx")
            .set(mapOf("date_close" to Timestamp.now()), com.google.firebase.firestore.SetOptions.merge())
        val main = Stage.startMain()
        Stage.pageLoaded(main)
        val url = org.robolectric.Shadows.shadowOf(main.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.startsWith("file:///android_asset/www/index.html?ch=0&ti=1h"))
        assertEquals("fx", Stage.lastInjected(main, "injectFilter"))
        assertEquals(csv, Stage.lastInjected(main, "injectData"))
    }
}
