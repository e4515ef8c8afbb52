/*
 * Checks how EstimatesRepository syncs with a running StubServer, using an in-memory Room
 * database. One test checks that templates, categories and units fetched while the server is up
 * are still returned by a repository whose server cannot be reached. The other takes estimates
 * through push, pull, newer-wins by updatedAt, and deletion. Every repository here shares the same
 * `db`: `repo` talks to the live server, while one built with `api(down)` writes only to Room.
 * signIn builds the bearer token before each test, and tearDown signs out and stops the server.
 */
package com.example.masterplan.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.remote.dto.EstimateDto
import com.example.masterplan.data.remote.dto.EstimateItemDto
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** EstimatesRepository against the stub server, with the user signed in through the Firebase stand-in. */
@RunWith(RobolectricTestRunner::class)
class EstimatesRepositoryServerTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and its
     * own empty database.
     */
    private val server = StubServer.start()
    /**
     * Every repository built in a test shares this database, so writes made through an offline
     * repository are visible to `repo` and to its next sync.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val api = api(server.url)
    private val repo = repository(api)
    /**
     * This server is started and stopped at once, which leaves a URL with nothing listening on it,
     * so calls made through `api(down)` cannot connect.
     */
    private val down = StubServer.start().apply { stop() }.url
    /**
     * Set in signIn and passed to direct `api` calls, which bypass the repository and its Room
     * cache.
     */
    private lateinit var token: String

    private fun api(url: String) = Retrofit.Builder().baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)

    /**
     * Only the ApiService differs between the online and offline repositories, because all DAOs
     * come from the one shared `db`.
     */
    private fun repository(api: ApiService) =
        EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(), api, Firebase.auth)

    @Before fun signIn() {
        // The sign-in Task is not awaited, but the next line reads `currentUser!!`, so sign-in
        // must already have taken effect or setup throws.
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:master@example.com", null))
        // Uses the same header format as the app's own requests, so direct reads and writes
        // through `api` see the signed-in user's estimates.
        token = "Bearer firebase-id-token:" + Firebase.auth.currentUser!!.uid
    }

    @After fun tearDown() {
        Firebase.auth.signOut()
        server.stop()
    }

    /**
     * The first assertions read through `repo` while the server is up. The same counts (4
     * categories, 6 units, 5 templates) are then expected from a server-less repository, which
     * only the shared Room cache can supply.
     */
    @Test fun syncCachesTemplatesCategoriesAndUnitsForOffline() = runBlocking {
        assertEquals(listOf("Софт электрика", "Софт сантехника", "Софт потолочника", "Софт отделочника"), repo.getCategories())
        assertEquals(listOf("шт", "м", "пог. м", "м²", "м³", "компл"), repo.getUnits())
        val electric = repo.getTemplates().first { it.id == "tpl-electric-flat" }
        assertEquals("Софт электрика", electric.category)
        // Sections are compared in order of first appearance, so both the section names and their
        // order matter.
        assertEquals(listOf("Черновые работы", "Чистовые работы"), electric.items.map { it.section }.distinct())

        // Same database, dead URL: these reads succeed only from what the calls above cached.
        val offline = repository(api(down))
        assertEquals(4, offline.getCategories().size)
        assertEquals(6, offline.getUnits().size)
        assertEquals(5, offline.getTemplates().size)
    }

    @Test fun syncPushesUnsyncedPullsNewerAndPushesDeletions() = runBlocking {
        // Written to the server directly with updatedAt 1000 and never stored in Room, so only a
        // sync can bring it onto the device.
        val remote = EstimateDto("remote-1", "", "С сервера", "ул. Мира, 1", 1L, 1000L, 500.0, "general", "Софт электрика",
            listOf(EstimateItemDto("ri-1", "Кабель", "м", 10.0, 50.0, "Основное", 0)))
        api.saveEstimate(token, remote)
        // Saved while the server can't be reached: stays unsynced on the device.
        val offline = repository(api(down))
        offline.saveEstimate(SavedEstimate(id = "local-1", name = "Локальная", category = "Софт электрика",
            items = listOf(EstimateItem(id = "li-1", name = "Розетка", unit = "шт", quantity = 2.0, price = 300.0))), false)
        // At this point the offline save has not reached the server, which still holds only the
        // directly posted estimate.
        assertEquals(listOf("remote-1"), api.getEstimates(token).map { it.id })

        // A single sync both pushes `local-1` and pulls `remote-1` into Room.
        repo.syncWithServer()
        assertEquals(setOf("remote-1", "local-1"), api.getEstimates(token).map { it.id }.toSet())
        val pulled = repo.getSavedEstimates().first().first { it.id == "remote-1" }
        assertEquals("С сервера", pulled.name)
        assertEquals(listOf("Кабель"), pulled.items.map { it.name })

        // A newer server copy replaces the local one; an older one doesn't.
        api.saveEstimate(token, remote.copy(name = "Новее", updatedAt = 2000L))
        // The local copy carries updatedAt 1000. The server now holds 2000, and since 2000 > 1000
        // the sync replaces the local copy with "Новее".
        repo.syncWithServer()
        api.saveEstimate(token, remote.copy(name = "Старее", updatedAt = 1500L))
        // The server copy is rewound to 1500, which is below the local 2000, so this sync keeps
        // "Новее".
        repo.syncWithServer()
        assertEquals("Новее", repo.getSavedEstimates().first().first { it.id == "remote-1" }.name)

        // A deletion made offline is pushed by the next sync; one made online reaches the server at once.
        offline.deleteEstimate("local-1")
        // The offline delete has removed `local-1` only from Room, so the server still lists 2
        // estimates.
        assertEquals(2, api.getEstimates(token).size)
        repo.syncWithServer()
        assertEquals(listOf("remote-1"), api.getEstimates(token).map { it.id })
        // With the server reachable, one call empties both the server list and the local flow,
        // with no sync needed.
        repo.deleteEstimate("remote-1")
        assertEquals(emptyList<EstimateDto>(), api.getEstimates(token))
        assertEquals(emptyList<SavedEstimate>(), repo.getSavedEstimates().first())
    }
}
