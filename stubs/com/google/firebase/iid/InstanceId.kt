// Stand-in for Firebase Instance ID (not served by any registry here): hands out one random token
// (UUID-based) made once per process and the same afterwards; it never calls the network.
// The Task comes from play-services-tasks' TaskCompletionSource, so listeners run on the main looper.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class InstanceIdResult internal constructor(val token: String)

class FirebaseInstanceId private constructor() {

    private val token: String by lazy { "stand-in-" + UUID.randomUUID().toString() }

    val instanceId: Task<InstanceIdResult>
        get() = TaskCompletionSource<InstanceIdResult>().apply { setResult(InstanceIdResult(token)) }.task

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
