/*
 * Robolectric tests that launch MainActivity against a server from StubServer and drive it through
 * Screen. They cover Google sign-in success and cancellation, the subscription screen for a user
 * whose trial has ended (with prices from Firestore), and the toasts for payment-result deep
 * links. Each test starts signed out, and the assertions read only visible texts and the latest
 * toast.
 */
package com.example.masterplan

import android.content.Intent
import android.net.Uri
import com.example.masterplan.model.UserProfile
import com.example.stubserver.StubServer
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * One server runs for the whole class, and both URL properties point at it before any test
         * builds an activity.
         */
        @BeforeClass @JvmStatic fun server() {
            val url = StubServer.start().url
            System.setProperty("masterplan.estimates.url", url)
            System.setProperty("masterplan.payments.url", url)
        }
    }

    /**
     * Signing out before each test stops a sign-in from an earlier test from carrying over.
     */
    @Before fun signedOut() = Firebase.auth.signOut()

    private fun launch(intent: Intent? = null): Screen {
        // setup() takes the activity through its start-up lifecycle, and settle then lets
        // background work finish before anything is asserted.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return Screen(activity).also { it.settle() }
    }

    @Test fun signedOutUserSignsInWithGoogleAndGetsHome() {
        val screen = launch()
        // The screen's texts are passed as the failure message, so a failing run shows what was
        // actually displayed.
        assertTrue(screen.texts().toString(), "Войти через Google" in screen.texts())
        screen.click("Войти через Google")
        screen.answerSignIn("new-user@example.com")
        assertEquals("new-user@example.com", Firebase.auth.currentUser?.email)
        assertTrue(screen.texts().toString(), "Мои сметы" in screen.texts())
    }

    @Test fun cancelledSignInShowsItsToast() {
        val screen = launch()
        screen.click("Войти через Google")
        // null makes Screen answer the chooser with RESULT_CANCELED and no account.
        screen.answerSignIn(null)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка Google входа"))
        assertTrue("Войти через Google" in screen.texts())
    }

    @Test fun endedTrialGetsTheSubscriptionScreenWithServerPrices() {
        val email = "ended@example.com"
        val uid = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        Firebase.firestore.collection("users").document(uid).collection("profile").document("info")
            .set(UserProfile(id = uid, email = email, trialEndDate = Date(0), isTrialUsed = true))
        val screen = launch()
        screen.click("Войти через Google")
        screen.answerSignIn(email)
        assertTrue(screen.texts().toString(), "Подписка MasterPlan" in screen.texts())
        assertTrue("Мои сметы" !in screen.texts())
        // The price is written only after the subscription screen is up, and settle(300) gives the
        // change time to arrive. This checks that the screen follows later writes to
        // config/pricing; month_1 set to 199 must show as "199 ₽".
        Firebase.firestore.collection("config").document("pricing").set(mapOf("month_1" to 199))
        screen.settle(300)
        assertTrue(screen.texts().toString(), "199 ₽" in screen.texts())
    }

    @Test fun paymentDeepLinksSayHowThePaymentWent() {
        // Each launch builds a new activity, and the latest toast is checked right after it.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://estimates.example/payment/fail")))
        assertEquals("Оплата не прошла или была отменена.", ShadowToast.getTextOfLatestToast())
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://estimates.example/payment/success")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Оплата обрабатывается"))
    }
}
