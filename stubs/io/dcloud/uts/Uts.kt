// Stand-in for the app runtime's io.dcloud.uts classes that the plug-in imports (no registry serves
// them): just the members that the plug-in calls.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()

annotation class JsonNotNull

/** The runtime's array literal: its arguments in order. */
fun <T> _uA(vararg items: T): List<T> = items.toList()

/** Built from [key, value] pairs. */
class Map<K, V>(entries: List<List<*>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

object Math {
    /** The largest of the numbers, handed back as it was given. */
    fun max(vararg values: Number): Number = values.maxBy { it.toDouble() }
}

object Date {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
}

/** A JS function that the runtime hands in; fnJS caches the plug-in's native wrapper of it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}
