/*
 * Exercises the estimate DAO on an in-memory Room database, writing rows through
 * EstimatesRepository. The repository's Retrofit client points at a local port with no server. The
 * test checks that drafts are kept apart from saved estimates, that rows of another owner are
 * filtered out, that deleting leaves the row behind, and how the sync flag works.
 */
package com.example.masterplan.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.masterplan.data.local.entity.EstimateEntity
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket

/** The estimate queries on an in-memory database, written through the repository with the server unreachable. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val dao = db.estimateDao()
    /**
     * Binding port 0 picks a free port, and closing the socket right after leaves it without a
     * listener from this test.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val repo = EstimatesRepository(dao, db.templateDao(), db.dictionaryDao(),
        Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort").addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java), Firebase.auth)

    /**
     * Signing out after each test keeps this test's user out of any later tests.
     */
    @After fun tearDown() {
        Firebase.auth.signOut()
    }

    @Test fun draftSavedDeletedAndUnsyncedRows() = runBlocking {
        // Signing in gives a current uid, and the uid-keyed DAO queries below are called with it.
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:dao@example.com", null))
        val uid = Firebase.auth.currentUser!!.uid
        repo.saveEstimate(SavedEstimate(id = "DRAFT_ESTIMATE", name = "Черновик", items = listOf(EstimateItem(name = "Кабель"))), isDraft = true)
        repo.saveEstimate(SavedEstimate(id = "a", name = "Первая"), isDraft = false)
        repo.saveEstimate(SavedEstimate(id = "b", name = "Вторая"), isDraft = false)
        // This row is inserted directly with another owner value, so the checks below show that
        // queries for uid ignore it.
        dao.insertEstimate(EstimateEntity("other", "someone-else", "Чужая", "", 0L, 0.0, "general", "", false, null))

        assertEquals("Черновик", repo.getDraftEstimate().first()?.name)
        assertEquals(listOf("Кабель"), repo.getItemsForEstimate("DRAFT_ESTIMATE").map { it.name })
        // The result is sorted because order isn't being tested. Neither the draft nor the other
        // owner's row appears.
        assertEquals(listOf("a", "b"), repo.getSavedEstimates().first().map { it.id }.sorted())

        // After deletion, b drops out of the saved list but its row stays and is returned by
        // getDeletedEstimates.
        repo.deleteEstimate("b")
        assertEquals(listOf("a"), repo.getSavedEstimates().first().map { it.id })
        assertEquals(listOf("b"), dao.getDeletedEstimates(uid).map { it.id })
        // All three of the user's rows count as unsynced, including the draft and the deleted b,
        // since nothing reached a server.
        assertEquals(listOf("DRAFT_ESTIMATE", "a", "b"), dao.getUnsyncedEstimates(uid).map { it.estimate.id }.sorted())
        // Setting the flag by hand removes a from the unsynced set.
        dao.updateSyncStatus("a", true)
        assertEquals(listOf("DRAFT_ESTIMATE", "b"), dao.getUnsyncedEstimates(uid).map { it.estimate.id }.sorted())
        // getAllEstimates includes the draft but leaves out the deleted b.
        assertEquals(listOf("DRAFT_ESTIMATE", "a"), dao.getAllEstimates(uid).map { it.id }.sorted())
    }
}
