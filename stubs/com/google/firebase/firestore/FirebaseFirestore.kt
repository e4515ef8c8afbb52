// Stand-in for Cloud Firestore (a server): an in-memory document store for this process.
// Documents by path (collection/document/...), set, update (fails on a missing document), add
// (new id), get, and snapshot listeners called on the main thread at registration and after
// every write to their document. Objects are turned into fields and back by Gson; dates are
// stored as epoch milliseconds so they read back exactly.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date
import java.util.UUID

class FirebaseFirestore internal constructor() {
    private val documents = HashMap<String, JsonObject>()
    private val listeners = HashMap<String, MutableList<(DocumentSnapshot?, Exception?) -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun snapshot(path: String) = synchronized(this) {
        DocumentSnapshot(path.substringAfterLast('/'), documents[path]?.deepCopy())
    }

    internal fun listen(path: String, listener: (DocumentSnapshot?, Exception?) -> Unit) {
        synchronized(this) { listeners.getOrPut(path) { mutableListOf() }.add(listener) }
        deliver(listener, snapshot(path))
    }

    /** Applies [change] to the stored fields (null when missing); false if it refuses. */
    internal fun write(path: String, change: (JsonObject?) -> JsonObject?): Boolean {
        val (snapshot, targets) = synchronized(this) {
            val fields = change(documents[path]?.deepCopy()) ?: return false
            documents[path] = fields
            snapshot(path) to listeners[path].orEmpty().toList()
        }
        targets.forEach { deliver(it, snapshot) }
        return true
    }

    private fun deliver(listener: (DocumentSnapshot?, Exception?) -> Unit, snapshot: DocumentSnapshot) {
        Handler(Looper.getMainLooper()).post { listener(snapshot, null) }
    }

    internal companion object {
        val gson: Gson = GsonBuilder().serializeNulls()
            .registerTypeAdapter(Date::class.java, object : TypeAdapter<Date>() {
                override fun write(out: JsonWriter, value: Date) { out.value(value.time) }
                override fun read(reader: JsonReader) = Date(reader.nextLong())
            }.nullSafe())
            .create()

        fun toFields(data: Any): JsonObject {
            val fields = gson.toJsonTree(data).asJsonObject
            for (field in data.javaClass.declaredFields) {
                if (field.isAnnotationPresent(DocumentId::class.java)) fields.remove(field.name)
                if (field.isAnnotationPresent(ServerTimestamp::class.java)) {
                    field.isAccessible = true
                    // The time comes from this process's clock at write time, unlike Firestore,
                    // where the server fills a null @ServerTimestamp field.
                    if (field.get(data) == null) fields.add(field.name, gson.toJsonTree(Date()))
                }
            }
            return fields
        }
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString())
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun set(data: Any): Task<Void> {
        val fields = FirebaseFirestore.toFields(data)
        firestore.write(path) { fields }
        return Tasks.forResult(null)
    }

    fun update(data: Map<String, Any?>): Task<Void> {
        val updated = firestore.write(path) { fields ->
            fields?.apply { data.forEach { (key, value) -> add(key, FirebaseFirestore.gson.toJsonTree(value)) } }
        }
        return if (updated) Tasks.forResult(null)
        else Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $path"))
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    /**
     * Returns nothing to remove the listener with, unlike Firestore, which returns a
     * ListenerRegistration.
     */
    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit) = firestore.listen(path, listener)
}

class DocumentSnapshot internal constructor(private val id: String, private val fields: JsonObject?) {
    fun exists() = fields != null

    fun <T> toObject(valueType: Class<T>): T? {
        val json = fields?.deepCopy() ?: return null
        valueType.declaredFields.filter { it.isAnnotationPresent(DocumentId::class.java) }
            .forEach { json.addProperty(it.name, id) }
        return FirebaseFirestore.gson.fromJson(json, valueType)
    }

    /**
     * A field holding a non-number gives null here, unlike Firestore, whose getLong throws for a
     * value of another type.
     */
    fun getLong(field: String): Long? =
        fields?.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
}
