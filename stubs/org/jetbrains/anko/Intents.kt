// Stand-in for Anko's intent helpers (org.jetbrains.anko.startActivity / startActivityForResult).
// Anko is not served by any registry reachable here, so only the forms the app calls are written
// (the app passes no extras).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Starts activity T. */
inline fun <reified T : Activity> Context.startActivity() {
    startActivity(Intent(this, T::class.java))
}

/** Starts activity T for a result with the given request code. */
inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int) {
    startActivityForResult(Intent(this, T::class.java), requestCode)
}
