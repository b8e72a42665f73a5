/*
 * One indicator entry: index, display name and ignore value, read by Topic.
 */
package com.eldaro.moondrops

data class TopicPair(val index: Int,
                     val name: String,
                     val ignore: Int)
