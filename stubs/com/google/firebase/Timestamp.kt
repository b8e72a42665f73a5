// Stand-in for Firebase's com.google.firebase.Timestamp (the Firebase libraries are not served by
// any registry here): a point in time as whole seconds since the Unix epoch plus nanoseconds.
// Being a data class it compares and hashes by value, as the app and the Firestore stand-in need.
package com.google.firebase

import java.util.Date

/**
 * There is no range check here, unlike Firebase's Timestamp, which throws IllegalArgumentException
 * for nanoseconds outside 0 to 999,999,999 or seconds outside its supported range.
 */
data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {

    /** Millisecond precision, as a Date holds. Dates before 1970 keep nanoseconds non-negative. */
    constructor(date: Date) : this(
            Math.floorDiv(date.time, 1000L),
            (Math.floorMod(date.time, 1000L) * 1_000_000L).toInt())

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
            compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    companion object {
        @JvmStatic
        fun now(): Timestamp = Timestamp(Date())
    }
}
