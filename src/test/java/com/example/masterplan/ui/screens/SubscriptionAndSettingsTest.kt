/*
 * Starts MainActivity and UpdateRequiredActivity through Robolectric with a Firebase user, a
 * StubServer behind the estimates and payments URLs, and a Firestore profile document. It checks
 * the paywall's payment link, the connection-error toast, PDF settings writing the logo and colour
 * to the profile, and the update screen's download link. Every activity built is recorded in
 * `started`, so tearDown can destroy them all and flush pending frames before the next test. The
 * tap helper waits against a wall-clock deadline, because frames arrive only through
 * Screen.settle.
 */
package com.example.masterplan.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import com.example.masterplan.MainActivity
import com.example.masterplan.Screen
import com.example.masterplan.update.UpdateRequiredActivity
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionAndSettingsTest {
    private lateinit var server: StubServer
    /**
     * tearDown walks this list in order, and uses its last entry for the final settle.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @Before fun setUp() {
        // Spinners animate forever: frames come only when the clock is advanced (settle), not on every idle.
        ShadowChoreographer.setPaused(true)
        Firebase.auth.signOut()
        server = StubServer.start()
        System.setProperty("masterplan.estimates.url", server.url)
        System.setProperty("masterplan.payments.url", server.url)
    }

    @After fun tearDown() {
        // no activity may leave a frame pending: the next test would get no frames at all
        started.forEach { it.pause().stop().destroy() }
        // Every test here starts at least one activity, which `started.last()` requires.
        Screen(started.last().get()).settle(300)
        server.stop()
    }

    /** Waits (the machine may be slow) for [text] to show, clicks it and lets the work finish. */
    private fun Screen.tap(text: String) {
        // Text is matched by `contains`, and each round settles 200 ms until it matches or 15 s of
        // real time pass. The click is then tried either way.
        val end = System.currentTimeMillis() + 15000
        while (texts().none { it.contains(text) } && System.currentTimeMillis() < end) settle(200)
        click(text)
        settle(1000)
    }

    /**
     * Path users/<id>/profile/info, with the id taken as the email's name-based UUID, matching the
     * token format HomeScreenTest uses.
     */
    private fun profile(email: String) = Firebase.firestore.collection("users")
        .document(UUID.nameUUIDFromBytes(email.toByteArray()).toString()).collection("profile").document("info")

    /** Starts the app with [email] signed in; an expired user (profile without dates) lands on the paywall. */
    private fun signIn(email: String, expired: Boolean = false): Pair<MainActivity, Screen> {
        // Written before sign-in so the app finds a profile with only an email when it checks the
        // user. The write's Task is not awaited.
        if (expired) profile(email).set(mapOf("email" to email))
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:$email", null))
        // Recorded before setup() runs, so tearDown destroys it along with the others.
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()
        return activity to Screen(activity).also { it.settle() }
    }

    @Test fun planClickOpensPaymentLinkFromServer() {
        val (activity, screen) = signIn("expired@example.com", expired = true)
        screen.tap("6 месяцев")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link must start with `server.url` followed by "/pay/", which ties it to the payments
        // server this test points at.
        assertTrue(opened.dataString, opened.dataString!!.startsWith("${server.url}/pay/"))
        // the link handed out, nothing stays loading (the editor and Settings wait on it)
        assertFalse(ViewModelProvider(activity)[EstimatesViewModel::class.java].isLoading.value)
        // the stand-in never grants access: the paywall stays
        assertTrue(screen.texts().any { it.contains("Выберите тариф") })
    }

    @Test fun paymentServerDownShowsError() {
        // A server started and stopped at once leaves a URL nothing answers. It is set before
        // signIn, so the app reads it when built.
        val dead = StubServer.start().also { it.stop() }
        System.setProperty("masterplan.payments.url", dead.url)
        val (activity, screen) = signIn("offline@example.com", expired = true)
        screen.tap("1 месяц")
        assertEquals("Ошибка соединения", ShadowToast.getTextOfLatestToast())
        // After the failed request only the toast appears; no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun settingsLogoUploadDeleteAndColourReachProfile() {
        val (activity, screen) = signIn("settings@example.com")
        screen.tap("Меню")
        screen.tap("Настройки PDF")

        val picture = File(activity.cacheDir, "logo.png")
        // An 800 × 200 PNG is written to cacheDir and returned as the picked file.
        picture.outputStream().use { Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.tap("Загрузить")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker result is delivered with a file URI, and 3 s of settling lets the app read,
        // encode and write the logo.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        screen.settle(3000)

        // `.result` is read straight off the Task, which assumes the Firestore read has already
        // completed.
        var doc = profile("settings@example.com").get().result
        assertEquals("CUSTOM", doc.toObject(Map::class.java)!!["logoPreference"])
        val bytes = Base64.decode(doc.toObject(Map::class.java)!!["logoBase64"] as String, Base64.DEFAULT)
        val stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The stored logo is 400 × 100: half of each side, keeping the 4:1 ratio.
        assertEquals(400 to 100, stored.width to stored.height)

        screen.tap("Зелёный")
        // Deleting the logo sets the preference back to "DEFAULT" and removes the Base64 field.
        // The green colour tapped before remains as "#10B981".
        screen.tap("Удалить")
        doc = profile("settings@example.com").get().result
        val fields = doc.toObject(Map::class.java)!!
        assertEquals("#10B981", fields["tableColor"])
        assertEquals("DEFAULT", fields["logoPreference"])
        assertNull(fields["logoBase64"])
    }

    @Test fun updateScreenOpensDownloadLink() {
        val link = "https://estimates.example/download/masterplan.apk"
        val intent = Intent().putExtra("download_url", link)
        // Launched directly with a `download_url` extra, without going through MainActivity.
        val activity = Robolectric.buildActivity(UpdateRequiredActivity::class.java, intent).also { started += it }.setup().get()
        Screen(activity).apply { settle(300) }.click("Обновить")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
    }
}
