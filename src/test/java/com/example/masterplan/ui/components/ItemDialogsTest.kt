/*
 * Drives the item-edit dialog of EstimateTableScreen through Compose semantics on a Robolectric
 * activity. It is wired with a real EstimatesViewModel, an in-memory Room database and Retrofit
 * pointed at a StubServer, with no user signed in. The test checks that non-numeric quantity keeps
 * Save disabled, and that quantity and price then update the row total and the bottom total. The
 * helpers find a node by its exact label, climb to the nearest clickable ancestor and invoke its
 * OnClick action directly, with no touch events involved.
 */
package com.example.masterplan.ui.components

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.example.masterplan.Screen
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.ui.screens.EstimateTableScreen
import com.example.masterplan.ui.theme.MasterPlanTheme
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.masterplan.viewmodel.EstimatesViewModelFactory
import com.example.stubserver.StubServer
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemDialogsTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server.
     */
    private lateinit var server: StubServer

    @Before fun setUp() {
        // Signing out first makes the editor run without an account, whatever state an earlier
        // test left behind.
        Firebase.auth.signOut()
        server = StubServer.start()
    }

    @After fun tearDown() = server.stop()

    /**
     * Labels usually sit on inner text nodes while the click handler sits on an enclosing node,
     * hence the climb. If the root is reached with no OnClick, `parent!!` throws.
     */
    private fun Screen.clickable(text: String): SemanticsNode {
        var node = nodes().first { it.label() == text }
        while (SemanticsActions.OnClick !in node.config) node = node.parent!!
        return node
    }

    /** Clicks the first cell showing exactly [text] (the row's cells come in order: №, name, unit, qty, price, total). */
    private fun Screen.clickCell(text: String) {
        // The click is followed by 300 ms of settling so the dialog or recomposition appears
        // before the next lookup.
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /**
     * True unless the clickable node around the "Сохранить" label carries the Disabled property.
     */
    private fun Screen.saveEnabled() = SemanticsProperties.Disabled !in clickable("Сохранить").config

    @Test fun quantityAndPriceChangeRowAndGrandTotal() {
        // The editor as MainActivity builds it: Room, Retrofit to the stub server, the real view model.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val db = Room.inMemoryDatabaseBuilder(activity, AppDatabase::class.java).build()
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
        val repository = EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(), api, Firebase.auth)
        val viewModel = ViewModelProvider(activity, EstimatesViewModelFactory(activity.application, repository))[EstimatesViewModel::class.java]
        activity.setContent { MasterPlanTheme { EstimateTableScreen(viewModel, {}, {}) } }
        val screen = Screen(activity)
        screen.settle()
        // After this click, the quantity and price cells of the first row show "0", which is what
        // clickCell looks for below.
        screen.click("Ввести цены")

        // Quantity comes before price in the row, so the first "0" is the quantity cell.
        screen.clickCell("0")                         // quantity
        screen.type("Количество:", "два")
        // "два" is a number written as a word, not digits, so the dialog must keep Save disabled.
        assertEquals(false, screen.saveEnabled())
        screen.click("Сохранить")                     // disabled: nothing happens
        // The disabled click changed nothing: a text starting with "Количество" shows the dialog
        // is still open.
        assertTrue(screen.texts().any { it.startsWith("Количество") })
        // A comma decimal separator is accepted as a valid quantity.
        screen.type("Количество:", "2,5")
        assertEquals(true, screen.saveEnabled())
        screen.click("Сохранить")

        screen.clickCell("0")                         // price (quantity now shows 2,5)
        screen.type("Цена:", "400")
        screen.click("Сохранить")
        // 2.5 × 400 = 1000, which the row shows as "1 000" and the bottom bar as "1 000 ₽". One
        // second of looper time covers the 600 ms count-up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // bottom bar counts up over 600 ms
        screen.settle()

        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("2,5", "400", "1 000", "1 000 ₽")))
        // No "Цена:" label remains, so the price dialog closed after saving.
        assertTrue(texts.none { it.startsWith("Цена:") })
    }
}
