// Stand-in for Firebase's Firestore client: an in-memory database for running the app without the service.
//
// Data comes from the JSON file named by the system property "drarevo.data", else from the classpath
// resource /firebase-data.json, read on first use: {"accounts": [...] (see FirebaseAuth),
// "documents": {"companies/c1/products/SKU": {fields}, ...}}. Integers become Long, other numbers
// Double, objects maps and arrays lists, except two tagged forms:
//   {"__timestamp": "2026-12-10T09:30:00Z"}: a Timestamp at that ISO-8601 instant, or relative to the
//     run's clock: "now", "now-3d", "now+2h", "now-90m";
//   {"__day": "now-1d"}: the string "yyyy-MM-dd" of that instant's day in Europe/London (sales days).
// Rules as on the server: a signed-in user reads and writes users/{own uid}/..., and companies/{id}
// and below only as a member (companies/{id}/members/{uid} exists); anything else is PERMISSION_DENIED.
// Calls complete at once; snapshot listeners are called on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

private const val ID = "__name__"
private object Missing
internal typealias Write = (old: Map<String, Any?>?, now: Timestamp) -> Map<String, Any?>?

internal object StandInData {
    private val relative = Regex("now(?:([+-]\\d+)([dhm]))?")

    fun load() = JSONObject(System.getProperty("drarevo.data")?.let { File(it).readText() }
        ?: FirebaseFirestore::class.java.getResource("/firebase-data.json")!!.readText())

    fun instant(text: String): Instant = relative.matchEntire(text)?.groupValues?.let { (_, n, unit) ->
        Instant.now().plus(n.toLongOrNull() ?: 0, when (unit) { "d" -> ChronoUnit.DAYS; "h" -> ChronoUnit.HOURS; else -> ChronoUnit.MINUTES })
    } ?: Instant.parse(text)

    fun value(json: Any?): Any? = when (json) {
        null, JSONObject.NULL -> null
        is JSONArray -> List(json.length()) { value(json.get(it)) }
        is JSONObject -> when {
            json.has("__timestamp") -> Timestamp(instant(json.getString("__timestamp")))
            json.has("__day") -> instant(json.getString("__day")).atZone(ZoneId.of("Europe/London")).toLocalDate().toString()
            else -> json.keys().asSequence().associateWith { value(json.get(it)) }
        }
        else -> json
    }
}

/** Firestore's stored forms: Long, Double, Timestamp (also for Date), lists and maps; serverTimestamp() becomes [now]. */
private fun encode(value: Any?, now: Timestamp): Any? = when (value) {
    null, is Boolean, is String, is Timestamp, is Long, is Double -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble()
    is Date -> Timestamp(value)
    is FieldValue -> now
    is Map<*, *> -> fields(value, now)
    is List<*> -> value.map { encode(it, now) }
    else -> throw IllegalArgumentException("Unsupported field value: ${value.javaClass.name}")
}

private fun fields(data: Map<*, *>, now: Timestamp) = data.entries.associate { "${it.key}" to encode(it.value, now) }

private fun rank(value: Any?) = when (value) { null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; is List<*> -> 5; else -> 6 }

/** Firestore's value order: null, booleans, numbers, timestamps, strings, arrays, then the rest. */
private fun order(a: Any?, b: Any?): Int = rank(a).compareTo(rank(b)).takeIf { it != 0 } ?: when (a) {
    is Boolean -> a.compareTo(b as Boolean)
    is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
    is Number -> a.toDouble().compareTo((b as Number).toDouble())
    is Timestamp -> a.compareTo(b as Timestamp)
    is String -> a.compareTo(b as String)
    is List<*> -> a.zip(b as List<*>, ::order).firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
    else -> a.toString().compareTo(b.toString())
}

private fun same(a: Any?, b: Any?) = rank(a) == rank(b) && order(a, b) == 0

class FirebaseFirestore private constructor() {
    /**
     * Settings here carry nothing. Assigning them has no effect on this in-memory store, whereas
     * the real client applies the cache settings.
     */
    var firestoreSettings = FirebaseFirestoreSettings.Builder().build()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch>()

    init {
        val documents = StandInData.load().getJSONObject("documents")
        documents.keys().forEach { docs[it] = fields(StandInData.value(documents.get(it)) as Map<*, *>, Timestamp.now()) }
    }

    fun collection(path: String) = CollectionReference(this, path)

    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> {
        repeat(5) {
            val transaction = Transaction(this)
            try {
                val result = function.apply(transaction)
                if (commit(transaction.writes, transaction.reads)) return Tasks.forResult(result)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
        }
        return Tasks.forException(FirebaseFirestoreException("Too much contention on these documents.", FirebaseFirestoreException.Code.ABORTED))
    }

    internal fun denied(path: String): Boolean {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return true
        val segments = path.split('/')
        return when (segments[0]) {
            "users" -> segments.getOrNull(1) != uid
            "companies" -> synchronized(this) { "companies/${segments.getOrNull(1)}/members/$uid" !in docs }
            else -> false
        }
    }

    internal fun check(path: String) {
        if (denied(path)) throw FirebaseFirestoreException("Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED)
    }

    internal fun <T> guard(path: String, block: () -> T): Task<T> =
        try { check(path); Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

    @Synchronized internal fun read(path: String) = DocumentSnapshot(path.substringAfterLast('/'), docs[path])

    @Synchronized internal fun list(collection: String) =
        docs.filterKeys { it.substringBeforeLast('/') == collection }.map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }

    /** Applies [writes] together, in order, unless a document in [reads] changed since it was read. */
    @Synchronized internal fun commit(writes: List<Pair<String, Write>>, reads: Map<String, Map<String, Any?>?> = emptyMap()): Boolean {
        if (reads.any { (path, data) -> docs[path] !== data }) return false
        val now = Timestamp.now()
        val result = LinkedHashMap<String, Map<String, Any?>?>()
        writes.forEach { (path, write) -> result[path] = write(if (path in result) result[path] else docs[path], now) }
        result.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        watches.filter { it.path in result }.forEach(Watch::fire)
        return true
    }

    internal fun write(path: String, write: Write): Task<Void?> = guard(path) { commit(listOf(path to write)); null }

    internal fun listen(path: String, listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        Watch(path, listener).also { watch ->
            try { check(path) } catch (e: FirebaseFirestoreException) { post { listener(null, e) }; return watch }
            synchronized(this) { watches += watch; watch.fire() }
        }

    private inner class Watch(val path: String, val listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) : ListenerRegistration {
        fun fire() = read(path).let { snapshot -> post { if (synchronized(this@FirebaseFirestore) { this in watches }) listener(snapshot, null) } }
        override fun remove() = synchronized(this@FirebaseFirestore) { watches -= this }
    }

    private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic @Synchronized fun getInstance() = instance ?: FirebaseFirestore().also { instance = it }

        /** For tests and runs (e.g. in @After): drops all data and listeners; the next getInstance() reads the JSON again. */
        @JvmStatic @Synchronized fun reset() { instance = null }
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        /**
         * The cache settings argument is ignored in this stub. The real builder stores it for the
         * client to use.
         */
        fun setLocalCacheSettings(settings: MemoryCacheSettings) = this
        fun build() = FirebaseFirestoreSettings()
    }
}

class MemoryCacheSettings private constructor() {
    class Builder { fun build() = MemoryCacheSettings() }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only three codes exist here, while the real enum has many more, such as UNAVAILABLE and
     * UNAUTHENTICATED.
     */
    enum class Code { ABORTED, NOT_FOUND, PERMISSION_DENIED }
}

/**
 * Only SERVER exists here, unlike the real enum, which also has DEFAULT and CACHE. The argument is
 * not consulted by the get methods below.
 */
enum class Source { SERVER }

fun interface ListenerRegistration { fun remove() }

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()
        @JvmStatic fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

class FieldPath private constructor(internal val name: String) {
    companion object { @JvmStatic fun documentId() = FieldPath(ID) }
}

private fun on(field: String, test: (Any?) -> Boolean) = Filter { doc -> doc.field(field).let { it !== Missing && test(it) } }

class Filter internal constructor(internal val test: (DocumentSnapshot) -> Boolean) {
    companion object {
        @JvmStatic fun equalTo(field: String, value: Any?) = encode(value, Timestamp.now()).let { v -> on(field) { same(it, v) } }
        @JvmStatic fun or(vararg filters: Filter) = Filter { doc -> filters.any { it.test(doc) } }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
    private val cursor: Any? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(filter: Filter? = null, order: Pair<String, Direction>? = null, max: Long = this.max, cursor: Any? = this.cursor) =
        Query(db, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), max, cursor)

    private fun range(field: String, bound: Any, test: (Int) -> Boolean) = encode(bound, Timestamp.now()).let { b ->
        where(on(field) { rank(it) == rank(b) && test(order(it, b)) })
    }

    fun where(filter: Filter) = copy(filter = filter)
    fun whereEqualTo(field: String, value: Any?) = where(Filter.equalTo(field, value))
    /**
     * An empty values list is accepted here and matches nothing. The real client rejects a
     * non-empty array check for 'in' filters by throwing.
     */
    fun whereIn(field: FieldPath, values: List<Any?>) = values.map { encode(it, Timestamp.now()) }.let { vs -> where(on(field.name) { v -> vs.any { same(v, it) } }) }
    fun whereArrayContains(field: String, value: Any) = encode(value, Timestamp.now()).let { v -> where(on(field) { it is List<*> && it.any { e -> same(e, v) } }) }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = range(field, value) { it >= 0 }
    fun whereLessThan(field: String, value: Any) = range(field, value) { it < 0 }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)
    fun orderBy(field: FieldPath) = orderBy(field.name)
    fun limit(limit: Long) = copy(max = limit)
    /** After a DocumentSnapshot (its order values and id), or after a value of the first order. */
    fun startAfter(cursor: Any) = copy(cursor = cursor)

    fun get(source: Source): Task<QuerySnapshot> = db.guard(path) {
        // Ties break on the document id, in the direction of the last order.
        val keys = orders.ifEmpty { listOf(ID to Direction.ASCENDING) }.let { it + (ID to it.last().second) }
        fun compare(a: Any?, b: Any?, direction: Direction) = order(a, b).let { if (direction == Direction.DESCENDING) -it else it }
        val sorting = Comparator<DocumentSnapshot> { a, b ->
            keys.asSequence().map { (field, direction) -> compare(a.field(field), b.field(field), direction) }.firstOrNull { it != 0 } ?: 0
        }
        val found = db.list(path).filter { doc -> orders.all { doc.field(it.first) !== Missing } && filters.all { it.test(doc) } }.sortedWith(sorting)
        val after = when (val at = cursor) {
            null -> found
            is DocumentSnapshot -> found.filter { sorting.compare(it, at) > 0 }
            else -> encode(at, Timestamp.now()).let { v -> found.filter { compare(it.field(keys[0].first), v, keys[0].second) > 0 } }
        }
        QuerySnapshot(after.take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference = document(List(20) { ALPHABET.random() }.joinToString(""))
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

private val ALPHABET = ('A'..'Z') + ('a'..'z') + ('0'..'9')

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")
    fun get(source: Source): Task<DocumentSnapshot> = db.guard(path) { db.read(path) }
    fun set(data: Map<String, Any?>) = db.write(path) { _, now -> fields(data, now) }
    // The field name is used literally as one top-level key. The real update reads a dotted name
    // such as "a.b" as a path into nested maps.
    fun update(field: String, value: Any?) = db.write(path) { old, now -> updated(path, old, mapOf(field to value), now) }
    fun delete() = db.write(path) { _, _ -> null }
    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) = db.listen(path, listener)
}

private fun updated(path: String, old: Map<String, Any?>?, changes: Map<String, Any?>, now: Timestamp) =
    (old ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)) + fields(changes, now)

class Transaction internal constructor(private val db: FirebaseFirestore) {
    fun interface Function<T> { fun apply(transaction: Transaction): T }

    internal val reads = HashMap<String, Map<String, Any?>?>()
    internal val writes = mutableListOf<Pair<String, Write>>()

    // Reads are allowed after writes in this stub. The real transaction requires all reads to come
    // before any write.
    fun get(document: DocumentReference): DocumentSnapshot {
        db.check(document.path)
        return db.read(document.path).also { reads[document.path] = it.data }
    }

    fun set(document: DocumentReference, data: Map<String, Any?>) = add(document) { _, now -> fields(data, now) }
    fun update(document: DocumentReference, data: Map<String, Any?>) = add(document) { old, now -> updated(document.path, old, data, now) }
    fun delete(document: DocumentReference) = add(document) { _, _ -> null }

    private fun add(document: DocumentReference, write: Write) {
        db.check(document.path)
        writes += document.path to write
    }
}

class DocumentSnapshot internal constructor(
    // Callers use both doc.id and DocumentSnapshot::getId.
    @get:JvmName("id") val id: String,
    internal val data: Map<String, Any?>?,
) {
    fun getId() = id
    fun exists() = data != null
    operator fun get(field: String) = data?.get(field)
    fun contains(field: String) = data?.containsKey(field) == true
    fun getString(field: String) = get(field) as String?
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
    fun getTimestamp(field: String) = get(field) as Timestamp?

    internal fun field(name: String): Any? = if (name == ID) id else if (contains(name)) data!![name] else Missing
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun size() = documents.size
}
