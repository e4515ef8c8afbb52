// Stand-in for the Firebase Kotlin entry point (com.google.firebase.ktx.Firebase): the receiver of
// Firebase.auth, Firebase.firestore and Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
