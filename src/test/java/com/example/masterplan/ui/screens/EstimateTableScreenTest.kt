package com.example.masterplan.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.masterplan.viewmodel.EstimatesViewModelFactory
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EstimateTableScreenTest {
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var server: StubServer
    private lateinit var viewModel: EstimatesViewModel

    @Before fun setUp() {
        server = StubServer.start()
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:editor@example.com", null))
        val app = rule.activity.application
        // As MainActivity builds it
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "masterplan.db").fallbackToDestructiveMigration().build()
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
        val repository = EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(), api, Firebase.auth)
        viewModel = EstimatesViewModelFactory(app, repository).create(EstimatesViewModel::class.java)
        rule.setContent { EstimateTableScreen(viewModel, onNavigateBack = {}, onSignOut = {}) }
        rule.waitForIdle()
        println("TREE\n" + rule.onRoot(useUnmergedTree = true).printToString())
        rule.onNodeWithText("Ввести цены").performClick()
    }

    @After fun tearDown() {
        Firebase.auth.signOut()
        server.stop()
    }

    private fun enter(cell: String, text: String, index: Int = 0) {
        rule.onAllNodesWithText(cell)[index].performClick()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Сохранить").performClick()
    }

    @Test fun addAndEditItemUpdatesTotals() {
        enter("Новая позиция", "Кабель")
        enter("0", "2,5") // quantity cell: qty, price and total all read "0"
        enter("0", "400") // now the price cell is the first "0"
        rule.onNodeWithText("1 000 ₽").assertExists() // bottom bar
        rule.onNodeWithText("1 000").assertExists() // row total
        val item = viewModel.items.value.single()
        assertEquals(listOf("Кабель", 2.5, 400.0), listOf(item.name, item.quantity, item.price))
    }

    @Test fun sectionRenameMovesItsItems() {
        rule.onNodeWithText("Основное").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextReplacement("Монтаж")
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Монтаж").assertExists()
        assertEquals(listOf("Монтаж"), viewModel.items.value.map { it.section })
        assertEquals("Монтаж", viewModel.activeSection.value)
    }

    @Test fun sharePdfSendsChooserWithExistingFile() {
        rule.onNodeWithContentDescription("Поделиться").performClick()
        rule.onNodeWithText("Отправить PDF").performClick()
        var started: Intent? = null
        repeat(100) {
            if (started == null) { ShadowLooper.idleMainLooper(); Thread.sleep(50); started = shadowOf(rule.activity).nextStartedActivity }
        }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("${rule.activity.packageName}.provider", uri.authority)
        val file = File(rule.activity.cacheDir, uri.lastPathSegment!!)
        assertTrue(file.path, file.length() > 0)
    }
}
