// Stand-in for the view properties that the kotlin-android-extensions compiler plugin generates
// for layout activity_main (the plugin cannot run under kotlin-maven-plugin here). Like the
// plugin's, each view is looked up once per activity and cached, so it stays reachable after it
// is removed from the layout.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.eldaro.moondrops.R
import java.util.WeakHashMap

/**
 * Entries leave only when the activity is collected; the plugin's generated
 * clearFindViewByIdCache(), which empties an activity's cache, has no counterpart here.
 */
private val viewCache = WeakHashMap<Activity, HashMap<Int, View>>()

@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.cachedView(id: Int): T =
        viewCache.getOrPut(this) { HashMap() }.getOrPut(id) { findViewById(id) } as T

val Activity.main_view_layout: LinearLayout get() = cachedView(R.id.main_view_layout)
val Activity.btn_menu: ImageView get() = cachedView(R.id.btn_menu)
val Activity.radiogroup_tabs: RadioGroup get() = cachedView(R.id.radiogroup_tabs)
val Activity.radio_usd: RadioButton get() = cachedView(R.id.radio_usd)
val Activity.radio_btc: RadioButton get() = cachedView(R.id.radio_btc)
val Activity.radio_favs: RadioButton get() = cachedView(R.id.radio_favs)
val Activity.webView: WebView get() = cachedView(R.id.webView)
