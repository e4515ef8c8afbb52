/*
 * Launches MainActivity under a Compose test rule for a signed-in user whose estimates were posted
 * to a StubServer beforehand. It checks Home's category chip filter, delete with confirmation
 * reaching both the UI and the server, and the update notice opening UpdateRequiredActivity. The
 * signedIn rule starts the server, points the app's estimates URL, payments URL and remote-config
 * file at it, seeds two estimates over raw HTTP and signs in. The RuleChain runs that setup before
 * the activity launches and its teardown after the activity ends.
 */
package com.example.masterplan.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.masterplan.MainActivity
import com.example.masterplan.update.UpdateRequiredActivity
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Home as MainActivity shows it to a signed-in user whose estimates the server already holds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeScreenTest {
    /**
     * A fresh random email per test instance keeps one test's seeded estimates out of another's
     * list.
     */
    private val email = "home-${UUID.randomUUID()}@example.com"
    /**
     * Derived from the email's name-based UUID, the same way profile() in
     * SubscriptionAndSettingsTest derives a user id. This makes the posted estimates belong to the
     * user signed in with this email.
     */
    private val token = "Bearer firebase-id-token:" + UUID.nameUUIDFromBytes(email.toByteArray())
    private val link = "https://estimates.example/download/masterplan.apk"
    private lateinit var server: StubServer

    private val signedIn = object : ExternalResource() {
        override fun before() {
            server = StubServer.start()
            System.setProperty("masterplan.estimates.url", server.url)
            System.setProperty("masterplan.payments.url", server.url)
            val config = File.createTempFile("remoteconfig", ".properties")
            // The remote config offers version code 240 with `link`, which the update test expects
            // to be passed on unchanged.
            config.writeText("latest_version_code=240\nupdate_url=$link\n")
            System.setProperty("masterplan.remoteconfig", config.path)
            // Seeding happens before sign-in and before the activity exists, so Home's first load
            // already finds both estimates on the server.
            http("POST", estimate("e1", "Щиток на даче", "Софт электрика"))
            http("POST", estimate("e2", "Ванная на Лесной", "Софт сантехника"))
            Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:$email", null))
        }
        override fun after() {
            Firebase.auth.signOut()
            server.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule(signedIn) runs its before() ahead of the activity launch and its after() once the
     * activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(signedIn).around(compose)

    private fun estimate(id: String, name: String, category: String) =
        """{"id":"$id","userId":"","name":"$name","address":"","date":1,"updatedAt":1,"totalAmount":0,"type":"general","category":"$category","items":[]}"""

    /**
     * Sends one request with this user's token and returns the response body. HttpURLConnection
     * throws on an error status when inputStream is read, so a failed request fails the test.
     */
    private fun http(method: String, body: String? = null): String {
        val c = URL("${server.url}/api/estimates").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", token)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.reader().use { it.readText() }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 15 s and fails the test if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    @Test fun categoryChipFiltersSavedEstimates() {
        waitFor("Щиток на даче")
        // Home starts filtered to a category that shows e1 ("Софт электрика") but not e2.
        assertTrue(!shown("Ванная на Лесной"))

        compose.onNodeWithContentDescription("Развернуть").performClick()
        compose.onNodeWithText("Софт сантехника").performClick()
        // Picking the plumbing chip swaps which seeded estimate is listed.
        waitFor("Ванная на Лесной")
        assertTrue(!shown("Щиток на даче"))
    }

    @Test fun deleteAsksForConfirmationThenRemovesLocallyAndOnServer() {
        waitFor("Щиток на даче")
        // Only e1 is listed under the current filter, so this options menu belongs to it.
        compose.onNodeWithContentDescription("Опции").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удаление сметы").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Щиток на даче").assertExists()

        compose.onNodeWithContentDescription("Опции").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Two nodes read "Удалить" at this point, and the last one is taken as the dialog's
        // confirm button.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        // Both conditions are polled together: e1 is gone from the screen, and the server's list
        // no longer contains its id.
        compose.waitUntil(15_000) { !shown("Щиток на даче") && !http("GET").contains("\"e1\"") }
        // Only the chosen estimate is deleted; e2 stays on the server.
        assertTrue(http("GET").contains("\"e2\""))
    }

    @Test fun updateNoticeOpensUpdateScreenWithLink() {
        waitFor("Доступна новая версия приложения")
        compose.onNodeWithText("Обновить").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(UpdateRequiredActivity::class.java.name, started.component?.className)
        assertEquals(link, started.getStringExtra("download_url"))
    }
}
