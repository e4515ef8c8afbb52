/*
 * Checks EstimatesViewModel with an in-memory Room database and an ApiService aimed at a closed
 * local port, so server calls cannot connect and the view model works from local state and
 * Firestore. Trial registration and expiry are checked through the Firestore profile. Item
 * ordering, paste, section rename and delete are checked on the item list. A template test checks
 * section mapping and which fields reset. The view model is built lazily on first use, so a test
 * can sign in before it exists. ShadowLooper idling runs the main-thread work the view model
 * posts.
 */
package com.example.masterplan.viewmodel

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.EstimateTemplate
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EstimatesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    /**
     * Port 0 picks a free port. The socket is closed at once, so nothing is left listening on it.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    /**
     * Idling right after construction lets the view model's startup work finish before the first
     * assertion.
     */
    private val viewModel by lazy {
        EstimatesViewModel(app, EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(),
            Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort").addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService::class.java), Firebase.auth)).also { ShadowLooper.idleMainLooper() }
    }

    @After fun tearDown() {
        Firebase.auth.signOut()
    }

    private fun names() = viewModel.items.value.map { it.name }

    @Test fun newUserGetsA30DayTrialThatEnds() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:${UUID.randomUUID()}@example.com", null))
        val user = Firebase.auth.currentUser!!
        // Sign-in happens before the view model's first access, so it is built with this user
        // already current.
        viewModel.checkOrRegisterUser(user)
        ShadowLooper.idleMainLooper()

        val trialEnd = viewModel.userProfile.value!!.trialEndDate!!
        // An hour (3,600,000 ms) is added before integer division by 86,400,000. For example, 30
        // days − 50 ms + 1 h gives 30.04, which rounds down to 30 despite time passing.
        assertEquals(30L, (trialEnd.time - System.currentTimeMillis() + 3_600_000) / 86_400_000)
        assertTrue(viewModel.isSubscriptionValid.value)

        // Moving trialEndDate one second into the past in Firestore, then idling, checks that the
        // view model reacts to changes in the profile document.
        Firebase.firestore.collection("users").document(user.uid).collection("profile").document("info")
            .update("trialEndDate", Date(System.currentTimeMillis() - 1000))
        ShadowLooper.idleMainLooper()
        assertFalse(viewModel.isSubscriptionValid.value)
    }

    @Test fun itemListEditing() {
        viewModel.addItem(EstimateItem(name = "A"))
        viewModel.addItem(EstimateItem(name = "B", section = "Кухня"))
        viewModel.addItem(EstimateItem(name = "C"))
        // Orders are assigned by position as items are added.
        assertEquals(listOf(0, 1, 2), viewModel.items.value.map { it.order })

        // Moving index 0 to 1 turns A, B, C into B, A, C.
        viewModel.moveItem(0, 1)
        assertEquals(listOf("B", "A", "C"), names())
        viewModel.pasteItems(listOf(EstimateItem(id = "x", name = "P")), above = true)
        // Both pasted items come in with id "x". The later check of 5 distinct ids shows that
        // paste assigns new ids.
        viewModel.pasteItems(listOf(EstimateItem(id = "x", name = "Q")), above = false)
        // In this state P is placed first and Q last, and orders are renumbered 0 to 4.
        assertEquals(listOf("P", "B", "A", "C", "Q"), names())
        assertEquals(listOf(0, 1, 2, 3, 4), viewModel.items.value.map { it.order })
        assertEquals(5, viewModel.items.value.map { it.id }.toSet().size)

        viewModel.setActiveSection("Кухня")
        // Renaming the active section makes the new name active too.
        viewModel.renameSection("Кухня", "Ванная")
        assertEquals("Ванная", viewModel.activeSection.value)
        assertEquals("Ванная", viewModel.items.value.first { it.name == "B" }.section)
        // Deleting the section removes its only item, B, and the active section falls back to
        // "Основное".
        viewModel.deleteSection("Ванная")
        assertEquals(listOf("P", "A", "C", "Q"), names())
        assertEquals("Основное", viewModel.activeSection.value)
    }

    @Test fun templateSectionsMapGeneralToDefault() {
        val template = EstimateTemplate(id = "t", name = "Сантехника", category = "Софт сантехника", items = listOf(
            EstimateItem(id = "1", name = "Смеситель", section = "Кухня", order = 1),
            EstimateItem(id = "2", name = "Трубы", section = "Общее", order = 0)))
        // Meta is set first, so the empty-address check below shows that creating from a template
        // resets it.
        viewModel.updateEstimateMeta("Ремонт", "ул. Лесная, 5", "Софт сантехника")
        viewModel.createEstimateFromTemplate(template) {}
        assertEquals("", viewModel.currentEstimateAddress.value) // not the previous estimate's
        // Items keep the template's list order (Кухня, then Общее), not their `order` values, and
        // "Общее" becomes "Основное".
        assertEquals(listOf("Кухня", "Основное"), viewModel.items.value.map { it.section })
        assertEquals("Основное", viewModel.activeSection.value)
        // Template item ids are replaced with new ones, so template ids never reach the estimate.
        assertFalse(viewModel.items.value.any { it.id == "1" || it.id == "2" })
        assertEquals("Софт сантехника", viewModel.selectedCategory.value)
        assertEquals("Сантехника", viewModel.currentEstimateName.value)
    }
}
