// Stand-in for the Firebase Realtime Database client, written for this project: converts between
// the tree's plain values and Java/Kotlin objects, the way the Firebase SDK maps JavaBeans.
package com.google.firebase.database

import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap

/**
 * Converts objects to the tree's plain values through serialize and back through convert; each
 * class's getters, setters and public fields are looked up once into a cached Bean, which
 * serialize reads and readBean writes through a no-argument constructor.
 */
internal object Mapper {
    /** A class's mapped properties: JSON key to getter or field (read) and setter or field (write). */
    private class Bean(val type: Class<*>, val readers: Map<String, Member>, val writers: Map<String, Member>) {
        val constructor: Constructor<*>? by lazy {
            runCatching { type.getDeclaredConstructor().apply { isAccessible = true } }.getOrNull()
        }
    }

    private val beans = ConcurrentHashMap<Class<*>, Bean>()

    /** Object to tree value: null, String, Long, Double, Boolean or a non-empty map. */
    fun serialize(o: Any?): Any? = when (o) {
        // Map keys are turned into strings with toString and arrays are written as index-keyed
        // maps, whereas the Firebase SDK throws on maps with non-String keys and on arrays.
        null, is String, is Boolean -> o
        is Int, is Long, is Short, is Byte -> (o as Number).toLong()
        is Double, is Float -> (o as Number).toDouble()
        is Enum<*> -> o.name
        is Map<*, *> -> nonEmpty(o.entries.map { (k, v) -> k.toString() to serialize(v) })
        is Iterable<*> -> nonEmpty(o.mapIndexed { i, v -> "$i" to serialize(v) })
        is Array<*> -> nonEmpty(o.mapIndexed { i, v -> "$i" to serialize(v) })
        is Number, is Char -> throw DatabaseException("Serializing values of type ${o.javaClass.name} is not supported")
        else -> bean(o.javaClass).let { b -> nonEmpty(b.readers.map { (name, m) -> name to serialize(read(o, m)) }) }
    }

    private fun nonEmpty(entries: List<Pair<String, Any?>>): Map<String, Any>? =
        entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(HashMap()).takeIf { it.isNotEmpty() }

    /** Tree value to [type]; null stays null. */
    fun convert(v: Any?, type: Type): Any? {
        if (v == null) return null
        when (type) {
            is WildcardType -> return convert(v, type.upperBounds[0])
            is TypeVariable<*> -> return FirebaseDatabase.copy(v)
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                return when {
                    Map::class.java.isAssignableFrom(raw) ->
                        asMap(v, type).entries.associateTo(LinkedHashMap()) { (k, x) -> k to convert(x, args[1]) }
                    raw.isAssignableFrom(ArrayList::class.java) -> asList(v, type).mapTo(ArrayList()) { convert(it, args[0]) }
                    else -> convert(v, raw)
                }
            }
            !is Class<*> -> throw DatabaseException("Can't convert to type $type")
        }
        val c = type as Class<*>
        return when (c) {
            String::class.java -> v as? String ?: mismatch(v, c)
            Boolean::class.java, Boolean::class.javaObjectType -> v as? Boolean ?: mismatch(v, c)
            Int::class.java, Int::class.javaObjectType -> number(v, c, Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble()).toInt()
            Long::class.java, Long::class.javaObjectType -> number(v, c, Long.MIN_VALUE.toDouble(), Long.MAX_VALUE.toDouble()).toLong()
            Double::class.java, Double::class.javaObjectType -> number(v, c).toDouble()
            Float::class.java, Float::class.javaObjectType -> number(v, c).toFloat()
            Any::class.java -> FirebaseDatabase.copy(v)
            else -> when {
                c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == v } ?: mismatch(v, c)
                Map::class.java.isAssignableFrom(c) -> FirebaseDatabase.copy(asMap(v, c))
                c.isAssignableFrom(ArrayList::class.java) -> asList(v, c).mapTo(ArrayList()) { FirebaseDatabase.copy(it) }
                v is Map<*, *> && !c.isPrimitive && !c.isArray && !c.isInterface -> readBean(v, c)
                else -> mismatch(v, c)
            }
        }
    }

    private fun mismatch(v: Any, type: Class<*>): Nothing =
        throw DatabaseException("Can't convert object of type ${v.javaClass.name} to type ${type.name}")

    private fun number(v: Any, c: Class<*>, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Number {
        if (v is Long && c.kotlin != Int::class) return v
        val n = v as? Number ?: mismatch(v, c)
        if (n.toDouble() < min || n.toDouble() > max) throw DatabaseException("Numeric value $n out of range for ${c.name}")
        return n
    }

    @Suppress("UNCHECKED_CAST")
    private fun asMap(v: Any, type: Type): Map<String, Any?> =
        v as? Map<String, Any?> ?: throw DatabaseException("Expected a Map while deserializing, but got a ${v.javaClass.name} for $type")

    /** A list from a map keyed "0", "1", ... (missing indices become null). */
    private fun asList(v: Any, type: Type): List<Any?> {
        val map = asMap(v, type)
        val indexed = map.mapKeys { (k, _) ->
            k.toIntOrNull()?.takeIf { it >= 0 } ?: throw DatabaseException("Expected a List while deserializing, but got a Map for $type")
        }
        val size = (indexed.keys.maxOrNull() ?: -1) + 1
        return List(size) { indexed[it] }
    }

    private fun readBean(map: Map<*, *>, c: Class<*>): Any {
        val b = bean(c)
        val ctor = b.constructor ?: throw DatabaseException("Class ${c.name} does not define a no-argument constructor")
        return reflect(c) {
            ctor.newInstance().also { o ->
                for ((k, v) in map) when (val m = b.writers[k]) { // keys with no property are ignored
                    is Method -> m.invoke(o, convert(v, m.genericParameterTypes[0]))
                    is Field -> m.set(o, convert(v, m.genericType))
                }
            }
        }
    }

    private fun read(o: Any, m: Member): Any? = reflect(o.javaClass) { if (m is Method) m.invoke(o) else (m as Field).get(o) }

    private inline fun <T> reflect(c: Class<*>, block: () -> T): T = try {
        block()
    } catch (e: InvocationTargetException) {
        throw e.targetException as? DatabaseException ?: DatabaseException("Could not map ${c.name}: ${e.targetException}", e.targetException)
    } catch (e: ReflectiveOperationException) {
        throw DatabaseException("Could not map ${c.name}: $e", e)
    }

    private fun bean(c: Class<*>): Bean = beans.getOrPut(c) {
        // Kotlin puts annotations without a use-site target on the backing field, so a property's
        // field is consulted for @Exclude and @PropertyName along with its getter and setter.
        val fields = generateSequence(c) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }.toList()
        val backing = HashMap<String, Field>()
        for (f in fields) {
            val cap = f.name.replaceFirstChar { it.uppercaseChar() }
            listOf("get$cap", "set$cap").forEach { backing.putIfAbsent(it, f) }
            if (f.name.length > 2 && f.name.startsWith("is") && f.name[2].isUpperCase()) {
                listOf(f.name, "set" + f.name.substring(2)).forEach { backing.putIfAbsent(it, f) }
            }
        }
        fun excluded(e: AnnotatedElement, f: Field?) =
            e.isAnnotationPresent(Exclude::class.java) || f?.isAnnotationPresent(Exclude::class.java) == true
        fun name(e: AnnotatedElement, f: Field?, default: String) = e.getAnnotation(PropertyName::class.java)?.value
            ?: f?.getAnnotation(PropertyName::class.java)?.value ?: default

        val readers = LinkedHashMap<String, Member>()
        val writers = LinkedHashMap<String, Member>()
        for (f in fields) if (Modifier.isPublic(f.modifiers) && !excluded(f, null)) {
            name(f, null, f.name).let { readers[it] = f; writers[it] = f }
        }
        for (m in c.methods) {
            if (Modifier.isStatic(m.modifiers) || m.isBridge || m.isSynthetic || m.declaringClass == Any::class.java) continue
            val f = backing[m.name]
            if (excluded(m, f)) continue
            val n = m.name
            when {
                m.parameterCount == 0 && n.length > 3 && n.startsWith("get") && m.returnType != Void.TYPE ->
                    readers[name(m, f, beanName(n.substring(3)))] = m
                m.parameterCount == 0 && n.length > 2 && n.startsWith("is") &&
                    (m.returnType == Boolean::class.java || m.returnType == Boolean::class.javaObjectType) ->
                    readers[name(m, f, beanName(n.substring(2)))] = m
                m.parameterCount == 1 && n.length > 3 && n.startsWith("set") ->
                    writers[name(m, f, beanName(n.substring(3)))] = m
            }
        }
        Bean(c, readers, writers)
    }

    /** "URL" -> "url", "FirebaseID" -> "firebaseID": the leading capitals are lowercased. */
    private fun beanName(s: String): String = s.takeWhile { it.isUpperCase() }.let { it.lowercase() + s.substring(it.length) }
}
