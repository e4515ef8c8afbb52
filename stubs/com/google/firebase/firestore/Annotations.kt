// Stand-in for Firestore's mapping annotations (a server's client library); FirebaseFirestore.kt
// does their work: @DocumentId takes the document id on read and is not stored, @ServerTimestamp
// fills a null date at write, unknown fields are always skipped on read.
package com.google.firebase.firestore

@Target(AnnotationTarget.FIELD)
annotation class DocumentId

@Target(AnnotationTarget.FIELD)
annotation class ServerTimestamp

@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
