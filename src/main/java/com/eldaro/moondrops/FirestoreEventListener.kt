/*
 * Adapts a Kotlin lambda to Firestore's EventListener, passing each event's value and error
 * unchanged to that lambda.
 */
package com.eldaro.moondrops

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

class FirestoreEventListener(private val function: (value: Any?, error: FirebaseFirestoreException?) -> Unit):
    EventListener<Any> {

    override fun onEvent(value: Any?, error: FirebaseFirestoreException?) {
        function(value, error)
    }
}
