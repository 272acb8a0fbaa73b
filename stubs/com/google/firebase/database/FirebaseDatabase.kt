// Stand-in for the Firebase Realtime Database client, written for this project: the whole
// database is an in-memory tree of maps (String keys) whose leaves are String, Long, Double or
// Boolean. Writes apply at once; listeners are called later on the Android main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import kotlin.random.Random

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var lastPushTime = 0L
    private val lastPushRandom = IntArray(12)

    private class Registration(val query: Query, val listener: ValueEventListener, val once: Boolean)

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** Replaces the whole tree with the given JSON document and drops every listener. */
    fun loadJson(json: String) {
        @Suppress("DEPRECATION") val tree = fromJson(JsonParser().parse(json))
        synchronized(this) {
            root = tree
            registrations.clear()
        }
    }

    /** The tree (or the node at [path]) as JSON, keys in Firebase key order; "null" if absent. */
    @JvmOverloads
    fun toJson(path: String = ""): String {
        val node = synchronized(this) { sorted(nodeAt(root, splitPath(path))) }
        return GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(node)
    }

    internal fun snapshot(query: Query): DataSnapshot =
        synchronized(this) { query.apply(query.path.lastOrNull(), copy(nodeAt(root, query.path))) }

    internal fun write(path: List<String>, value: Any?) {
        val node = resolveServerValues(Mapper.serialize(value), System.currentTimeMillis())
        val events = synchronized(this) {
            root = put(root, path, node)
            registrations.filter { r -> !r.once && touches(r.query.path, path) }
                .map { r -> r to snapshot(r.query) }
        }
        events.forEach { (r, snapshot) -> deliver(r, snapshot) }
    }

    internal fun addListener(query: Query, listener: ValueEventListener, once: Boolean) {
        val r = Registration(query, listener, once)
        val snapshot = synchronized(this) {
            registrations.add(r)
            snapshot(query)
        }
        deliver(r, snapshot)
    }

    internal fun removeListener(listener: ValueEventListener) =
        synchronized(this) { registrations.removeAll { it.listener === listener } }

    private fun deliver(r: Registration, snapshot: DataSnapshot) {
        Handler(Looper.getMainLooper()).post {
            val live = synchronized(this) { if (r.once) registrations.remove(r) else r in registrations }
            if (live) r.listener.onDataChange(snapshot)
        }
    }

    /** A 20-character key: 8 characters of creation time, then 12 random ones, so keys sort by time. */
    @Synchronized
    internal fun pushKey(): String {
        val now = maxOf(System.currentTimeMillis(), lastPushTime)
        if (now == lastPushTime) {
            var i = 11
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0
            if (i >= 0) lastPushRandom[i]++
        } else {
            for (i in 0 until 12) lastPushRandom[i] = Random.nextInt(64)
        }
        lastPushTime = now
        val key = StringBuilder()
        var time = now
        repeat(8) { key.insert(0, PUSH_CHARS[(time % 64).toInt()]); time /= 64 }
        lastPushRandom.forEach { key.append(PUSH_CHARS[it]) }
        return key.toString()
    }

    companion object {
        /** Names a JSON file read into the tree when the instance is first created. */
        const val FILE_PROPERTY = "pelrivo.database.file"
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase = instance ?: FirebaseDatabase().also { db ->
            instance = db
            System.getProperty(FILE_PROPERTY)?.let(::File)?.takeIf { it.isFile }?.let { db.loadJson(it.readText()) }
        }

        internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun nodeAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

        /** Deep copy, so snapshots do not change under later writes. */
        internal fun copy(node: Any?): Any? =
            if (node is Map<*, *>) node.entries.associateTo(HashMap()) { (k, v) -> k as String to copy(v) } else node

        private fun touches(a: List<String>, b: List<String>) =
            a.size.coerceAtMost(b.size).let { n -> a.subList(0, n) == b.subList(0, n) }

        /** Returns [node] with [value] stored at [path]; empty maps collapse to null (absent). */
        @Suppress("UNCHECKED_CAST")
        private fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            if (value == null && node !is Map<*, *>) return node
            val map = node as? MutableMap<String, Any> ?: HashMap()
            val child = put(map[path[0]], path.subList(1, path.size), value)
            if (child == null) map.remove(path[0]) else map[path[0]] = child
            return map.takeIf { it.isNotEmpty() }
        }

        private fun resolveServerValues(node: Any?, now: Long): Any? = when {
            node !is MutableMap<*, *> -> node
            node.size == 1 && node[".sv"] == "timestamp" -> now
            else -> node.entries.associateTo(HashMap()) { (k, v) -> k as String to resolveServerValues(v, now) }
        }

        /** JSON to tree: integers become Long, other numbers Double, arrays maps keyed "0", "1", ... */
        private fun fromJson(e: JsonElement): Any? = when {
            e.isJsonObject -> e.asJsonObject.entrySet()
                .mapNotNull { (k, v) -> fromJson(v)?.let { k to it } }.toMap(HashMap()).takeIf { it.isNotEmpty() }
            e.isJsonArray -> e.asJsonArray
                .mapIndexedNotNull { i, v -> fromJson(v)?.let { "$i" to it } }.toMap(HashMap()).takeIf { it.isNotEmpty() }
            e.isJsonNull -> null
            e.asJsonPrimitive.isBoolean -> e.asBoolean
            e.asJsonPrimitive.isNumber -> e.asString.let { it.toLongOrNull() ?: it.toDouble() }
            else -> e.asString
        }

        private fun sorted(node: Any?): Any? = if (node !is Map<*, *>) node else
            node.keys.map { it as String }.sortedWith(KEY_ORDER).associateWith { sorted(node[it]) }
    }
}
