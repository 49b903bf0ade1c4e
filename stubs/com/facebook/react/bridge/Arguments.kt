/*
 * Stand-in for React Native's com.facebook.react.bridge Arguments, WritableMap and WritableArray,
 * whose real maps need React Native's JNI library: the writers that MediaLoadTracker calls, held in
 * plain Java collections, and React Native's toHashMap and toArrayList to read them back.
 */
package com.facebook.react.bridge

interface WritableMap {
    fun putString(key: String, value: String?)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
    fun putArray(key: String, value: WritableArray?)
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableArray {
    fun pushMap(map: WritableMap?)
    fun toArrayList(): ArrayList<Any?>
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putArray(key: String, value: WritableArray?) { values[key] = value }

    override fun toHashMap(): HashMap<String, Any?> =
        values.mapValuesTo(LinkedHashMap()) { (_, value) -> if (value is WritableArray) value.toArrayList() else value }
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushMap(map: WritableMap?) { values.add(map) }

    override fun toArrayList(): ArrayList<Any?> =
        values.mapTo(ArrayList()) { value -> (value as? WritableMap)?.toHashMap() ?: value }
}
