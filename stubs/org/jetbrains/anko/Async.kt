// Stand-in for Anko's background helpers (org.jetbrains.anko.doAsync / uiThread). Anko is not
// served by any registry reachable here, so only the members the app calls are written.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Gives code running in doAsync access to its receiver, for uiThread. */
class AnkoAsyncContext<T>(val receiver: T)

/** Background executor for doAsync; daemon threads so a finished run or test is not held open. */
object BackgroundExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-doAsync").apply { isDaemon = true }
    }
}

/**
 * Runs [task] on a background thread. An exception thrown by the task is caught and logged, and
 * the returned Future then completes normally.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return BackgroundExecutor.executor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
        }
        Unit
    })
}

/** Posts [f] to the main looper, where it is called with the doAsync receiver. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // Always posts and returns true; Anko holds the receiver weakly, returning false without
    // calling f once it is collected.
    val receiver = this.receiver
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
