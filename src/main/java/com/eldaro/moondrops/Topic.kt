/*
 * Describes a topic as a time interval, an exchange and a list of indicator indices, and converts
 * it to and from a dotted id string. Display names come from lookup tables built once in the
 * companion from TopicMap entries, keyed by each entry's index.
 */
package com.eldaro.moondrops

data class Topic(var timeInterval: String = "",
                 var exchange: String = "",
                 var indicators: List<Int> = listOf()) {
    // Parses an id in the form produced by getId()
    constructor(topic: String) : this() {
        val parsedTopic = topic.split('.')
        // Any other part count leaves the defaults; for example "1h.EX.3_7" gives indicators [3,
        // 7], and a non-numeric indicator throws.
        if (parsedTopic.size == 3) {
            timeInterval = parsedTopic[0]
            exchange = parsedTopic[1]
            indicators = parsedTopic[2].split('_').map {
                it.toInt()
            }
        }
    }
    fun getIndicatorNames(): String {
        return indicators.map {
            topicNames[it]
        }.joinToString(" + ").toUpperCase()
    }
    val formattedName: String get() {
        return "$timeInterval ${getFormattedExchangeName()}: " + getIndicatorNames()
    }
    val name: String get() {
        return "$timeInterval $exchange: " + getIndicatorNames()
    }
    fun getFormattedExchangeName(): String {
        // The dotted form is for display only, since id keeps the raw exchange.
        return if (exchange == "CRYPTOCOM") {
            "CRYPTO.COM"
        } else {
            exchange
        }
    }
    companion object {
        val topicNames = TopicMap.topicMap.values.associate {
            it.index to it.name
        }
        val topicKeys = TopicMap.topicMap.values.associate {
            it.index to it.index
        }
        val topicIgnores = TopicMap.topicMap.values.associate {
            it.index to it.ignore
        }
    }
    val id: String get() {
        return "$timeInterval.$exchange.${indicators.joinToString("_")}"
    }
    val topicIgnoresList: Map<Int, Int> get() {
        return topicIgnores.filter {
            indicators.contains(it.key)
        }
    }
}
