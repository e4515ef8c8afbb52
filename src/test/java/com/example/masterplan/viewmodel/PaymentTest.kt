/*
 * Runs the view model's payment request against throwaway local HTTP servers that answer with a
 * fixed status and body, and compares the message each run gives back. Every test signs in first.
 * Afterwards it signs out, clears the payments-URL property and stops its stub estimates server.
 * pay builds a fresh view model on an in-memory database and a Retrofit client for the stub
 * server, then waits for either callback.
 */
package com.example.masterplan.viewmodel

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

/** startAcquiringPayment's server-error and no-link paths (the link and no-connection paths: SubscriptionAndSettingsTest). */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own stub server on a free
     * port.
     */
    private val server = StubServer.start()

    @Before fun signIn() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:payer@example.com", null))
    }

    @After fun tearDown() {
        Firebase.auth.signOut()
        // Cleared so that a later test in this JVM doesn't reach a server that this test has
        // already stopped.
        System.clearProperty("masterplan.payments.url")
        server.stop()
    }

    /** Asks the payment server at [url] for a 3-month link, as the subscription screen does. */
    private fun pay(url: String): String {
        System.setProperty("masterplan.payments.url", url)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
        val viewModel = EstimatesViewModel(app, EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(), api, Firebase.auth))
        var result: String? = null
        // The "link " prefix keeps a returned link apart from an error message, which is passed
        // back unchanged for the assertions to compare.
        viewModel.startAcquiringPayment(3, { result = "link $it" }, { result = it })
        val end = System.currentTimeMillis() + 10_000
        // Under Robolectric, callbacks posted to the main looper run only when the looper is
        // idled, so this idles it every 20 ms for up to 10 seconds.
        while (result == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return result ?: "no answer"
    }

    /**
     * Port 0 lets the system choose a free port, which the tests read back through address.port.
     */
    private fun answering(code: Int, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(code, body.length.toLong()); ex.responseBody.write(body.toByteArray()); ex.close() }
        start()
    }

    @Test fun serverFailuresAreReported() {
        val broken = answering(500, "oops")
        val linkless = answering(200, "{}")
        try {
            assertEquals("Ошибка сервера: 500", pay("http://127.0.0.1:${broken.address.port}"))
            assertEquals("Сервер не вернул ссылку", pay("http://127.0.0.1:${linkless.address.port}"))
        } finally {
            broken.stop(0)
            linkless.stop(0)
        }
    }
}
