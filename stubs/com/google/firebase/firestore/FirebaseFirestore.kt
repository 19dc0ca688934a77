/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which is not served here.
 * One in-memory database per FirebaseApp: documents are kept by their full path, written by set
 * (whole or merged), update, batches and transactions, deleted, read back by document or by a
 * collection filtered with whereEqualTo, and watched by snapshot listeners that are called again
 * whenever what they see changes. Only the members the app calls are here. Every call answers with
 * an already finished Task, so kotlinx.coroutines.tasks.await returns at once.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.IdentityHashMap

class FirebaseFirestore private constructor(val app: FirebaseApp) {

    /** Documents by path ("households/h1/members/u1"). */
    private val documents = sortedMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Watch>()

    // The data stays in this process; there is no emulator to reach.
    fun useEmulator(host: String, port: Int) = Unit

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * The function runs once, on the calling thread under the database lock, with no retry.
     * Firestore may run a transaction function several times and rejects reads that follow writes,
     * which nothing here checks.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> =
        try {
            val result = synchronized(this) {
                val transaction = Transaction(this)
                function.apply(transaction).also { commit(transaction.writes) }
            }
            notifyListeners()
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    internal fun read(path: String): DocumentSnapshot =
        synchronized(this) { DocumentSnapshot(DocumentReference(this, path), documents[path]) }

    internal fun query(query: Query): QuerySnapshot = synchronized(this) {
        val prefix = query.collectionPath + "/"
        // Fields are matched as top-level keys only, so a dotted path such as a.b finds nothing,
        // where Firestore reads the nested field. A filter on null also matches documents that
        // lack the field, which Firestore does not.
        QuerySnapshot(
            documents.filterKeys { it.startsWith(prefix) && '/' !in it.removePrefix(prefix) }
                .filterValues { data -> query.filters.all { (field, value) -> data[field] == normalize(value) } }
                .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) },
        )
    }

    /** Applies the writes in order, all or none, under one lock, so no reader sees half of them. */
    internal fun commit(writes: List<Write>) {
        synchronized(this) {
            val changed = mutableMapOf<String, Map<String, Any?>?>()
            for (write in writes) {
                val old = if (write.path in changed) changed[write.path] else documents[write.path]
                changed[write.path] = when (write) {
                    is Write.Delete -> null
                    is Write.Put -> apply(if (write.merge) old.orEmpty() else emptyMap(), write.data)
                    is Write.Update -> apply(
                        old ?: throw FirebaseFirestoreException(
                            "No document to update: ${write.path}",
                            FirebaseFirestoreException.Code.NOT_FOUND,
                        ),
                        write.data,
                    )
                }
            }
            for ((path, data) in changed) if (data == null) documents.remove(path) else documents[path] = data
        }
    }

    internal fun write(writes: List<Write>): Task<Void> =
        try {
            commit(writes)
            notifyListeners()
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * The first snapshot is delivered at once on the calling thread, before listen returns, and
     * later writes call listeners inside the write; Firestore delivers snapshots asynchronously.
     */
    internal fun listen(watch: Watch): ListenerRegistration {
        synchronized(this) { listeners += watch }
        watch.deliver()
        return ListenerRegistration { synchronized(this) { listeners -= watch } }
    }

    private fun notifyListeners() {
        synchronized(this) { listeners.toList() }.forEach { it.deliver() }
    }

    /** Runs fields over a document's data: FieldValue.delete removes, serverTimestamp stamps. */
    private fun apply(base: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> {
        // Merging is shallow: a nested map in the new data replaces the old one whole, where
        // Firestore's merge combines nested maps. A dotted update key becomes a top-level field of
        // that literal name, where Firestore's update would change the nested field.
        val data = base.toMutableMap()
        for ((field, value) in fields) {
            when (value) {
                FieldValue.Delete -> data.remove(field)
                FieldValue.ServerTimestamp -> data[field] = Timestamp.now()
                else -> data[field] = normalize(value)
            }
        }
        return data
    }

    /** A snapshot listener; it is called only when what it sees has changed. */
    internal class Watch(private val snapshot: () -> Any, private val call: (Any) -> Unit) {
        private var last: Any? = null

        fun deliver() {
            val now = snapshot()
            if (now == last) return
            last = now
            call(now)
        }
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(app) { FirebaseFirestore(app) } }

        private val AUTO_ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')

        internal fun autoId(): String = (1..20).map { AUTO_ID_CHARS.random() }.joinToString("")

        /** Firestore keeps whole numbers as Long and fractions as Double; maps and lists are copied. */
        internal fun normalize(value: Any?): Any? = when (value) {
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v) }
            is Collection<*> -> value.map { normalize(it) }
            is Array<*> -> value.map { normalize(it) }
            else -> value
        }
    }
}

internal sealed interface Write {
    val path: String

    class Put(override val path: String, val data: Map<String, Any?>, val merge: Boolean) : Write
    class Update(override val path: String, val data: Map<String, Any?>) : Write
    class Delete(override val path: String) : Write
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, collectionPath, filters + (field to value))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.query(this))

    /**
     * The error argument is always null here; a listener is never told of a failure.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(FirebaseFirestore.Watch({ firestore.query(this) }) { listener.onEvent(it as QuerySnapshot, null) })
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {

    val id: String get() = collectionPath.substringAfterLast('/')

    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = document()
        val written = reference.set(data)
        return if (written.isSuccessful) Tasks.forResult(reference) else Tasks.forException(written.exception!!)
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String,
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(Write.Put(path, data, merge = false)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.write(listOf(Write.Put(path, data, options.merge)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(listOf(Write.Update(path, data)))

    fun delete(): Task<Void> = firestore.write(listOf(Write.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen(FirebaseFirestore.Watch({ firestore.read(path) }) { listener.onEvent(it as DocumentSnapshot, null) })

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    val data: Map<String, Any?>? get() = fields

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode(): Int = reference.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun equals(other: Any?): Boolean = other is QuerySnapshot && other.documents == documents

    override fun hashCode(): Int = documents.hashCode()
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(reference: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += Write.Put(reference.path, data, merge = false) }

    fun set(reference: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch =
        apply { writes += Write.Put(reference.path, data, options.merge) }

    fun update(reference: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += Write.Update(reference.path, data) }

    fun delete(reference: DocumentReference): WriteBatch = apply { writes += Write.Delete(reference.path) }

    fun commit(): Task<Void> = firestore.write(writes.toList())
}

/** Reads see the database as it stands; the writes are applied together when the function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(reference: DocumentReference): DocumentSnapshot = firestore.read(reference.path)

    fun set(reference: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write.Put(reference.path, data, merge = false) }

    fun set(reference: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction =
        apply { writes += Write.Put(reference.path, data, options.merge) }

    fun update(reference: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write.Update(reference.path, data) }

    fun delete(reference: DocumentReference): Transaction = apply { writes += Write.Delete(reference.path) }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

sealed class FieldValue {
    internal data object Delete : FieldValue()
    internal data object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : com.google.firebase.FirebaseException(message) {
    enum class Code { NOT_FOUND, ABORTED, PERMISSION_DENIED, FAILED_PRECONDITION }
}
