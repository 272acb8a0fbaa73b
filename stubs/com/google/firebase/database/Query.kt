// Stand-in for the Firebase Realtime Database client, written for this project: references,
// queries (ordering, filters, limits) and snapshots over the in-memory tree of FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** Keys that read as 32-bit ints come first, in numeric order, then the others as strings. */
internal val KEY_ORDER = Comparator<String> { a, b ->
    val x = a.asIntKey()
    val y = b.asIntKey()
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

private val INT_KEY = Regex("-?(0|[1-9][0-9]{0,9})")

private fun String.asIntKey(): Int? = if (this != "-0" && INT_KEY.matches(this)) toIntOrNull() else null

/** Firebase's value order: null, false, true, numbers, strings, then objects (all equal here). */
internal fun compareValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
    return when {
        rank(a) != rank(b) -> rank(a).compareTo(rank(b))
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val orderChild: List<String>? = null, // null: order by key
    private val start: Any? = NONE,
    private val end: Any? = NONE,
    private val first: Int? = null,
    private val last: Int? = null,
) {
    private fun copy(
        orderChild: List<String>? = this.orderChild, start: Any? = this.start, end: Any? = this.end,
        first: Int? = this.first, last: Int? = this.last,
    ) = Query(db, path, orderChild, start, end, first, last)

    fun orderByKey(): Query = copy(orderChild = null)
    fun orderByChild(path: String): Query = copy(orderChild = FirebaseDatabase.splitPath(path))
    fun equalTo(value: String?): Query = copy(start = value, end = value)
    fun endAt(value: String?): Query = copy(end = value)
    fun limitToFirst(limit: Int): Query = copy(first = limit)
    fun limitToLast(limit: Int): Query = copy(last = limit)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.addListener(this, listener, once = true)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener =
        listener.also { db.addListener(this, it, once = false) }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(listener)
    }

    /** The snapshot this query gives over [node], the (copied) data at its path. */
    internal fun apply(key: String?, node: Any?): DataSnapshot {
        val filtered = start !== NONE || end !== NONE || first != null || last != null
        if (node !is Map<*, *>) return DataSnapshot(key, if (filtered) null else node)
        val children = node.entries.map { it.key as String to it.value }
        val index = { e: Pair<String, Any?> -> orderChild?.let { FirebaseDatabase.nodeAt(e.second, it) } }
        val cmp = { e: Pair<String, Any?>, bound: Any? ->
            if (orderChild == null) KEY_ORDER.compare(e.first, bound as String? ?: "") else compareValues(index(e), bound)
        }
        var kept = children
            .sortedWith { a, b -> compareValues(index(a), index(b)).takeIf { it != 0 } ?: KEY_ORDER.compare(a.first, b.first) }
            .filter { (start === NONE || cmp(it, start) >= 0) && (end === NONE || cmp(it, end) <= 0) }
        first?.let { kept = kept.take(it) }
        last?.let { kept = kept.takeLast(it) }
        return DataSnapshot(key, kept.toMap(HashMap()).takeIf { it.isNotEmpty() }, kept.map { it.first })
    }

    private companion object {
        val NONE = Any()
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + FirebaseDatabase.splitPath(pathString))

    fun push(): DatabaseReference = DatabaseReference(db, path + db.pushKey())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun removeValue(): Task<Void> = setValue(null)

    override fun toString() = "DatabaseReference(/${path.joinToString("/")})"
}

class DataSnapshot internal constructor(
    val key: String?,
    private val node: Any?,
    private val order: List<String>? = null, // child keys in query order; null: key order
) {
    /** A plain value: String, Long, Double, Boolean, or for a node a Map of those; null if absent. */
    val value: Any? get() = FirebaseDatabase.copy(node)

    val children: Iterable<DataSnapshot>
        get() {
            val map = node as? Map<*, *> ?: return emptyList()
            val keys = order ?: map.keys.map { it as String }.sortedWith(KEY_ORDER)
            return keys.map { DataSnapshot(it, map[it]) }
        }

    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists(): Boolean = node != null

    fun hasChildren(): Boolean = childrenCount > 0

    fun child(path: String): DataSnapshot = FirebaseDatabase.splitPath(path)
        .let { p -> DataSnapshot(p.lastOrNull() ?: key, FirebaseDatabase.nodeAt(node, p)) }

    /** Maps the data to [valueType] as Firebase does (see Mapper); throws DatabaseException on a mismatch. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = Mapper.convert(node, valueType) as T?

    override fun toString() = "DataSnapshot { key = $key, value = $node }"
}
