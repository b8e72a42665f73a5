/*
 * Turns a dot-separated alert topic string into an interval, an exchange, numeric indicator ids, a
 * group and pairs, and id joins these fields back the same way. The other properties build display
 * text from those fields. The companion maps re-key TopicMap.topicMap by each entry's index, so
 * indicator ids can look up names, keys and ignore values.
 */
package com.eldaro.moondrops

data class CoinAlertTopic(
        var timeInterval: String = "",
        var exchange: String = "",
        var indicators: List<Int> = listOf(),
        var group: String = "",
        var pairs: String = ""
) {

    /**
     * For "1h.EX.3_7.CUSTOM.A,B" this gives indicators [3, 7] and pairs "A,B". With fewer than
     * four parts every field keeps its default, and pairs is only read when there are exactly five
     * parts.
     */
    constructor(topic: String) : this() {
        val parts = topic.split(Regex("[.]"))
        if (parts.size >= 4) {
            timeInterval = parts[0]
            exchange = parts[1]
            // A part that is not an integer makes toInt throw NumberFormatException.
            indicators = parts[2].split(Regex("[_]")).map {
                it.toInt()
            }
            group = parts[3]
            if (parts.size == 5) {
                pairs = parts[4]
            }
        }
    }

    val formattedExchangeName: String
        get() {
            return when (exchange) {
                "CRYPTOCOM" -> "CRYPTO.COM"
                else -> exchange
            }
        }

    val id: String
        get() {
            return "$timeInterval.$exchange.${indicators.joinToString("_")}.$group.$pairs"
        }

    companion object {

        /**
         * If two entries share an index, mapKeys keeps the later one.
         */
        val topicNames = TopicMap.topicMap.mapKeys {
            it.value.index
        }.mapValues {
            it.value.name
        }

        val topicKeys = TopicMap.topicMap.mapKeys {
            it.value.index
        }.mapValues {
            it.key
        }

        val topicIgnores = TopicMap.topicMap.mapKeys {
            it.value.index
        }.mapValues {
            it.value.ignore
        }
    }

    val topicIgnoresList: Map<Int, Int> get() {
        val out = mutableMapOf<Int, Int>()
        topicIgnores.forEach {
            if (indicators.contains(it.key)) {
                out[it.key] = it.value
            }
        }
        return out
    }

    val formattedName: String get() {
        return "$timeInterval $formattedExchangeName: ${getIndicatorNames()} \nfor ${getFormattedPairs()}"
    }

    fun getIndicatorNames(): String {
        val output = indicators.map {
            Topic.topicNames[it]
        }.joinToString(" + ")
        return output.toUpperCase()
    }

    val name: String get() {
        return "$timeInterval $exchange: ${getIndicatorNames()}"
    }

    fun getFormattedPairNames(): String {
        val pairsFormatted = pairs.split(",")
        // With group CUSTOM, "A,B" gives "2 pairs" and "A" stays "A". Any other group, say TOP,
        // gives "all TOP pairs" whatever pairs holds.
        var output = if (pairsFormatted.size > 1) "${pairsFormatted.size} pairs" else pairs
        output = if (group != "CUSTOM") "all $group pairs" else output
        return output
    }

    fun getFormattedPairs(): String {
        return "${getFormattedPairNames()}"
    }
}
