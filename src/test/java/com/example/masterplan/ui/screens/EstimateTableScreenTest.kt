/*
 * Tests EstimateTableScreen end to end on a Robolectric activity. It uses a file-backed Room
 * database, Retrofit to a StubServer, a signed-in Firebase user and the real EstimatesViewModel.
 * setUp waits for the first draft to sync and then swaps in a blank estimate, so each test starts
 * from one "Новая позиция" row in "Основное". Tests act through semantics actions, raw touch
 * events or direct view-model calls. They then poll with settle until view-model state, a toast or
 * a started activity matches. The cases cover edits and totals, autosave after a user switch,
 * section rename, copy and paste, swipe delete, and sharing as image and PDF.
 */
package com.example.masterplan.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.example.masterplan.Screen
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.theme.MasterPlanTheme
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.masterplan.viewmodel.EstimatesViewModelFactory
import com.example.masterplan.viewmodel.SaveStatus
import com.example.stubserver.StubServer
import com.google.firebase.auth.GoogleAuthProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EstimateTableScreenTest {
    private lateinit var server: StubServer
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: EstimatesViewModel
    private lateinit var screen: Screen

    @Before fun setUp() {
        server = StubServer.start()
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:editor@example.com", null))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // As MainActivity builds it
        val db = Room.databaseBuilder(activity, AppDatabase::class.java, "masterplan.db").fallbackToDestructiveMigration().build()
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
        val repository = EstimatesRepository(db.estimateDao(), db.templateDao(), db.dictionaryDao(), api, Firebase.auth)
        viewModel = ViewModelProvider(activity, EstimatesViewModelFactory(activity.application, repository))[EstimatesViewModel::class.java]
        activity.setContent { MasterPlanTheme { EstimateTableScreen(viewModel, onNavigateBack = {}, onSignOut = {}) } }
        screen = Screen(activity)
        // Signed in, the editor opens the draft made from the first template; once that is saved,
        // a blank estimate (one "Новая позиция" in "Основное") replaces it as Home's "blank" does.
        settle { viewModel.items.value.isNotEmpty() && viewModel.saveStatus.value == SaveStatus.SYNCED }
        // The second wait ensures the blank estimate has itself been saved before the test body
        // starts editing.
        viewModel.createNewEstimate {}
        settle { viewModel.saveStatus.value == SaveStatus.SYNCED }
    }

    @After fun tearDown() {
        Firebase.auth.signOut()
        server.stop()
    }

    /**
     * Polls up to 300 rounds. Each round advances the main looper 100 ms and sleeps 20 ms of real
     * time, so background Room and HTTP work can finish. That allows at most 30 s of looper time
     * and about 6 s of sleep. The failure message lists the on-screen texts and the latest toast.
     */
    private fun settle(done: () -> Boolean) {
        repeat(300) {
            // Once the condition holds, 300 ms more settling lets the UI catch up with the state.
            if (done()) return screen.settle(300)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        error("not settled: ${screen.texts()} ${ShadowToast.getTextOfLatestToast()}")
    }

    /** The innermost node around the first exact [text] that has [action]. */
    private fun node(text: String, action: Any = SemanticsActions.OnClick): SemanticsNode {
        // Labels are trimmed before the exact comparison, so padded labels still match.
        var node = screen.nodes().first { with(screen) { it.label() }.trim() == text }
        // Config keys are compared with the given action, which is why `action` is typed Any. The
        // default finds the nearest clickable ancestor; callers pass OnLongClick for long presses.
        while (node.config.none { it.key == action }) node = node.parent!!
        return node
    }

    /**
     * Opens the cell's dialog, types into the labelled field and saves. Nothing is waited for
     * after the save, so callers settle themselves.
     */
    private fun enter(cell: String, field: String, value: String) {
        node(cell).config[SemanticsActions.OnClick].action!!.invoke()
        screen.settle(300)
        screen.type(field, value)
        screen.click("Сохранить")
    }

    /** Opens the share menu and picks [item]. */
    private fun share(item: String) {
        // The menu's popup keeps asking for frames, so the looper is stepped a bounded number of times.
        for (text in listOf("[Поделиться]", item)) {
            // The first step presses the share button, whose label includes the brackets; the
            // second picks the menu item. Each step runs exactly 300 main-looper tasks.
            node(text).config[SemanticsActions.OnClick].action!!.invoke()
            repeat(300) { shadowOf(Looper.getMainLooper()).runOneTask() }
        }
    }

    @Test fun addAndEditItemFollowsTotals() {
        // The new row goes below the blank one, so the first "Новая позиция" match below is still
        // the original row.
        screen.click("Добавить позицию")
        enter("Новая позиция", "Позиция:", "Кабель")
        enter("0", "Количество:", "3") // the first "0" is the edited row's quantity
        enter("0", "Цена:", "250") // then its price
        // 3 × 250 = 750 must appear as the row total, the bottom total and the saved-status line.
        settle { viewModel.saveStatus.value == SaveStatus.SYNCED }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the bottom bar counts up
        screen.settle(300)
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Кабель", "750", "750 ₽", "Сохранено · 750 ₽")))
        // Destructuring expects exactly two items: the edited original first, then the added row
        // with default name and section.
        val (edited, added) = viewModel.items.value
        assertEquals(listOf("Кабель", 3.0, 250.0), listOf(edited.name, edited.quantity, edited.price))
        assertEquals(listOf("Новая позиция", "Основное"), listOf(added.name, added.section))
    }

    @Test fun nextUsersBlankEstimateKeepsItsEditsAfterAutosave() {
        // The same view model and screen stay in place while the user changes, so this checks that
        // the next user's draft is not overwritten by the autosave.
        Firebase.auth.signOut()
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token:next@example.com", null))
        settle { viewModel.items.value.isNotEmpty() && viewModel.saveStatus.value == SaveStatus.SYNCED }
        viewModel.createNewEstimate {}
        screen.settle(300)
        enter("Новая позиция", "Позиция:", "Кабель")
        settle { viewModel.saveStatus.value == SaveStatus.SYNCED }
        screen.settle() // the autosave's write reaches every draft collection
        // Passing means the collected draft still holds the edit after the autosave's write
        // reached every draft collection.
        assertEquals(listOf("Кабель"), viewModel.items.value.map { it.name })
    }

    @Test fun savedEstimateOpensOnItsFirstItemsSection() {
        // The template leaves the editor on its first section. The saved estimate that follows has
        // its only item in "Основное".
        viewModel.createEstimateFromTemplate(viewModel.templates.value.first()) {} // on "Черновые работы"
        viewModel.loadSavedEstimate(SavedEstimate(id = "s1", items = listOf(EstimateItem(name = "Автомат 16А", section = "Основное")))) {}
        settle { viewModel.items.value.size == 1 }
        // Seeing "Автомат 16А" on screen is how the test checks that the editor left the
        // template's section for the item's own.
        assertTrue(screen.texts().toString(), screen.texts().contains("Автомат 16А"))
    }

    @Test fun sectionRenameMovesItsItems() {
        // A long press on the section header opens the rename dialog with its "Название раздела"
        // field.
        node("Основное", SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!.invoke()
        screen.settle(300)
        screen.type("Название раздела", "Монтаж")
        screen.click("Сохранить")
        assertTrue(screen.texts().contains("Монтаж"))
        // The rename moves the item into the new section and makes that section the active one.
        assertEquals(listOf("Монтаж"), viewModel.items.value.map { it.section })
        assertEquals("Монтаж", viewModel.activeSection.value)
    }

    @Test fun copiedRowPastesBelow() {
        // A long press on the row's number opens its menu; "Вставить ниже" is there once a row is copied.
        for (item in listOf("Копировать", "Вставить ниже")) {
            // In each loop pass, the row-number menu is opened and one entry is picked, with a
            // bounded 300 tasks after each action.
            node("1", SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!.invoke()
            repeat(300) { shadowOf(Looper.getMainLooper()).runOneTask() }
            node(item).config[SemanticsActions.OnClick].action!!.invoke()
            repeat(300) { shadowOf(Looper.getMainLooper()).runOneTask() }
        }
        settle { viewModel.items.value.size == 2 }
        val (row, pasted) = viewModel.items.value
        assertEquals(listOf(row.name, row.section), listOf(pasted.name, pasted.section))
        // The pasted row has a new id, and a second row number "2" appears.
        assertTrue(row.id != pasted.id && screen.texts().contains("2"))
    }

    @Test fun swipedRowAfterAnEditIsDeletedAsItNowReads() {
        enter("Новая позиция", "Позиция:", "Кабель")
        val row = node("Кабель").boundsInWindow
        val (y, root) = row.center.y to activity.window.decorView
        // A drag from the row's right edge to its left, as a finger would
        val xs = (0..10).map { row.right - 5 - it * (row.right - row.left - 10) / 10 }
        val start = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // Events are 16 ms apart: a DOWN at 0, then 10 MOVEs up to 160 ms.
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16L, action, x, y, 0))
        }
        // UP is sent at 176 ms, 16 ms after the last MOVE, at the final x.
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 176L, MotionEvent.ACTION_UP, xs.last(), y, 0))
        screen.settle()
        // The confirmation quotes the name as edited ("Кабель"), not the row's earlier name.
        assertTrue(screen.texts().toString(), screen.texts().contains("Вы действительно хотите удалить позицию \"Кабель\"?"))
        screen.click("Удалить")
        assertEquals(emptyList<EstimateItem>(), viewModel.items.value)
    }

    @Test fun imagesOfAnEstimateTooTallForMemorySaySo() {
        // 8000 rows make one very tall estimate. The test waits for the failure toast after
        // choosing to share a photo.
        viewModel.loadSavedEstimate(SavedEstimate(id = "big", items = (1..8000).map { EstimateItem(name = "Позиция $it", quantity = 1.0) })) {}
        settle { viewModel.items.value.size == 8000 }
        share("Отправить фото")
        settle { ShadowToast.getTextOfLatestToast() == "Не удалось создать изображение" }
    }

    /**
     * The test expects a chooser wrapping a PDF send intent. Its stream URI must use the
     * `<package>.provider` authority, and its last segment must name a non-empty file directly in
     * cacheDir.
     */
    @Test fun sharePdfSendsChooserWithExistingFile() {
        share("Отправить PDF")
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://${activity.packageName}.provider", "${uri.scheme}://${uri.authority}")
        val file = File(activity.cacheDir, uri.lastPathSegment!!)
        assertTrue(file.path, file.length() > 0)
    }
}
