/*
 * Holds one estimate being edited, plus the signed-in user's saved estimates, templates, profile,
 * pricing and update flags, as StateFlows for the UI. Every item or metadata edit changes the
 * in-memory flows and then calls scheduleAutoSave. That waits one second after the last change and
 * saves a fixed-id draft through EstimatesRepository. The auth listener registered in init starts
 * the per-user loads on sign-in and clears user data on sign-out. editingEstimateId and
 * currentTemplateId travel with the current estimate and decide which record saveCurrentEstimate
 * overwrites. Profile, logo, feedback and pricing go straight to Firestore, and a payment link is
 * requested with an HTTP POST.
 */
package com.example.masterplan.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.model.Feedback
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.model.UserProfile
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The constructor takes a repository besides the Application, so the default AndroidViewModel
 * factory cannot build this class; it needs a factory that supplies both.
 */
class EstimatesViewModel(
    application: Application,
    internal val repository: EstimatesRepository
) : AndroidViewModel(application) {

    /**
     * Default Firebase instances. db is used directly for the profile, feedback and pricing
     * documents, bypassing the repository.
     */
    private val auth = Firebase.auth
    private val db = Firebase.firestore
    private val remoteConfig = Firebase.remoteConfig
    // СОХРАНЕНИЕ
    private val prefs = application.getSharedPreferences("masterplan_prefs", Context.MODE_PRIVATE)

    // CONST AND REDIRECT ---
    private val PREF_WIDGET_DISMISSED = "is_subscription_widget_dismissed"
    /**
     * Keys into the prefs file. The three flows that use them read their starting values from
     * these keys when the object is constructed.
     */
    private val PREF_SELECTED_CATEGORY = "selected_category_pref"
    private val PREF_TEMPLATES_EXPANDED = "templates_expanded_pref"

    /**
     * Read from a JVM system property, falling back to the literal; startAcquiringPayment appends
     * the create-payment path to it.
     */
    private val SERVER_URL = System.getProperty("masterplan.payments.url", "https://payments.example")


    /**
     * Fallback tab and section. It is used for new items, when the active section is deleted, and
     * in place of the template section name "Общее".
     */
    private val DEFAULT_SECTION_NAME = "Основное"

    // --- State Flows ---

    // Элементы текущей сметы
    internal val _items = MutableStateFlow<List<EstimateItem>>(emptyList())
    /**
     * Each item's order field fixes its position: addItem appends with max+1, while pasteItems and
     * moveItem renumber the whole list 0..n-1.
     */
    val items: StateFlow<List<EstimateItem>> = _items.asStateFlow()

    // Метаданные текущей сметы
    internal val _currentEstimateName = MutableStateFlow("Смета объекта")
    val currentEstimateName: StateFlow<String> = _currentEstimateName.asStateFlow()

    internal val _currentEstimateAddress = MutableStateFlow("")
    val currentEstimateAddress: StateFlow<String> = _currentEstimateAddress.asStateFlow()

    /**
     * Has no public flow; only the two save paths read it, and the create and load methods reset
     * it.
     */
    internal val _currentEstimateDate = MutableStateFlow(Date())

    // Тип сметы
    internal val _currentEstimateType = MutableStateFlow("general")
    val currentEstimateType: StateFlow<String> = _currentEstimateType.asStateFlow()

    /**
     * True after createEstimateFromTemplate and false after createNewEstimate; it is saved with
     * the estimate so a loaded estimate keeps it.
     */
    internal val _isCurrentEstimateFromTemplate = MutableStateFlow(false)
    val isCurrentEstimateFromTemplate: StateFlow<Boolean> = _isCurrentEstimateFromTemplate.asStateFlow()

    // Активная вкладка (section)
    private val _activeSection = MutableStateFlow(DEFAULT_SECTION_NAME)
    /**
     * Only the UI tab selection; it is never saved, but create, load, rename and delete operations
     * move it so it names an existing section.
     */
    val activeSection: StateFlow<String> = _activeSection.asStateFlow()

    // Список сохраненных смет
    internal val _savedEstimates = MutableStateFlow<List<SavedEstimate>>(emptyList())
    /**
     * Filled only by the collection started in loadSavedEstimates; emptied on sign-out.
     */
    val savedEstimates: StateFlow<List<SavedEstimate>> = _savedEstimates.asStateFlow()

    // Список шаблонов
    private val _templates = MutableStateFlow<List<EstimateTemplate>>(emptyList())
    val templates: StateFlow<List<EstimateTemplate>> = _templates.asStateFlow()

    /**
     * Starts from the persisted choice. init may switch it to the first server category, but that
     * switch changes only the flow and is not written back to prefs.
     */
    private val _selectedCategory = MutableStateFlow(
        prefs.getString(PREF_SELECTED_CATEGORY, "Софт электрика") ?: "Софт электрика"
    )
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    // РАЗВЕРНУТО/СВЕРНУТО
    private val _isTemplatesExpanded = MutableStateFlow(prefs.getBoolean(PREF_TEMPLATES_EXPANDED, false))
    val isTemplatesExpanded: StateFlow<Boolean> = _isTemplatesExpanded.asStateFlow()

    // Список доступных категорий
    private val _availableCategories = MutableStateFlow<List<String>>(emptyList())
    /**
     * Stays empty until init's repository call returns.
     */
    val availableCategories: StateFlow<List<String>> = _availableCategories.asStateFlow()

    // Список доступных единиц измерения
    private val _availableUnits = MutableStateFlow<List<String>>(
        listOf("шт", "м", "пог. м", "м²", "м³", "компл")
    )
    val availableUnits: StateFlow<List<String>> = _availableUnits.asStateFlow()

    // Состояние загрузки
    internal val _isLoading = MutableStateFlow(false)
    /**
     * Set to true only by the payment and logo flows; their completion and error branches set it
     * back to false.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Статус сохранения
    private val _saveStatus = MutableStateFlow(SaveStatus.SYNCED)
    /**
     * SAVING while an autosave, manual sync or explicit save is pending; SYNCED or ERROR when it
     * finishes.
     */
    val saveStatus: StateFlow<SaveStatus> = _saveStatus.asStateFlow()

    // Инфо об обновлении
    private val _isUpdateAvailable = MutableStateFlow(false)
    /**
     * Set only by checkAppUpdate and never reset to false within this object.
     */
    val isUpdateAvailable: StateFlow<Boolean> = _isUpdateAvailable.asStateFlow()
    private val _updateUrl = MutableStateFlow("")
    val updateUrl: StateFlow<String> = _updateUrl.asStateFlow()

    // Инфо о подписке
    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()
    private val _isSubscriptionValid = MutableStateFlow(true)
    /**
     * Defaults to true, so access is assumed until the first profile snapshot arrives; a profile
     * that fails to map gives false.
     */
    val isSubscriptionValid: StateFlow<Boolean> = _isSubscriptionValid.asStateFlow()

    // Состояние закрытия виджета (читаем из настроек при старте)
    private val _isWidgetDismissed = MutableStateFlow(prefs.getBoolean(PREF_WIDGET_DISMISSED, false))
    /**
     * Once dismissed it stays dismissed, since nothing here writes false to the flow or the pref.
     */
    val isWidgetDismissed: StateFlow<Boolean> = _isWidgetDismissed.asStateFlow()

    // Ссылка на оплату
    internal val _paymentUrl = MutableStateFlow<String?>(null)
    /**
     * Internal so code elsewhere in the module can write it; clearPaymentUrl resets it to null.
     */
    val paymentUrl: StateFlow<String?> = _paymentUrl.asStateFlow()

    // Переменные
    private var autoSaveJob: Job? = null
    // The signed-in user's collections, cancelled when another user signs in
    private var savedEstimatesJob: Job? = null
    /**
     * Like savedEstimatesJob, it is cancelled and restarted on every sign-in so only the current
     * user's draft stream is collected.
     */
    private var draftJob: Job? = null
    /**
     * Null means the current estimate has no saved record yet. saveCurrentEstimate then creates an
     * id and keeps it, so later saves overwrite that same record.
     */
    private var editingEstimateId: String? = null
    // Ссылка на ID шаблона, от которого отпочковалась текущая смета
    private var currentTemplateId: String? = null

    // --- ЦЕННИК ---
    private val _pricing = MutableStateFlow(PricingConfig())
    /**
     * Holds default prices until listenToPrices receives an existing pricing document.
     */
    val pricing: StateFlow<PricingConfig> = _pricing.asStateFlow()

    /**
     * The order is: start the price listener, fetch reference lists in the background, then
     * register the auth listener. Per-user loading starts only from that listener.
     */
    init {
        // Подпись на изменения цен
        listenToPrices()

        viewModelScope.launch(Dispatchers.IO) {
            val cats = repository.getCategories()
            _availableCategories.value = cats // Сначала обновляем UI списком с сервера

            // An empty server list keeps the persisted category as it is.
            if (cats.isNotEmpty()) {
                val currentSelected = _selectedCategory.value
                // Если текущей категории нет в списке с сервера...
                if (!inList(currentSelected, cats)) {
                    // The match ignores case, so "софт электрика" in prefs against "Софт
                    // электрика" from the server keeps the current value rather than switching.
                    _selectedCategory.value = cats.first() // Сразу переключаемся на первую доступную
                }
            }
            val units = repository.getUnits()
            if (units.isNotEmpty()) {
                _availableUnits.value = units
            }
        }

        // Firebase calls this listener once on registration with the current state, then on every
        // sign-in or sign-out. Sign-out clears the current items, the saved list and the profile.
        // It is removed when the ViewModel is cleared.
        val authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            // The loads run concurrently. The draft, template and profile requests are not ordered
            // relative to each other.
            if (user != null) {
                loadSavedEstimates()
                loadDraftEstimate()
                loadTemplates()
                checkAppUpdate()
                checkOrRegisterUser(user)
                // Fire-and-forget sync; its result does not touch saveStatus, unlike triggerSync.
                viewModelScope.launch(Dispatchers.IO) {
                    repository.syncWithServer()
                }
            } else {
                // Only items, saved list and profile are cleared. Name, address, category and ids
                // of the previous estimate stay in memory.
                _items.value = emptyList()
                _savedEstimates.value = emptyList()
                _userProfile.value = null
            }
        }
        auth.addAuthStateListener(authStateListener)
        // addCloseable runs when the ViewModel is cleared, so the auth listener does not outlive
        // it.
        addCloseable { auth.removeAuthStateListener(authStateListener) }
    }

    // Хелпер для СВОРАЧИВАНИЯ
    fun setTemplatesExpanded(expanded: Boolean) {
        // apply() writes the preference asynchronously, while the flow updates at once.
        _isTemplatesExpanded.value = expanded
        prefs.edit().putBoolean(PREF_TEMPLATES_EXPANDED, expanded).apply()
    }

    fun setActiveSection(section: String) {
        // Does not schedule an autosave, since the tab is not part of the saved estimate.
        _activeSection.value = section
    }
    /**
     * Ручная синхронизация с сервером
     */
    fun triggerSync() {
        // Runs regardless of any pending autosave. A failure is logged and shown as ERROR until
        // the next status change.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _saveStatus.value = SaveStatus.SAVING // Можно показать спиннер
                repository.syncWithServer()
                _saveStatus.value = SaveStatus.SYNCED // Вернем обычный статус
            } catch (e: Exception) {
                android.util.Log.e("EstimatesViewModel", "Manual sync failed: ${e.message}")
                _saveStatus.value = SaveStatus.ERROR
            }
        }
    }
    /**
     * Case-insensitive membership test used only by init's category check.
     */
    private fun inList(name: String, list: List<String>): Boolean {
        if (list.isEmpty()) return false
        return list.any { it.equals(name, ignoreCase = true) }
    }

    /**
     * Persists the choice but schedules no autosave; the draft picks up the new category at the
     * next save.
     */
    fun setSelectedCategory(category: String) {
        _selectedCategory.value = category
        prefs.edit().putString(PREF_SELECTED_CATEGORY, category).apply()
    }

    fun dismissSubscriptionWidget() {
        _isWidgetDismissed.value = true
        prefs.edit().putBoolean(PREF_WIDGET_DISMISSED, true).apply()
    }

    // --- Загрузка данных ---

    private fun loadSavedEstimates() {
        // The collection lasts until the next sign-in, so every repository update refreshes the
        // saved list.
        savedEstimatesJob?.cancel()
        // The collector keeps running until cancelled, so every repository emission replaces the
        // saved list.
        savedEstimatesJob = viewModelScope.launch {
            repository.getSavedEstimates().collect { saved ->
                _savedEstimates.value = saved
            }
        }
    }

    /**
     * Only the draft's items, name and address are restored; type, date, template link and
     * editingEstimateId keep their current values.
     */
    private fun loadDraftEstimate() {
        draftJob?.cancel()
        draftJob = viewModelScope.launch {
            repository.getDraftEstimate().collect { draftEntity ->
                if (draftEntity != null) {
                    // Once items are present, any later draft emission is ignored, so in-memory
                    // edits are never replaced by a stored draft.
                    if (_items.value.isNotEmpty()) return@collect
                    _items.value = repository.getItemsForEstimate(draftEntity.id)
                    _currentEstimateName.value = draftEntity.name
                    _currentEstimateAddress.value = draftEntity.address
                } else {
                    // With no stored draft, uses whatever templates are loaded at that moment;
                    // both branches schedule an autosave, so a draft gets written.
                    val templates = _templates.value
                    if (templates.isNotEmpty()) {
                        createEstimateFromTemplate(templates.first()) {}
                    } else {
                        createNewEstimate {}
                    }
                }
            }
        }
    }

    /**
     * Public so the UI can reload; on failure the previous template list stays in place.
     */
    fun loadTemplates() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _templates.value = repository.getTemplates()
            } catch (e: Exception) {
                android.util.Log.e("Templates", "Error loading templates: ${e.message}")
            }
        }
    }

    // --- Логика редактирования смет ---

    fun addItem(item: EstimateItem) {
        // The caller's id and order are replaced. For existing orders 0, 1, 5 the new item gets
        // order 6 and a fresh UUID.
        val mutableList = _items.value.toMutableList()
        val nextOrder = if (mutableList.isEmpty()) 0 else mutableList.maxOf { it.order } + 1
        val newItem = item.copy(
            id = UUID.randomUUID().toString(),
            order = nextOrder
        )
        mutableList.add(newItem)
        _items.value = mutableList
        scheduleAutoSave()
    }

    fun updateItem(item: EstimateItem) {
        // Replaces by id; an id not in the list leaves the items unchanged but still schedules an
        // autosave.
        _items.value = _items.value.map { if (it.id == item.id) item else it }
        scheduleAutoSave()
    }

    fun deleteItem(item: EstimateItem) {
        // Leaves a gap in order: deleting order 1 from 0, 1, 2 leaves 0, 2, and the next addItem
        // uses 3.
        _items.value = _items.value.filter { it.id != item.id }
        scheduleAutoSave()
    }

    /**
     * Renaming to a name that already exists merges both sections' items under it.
     */
    fun renameSection(oldName: String, newName: String) {
        _items.value = _items.value.map {
            if (it.section == oldName) it.copy(section = newName) else it
        }
        if (_activeSection.value == oldName) {
            _activeSection.value = newName
        }
        scheduleAutoSave()
    }

    /**
     * Removes every item of that section; an active tab that pointed at it falls back to the
     * default section.
     */
    fun deleteSection(sectionName: String) {
        _items.value = _items.value.filter { it.section != sectionName }
        if (_activeSection.value == sectionName) {
            _activeSection.value = DEFAULT_SECTION_NAME
        }
        scheduleAutoSave()
    }

    // Вставка позиций (копии с новыми id) в начало или в конец сметы
    fun pasteItems(items: List<EstimateItem>, above: Boolean) {
        // Fresh ids let the same items be pasted more than once without id clashes.
        val pasted = items.map { it.copy(id = UUID.randomUUID().toString()) }
        val merged = if (above) pasted + _items.value else _items.value + pasted
        // Order is renumbered from list position, not from old order values. Two existing items
        // plus one pasted above gives pasted=0, the former two 1 and 2.
        _items.value = merged.mapIndexed { index, item -> item.copy(order = index) }
        scheduleAutoSave()
    }

    /**
     * Swaps rather than shifts: moving 0 to 2 in [A, B, C] gives [C, B, A]. An index out of range
     * does nothing and schedules no save.
     */
    fun moveItem(fromIndex: Int, toIndex: Int) {
        val mutableList = _items.value.toMutableList()
        if (fromIndex in mutableList.indices && toIndex in mutableList.indices) {
            java.util.Collections.swap(mutableList, fromIndex, toIndex)
            val reindexedList = mutableList.mapIndexed { index, item ->
                item.copy(order = index)
            }
            _items.value = reindexedList
            scheduleAutoSave()
        }
    }

    /**
     * Unlike setSelectedCategory, this schedules an autosave so the new name, address and category
     * reach the draft.
     */
    fun updateEstimateMeta(newName: String, newAddress: String, newCategory: String) {
        _currentEstimateName.value = newName
        _currentEstimateAddress.value = newAddress
        _selectedCategory.value = newCategory
        prefs.edit().putString(PREF_SELECTED_CATEGORY, newCategory).apply()
        scheduleAutoSave()
    }

    // --- Автосохранение ---

    private fun scheduleAutoSave() {
        // Debounce: each call cancels the pending job and restarts the one-second wait. Edits at 0
        // ms and 600 ms produce one save at about 1600 ms.
        _saveStatus.value = SaveStatus.SAVING
        autoSaveJob?.cancel()
        autoSaveJob = viewModelScope.launch {
            try {
                delay(1000)
                saveDraft()
                _saveStatus.value = SaveStatus.SYNCED
            } catch (e: CancellationException) {
                // Отмена из-за нового изменения не является ошибкой
                throw e
            } catch (e: Exception) {
                _saveStatus.value = SaveStatus.ERROR
            }
        }
    }

    /**
     * Every draft save uses the same id "DRAFT_ESTIMATE", so each one overwrites the previous
     * draft. The values are read when the delay ends, not when the edit happened.
     */
    private suspend fun saveDraft() {
        val currentName = _currentEstimateName.value
        val currentAddress = _currentEstimateAddress.value
        val currentDate = _currentEstimateDate.value
        val currentItems = _items.value
        val currentTotal = currentItems.sumOf { it.total }
        val currentType = _currentEstimateType.value
        val currentCat = _selectedCategory.value

        val currentSavedEstimate = SavedEstimate(
            id = "DRAFT_ESTIMATE",
            totalAmount = currentTotal,
            date = currentDate,
            items = currentItems,
            name = currentName,
            address = currentAddress,
            type = currentType,
            isFromTemplate = _isCurrentEstimateFromTemplate.value,
            templateId = currentTemplateId,
            category = currentCat
        )
        repository.saveEstimate(currentSavedEstimate, isDraft = true)
    }

    // --- Управление жизненным циклом сметы ---

    fun createNewEstimate(onSuccess: () -> Unit) {
        // Clears both ids, so the next explicit save creates a new record and carries no template
        // link.
        _items.value = emptyList()
        _currentEstimateName.value = "Новая смета"
        _currentEstimateAddress.value = ""
        _currentEstimateType.value = "general"
        _currentEstimateDate.value = Date()
        _isCurrentEstimateFromTemplate.value = false
        _activeSection.value = DEFAULT_SECTION_NAME
        currentTemplateId = null
        editingEstimateId = null

        // addItem gives this placeholder order 0 and schedules the autosave that writes the new
        // draft.
        addItem(
            EstimateItem(
                name = "Новая позиция",
                unit = "шт",
                section = DEFAULT_SECTION_NAME
            )
        )
        onSuccess()
    }

    fun createEstimateFromTemplate(template: EstimateTemplate, onSuccess: () -> Unit) {
        // Item orders are kept from the template, and fresh ids keep the estimate's items apart
        // from the template's.
        val itemsCopy = template.items.map {
            val targetSection = if (it.section == "Общее") DEFAULT_SECTION_NAME else it.section
            it.copy(
                id = UUID.randomUUID().toString(),
                section = targetSection
            )
        }

        _items.value = itemsCopy
        _currentEstimateName.value = template.name
        _currentEstimateAddress.value = ""
        _currentEstimateType.value = template.type
        _isCurrentEstimateFromTemplate.value = true
        _currentEstimateDate.value = Date()
        currentTemplateId = template.id
        _selectedCategory.value = template.category
        prefs.edit().putString(PREF_SELECTED_CATEGORY, template.category).apply()


        // Определяем вкладку: первая по порядку или Основное
        val firstSection = template.items
            .sortedBy { it.order }
            .firstOrNull()?.section
            ?.let { if (it == "Общее") DEFAULT_SECTION_NAME else it }
            ?: DEFAULT_SECTION_NAME

        // The tab is taken from the template item with the lowest order, with "Общее" mapped like
        // the items themselves.
        _activeSection.value = firstSection
        editingEstimateId = null
        scheduleAutoSave()
        onSuccess()
    }

    // Тестовая смета из count позиций сразу сохраняется в список
    fun createTestEstimate(count: Int) {
        // Item i gets quantity 1 and price 100×i, so count 3 gives prices 100, 200, 300. A count
        // of 0 or less gives an estimate with no items. The current estimate is left untouched.
        val testItems = (1..count).map { i ->
            EstimateItem(id = UUID.randomUUID().toString(), name = "Тестовая позиция $i", unit = "шт",
                quantity = 1.0, price = 100.0 * i, order = i - 1, section = DEFAULT_SECTION_NAME)
        }
        val test = SavedEstimate(id = UUID.randomUUID().toString(), name = "Тестовая смета ($count поз.)",
            totalAmount = testItems.sumOf { it.total }, items = testItems, category = _selectedCategory.value)
        viewModelScope.launch { repository.saveEstimate(test, isDraft = false) }
    }

    /**
     * Saves under editingEstimateId or a new UUID. The id is stored before the write, so a retry
     * after a failure reuses the same id.
     */
    fun saveCurrentEstimate(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.SAVING
            try {
                val idToSave = editingEstimateId ?: UUID.randomUUID().toString()
                editingEstimateId = idToSave

                val saved = SavedEstimate(
                    id = idToSave,
                    name = _currentEstimateName.value,
                    address = _currentEstimateAddress.value,
                    date = _currentEstimateDate.value,
                    totalAmount = _items.value.sumOf { it.total },
                    items = _items.value,
                    type = _currentEstimateType.value,
                    isFromTemplate = _isCurrentEstimateFromTemplate.value,
                    templateId = currentTemplateId,
                    category = _selectedCategory.value
                )
                repository.saveEstimate(saved, isDraft = false)
                _saveStatus.value = SaveStatus.SYNCED

                // Callbacks are delivered on the main thread.
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (e: Exception) {
                _saveStatus.value = SaveStatus.ERROR
            }
        }
    }

    /**
     * editingEstimateId is not cleared, so deleting the estimate now open and then saving writes
     * it again under the same id.
     */
    fun deleteSavedEstimate(estimate: SavedEstimate) {
        viewModelScope.launch {
            repository.deleteEstimate(estimate.id)
        }
    }

    /**
     * Items stored in the repository win. The items carried in the SavedEstimate are used only
     * when the repository returns none.
     */
    fun loadSavedEstimate(estimate: SavedEstimate, onSuccess: () -> Unit) {
        viewModelScope.launch {
            val itemsFromDb = repository.getItemsForEstimate(estimate.id)
            val finalItems = if (itemsFromDb.isEmpty()) estimate.items else itemsFromDb
            _items.value = finalItems
            // Tab is the section of the lowest-order item, or the default when there are no items.
            _activeSection.value = finalItems.sortedBy { it.order }.firstOrNull()?.section ?: DEFAULT_SECTION_NAME

            _currentEstimateName.value = estimate.name
            _currentEstimateAddress.value = estimate.address
            _currentEstimateDate.value = estimate.date
            _currentEstimateType.value = estimate.type
            _isCurrentEstimateFromTemplate.value = estimate.isFromTemplate
            _selectedCategory.value = estimate.category
            prefs.edit().putString(PREF_SELECTED_CATEGORY, estimate.category).apply()

            // No autosave is scheduled, so the stored draft stays unchanged until the next edit.
            currentTemplateId = estimate.templateId
            editingEstimateId = estimate.id

            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }
    }

    // --- Логика Подписки ---

    fun checkOrRegisterUser(user: FirebaseUser) {
        // Sends metadata on each call, then listens to the profile document. Each snapshot updates
        // the profile and access flag.
        updateUserMetadata()
        val userDocRef = db.collection("users").document(user.uid)
            .collection("profile").document("info")

        userDocRef.addSnapshotListener { snapshot, error ->
            if (snapshot != null && snapshot.exists()) {
                val profile = snapshot.toObject(UserProfile::class.java)
                _userProfile.value = profile
                _isSubscriptionValid.value = profile?.hasAccess ?: false
            } else {
                // Also reached when the snapshot is null, for example on a listener error.
                // createInitialProfile re-checks the document before writing.
                createInitialProfile(user)
            }
        }
    }

    fun updateUserMetadata() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.sendUserMetadata("2.32")
        }
    }

    /**
     * Writes only if the get succeeds and the document is absent, so a failed read creates
     * nothing. The write triggers the snapshot listener again with the new profile.
     */
    private fun createInitialProfile(user: FirebaseUser) {
        val userDocRef = db.collection("users").document(user.uid)
            .collection("profile").document("info")

        // Проверяем, действительно ли документа нет
        userDocRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null && !task.result!!.exists()) {

                // Дарим 30 дней БЕСПЛАТНОГО доступа
                val expirationDate = Calendar.getInstance()
                // A trial starting now ends exactly 30 days later; isTrialUsed is set at creation.
                expirationDate.add(Calendar.DAY_OF_YEAR, 30)

                val newProfile = UserProfile(
                    id = user.uid,
                    email = user.email ?: "",
                    tableColor = "#5B9BD5",
                    registrationDate = Date(),
                    trialEndDate = expirationDate.time, // Ставим дату окончания через 30 дней
                    isTrialUsed = true
                )
                userDocRef.set(newProfile)
            }
        }
    }

    // --- ОБНОВЛЕНИЕ ---
    private fun checkAppUpdate() {
        val configSettings = remoteConfigSettings {
            // Within an hour of the last fetch, fetchAndActivate uses cached values instead of
            // fetching again.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        // The listener also runs when the fetch fails. getLong then returns active or default
        // values, and a missing key reads as 0.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            val latestVersionCode = remoteConfig.getLong("latest_version_code").toInt()
            val requiredVersionCode = remoteConfig.getLong("required_version_code").toInt()
            val currentVersion = 232

            // With latest 235 and required 233 the target is 235, which is above currentVersion,
            // so the flag is raised.
            val targetVersion = maxOf(latestVersionCode, requiredVersionCode)

            if (targetVersion > currentVersion) {
                _updateUrl.value = remoteConfig.getString("update_url")
                _isUpdateAvailable.value = true
            }
        }
    }

    // --- ОПЛАТА ---

    fun startAcquiringPayment(months: Int, onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        // With nobody signed in it returns without calling either callback and without setting
        // isLoading.
        val user = auth.currentUser
        if (user == null) return
        val userId = user.uid ?: return

        _isLoading.value = true

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only a connect timeout is set; the request body is JSON with the months and uid
                // fields.
                val url = URL("$SERVER_URL/api/create-payment")

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.doOutput = true
                conn.doInput = true
                conn.connectTimeout = 5000

                val jsonPayload = JSONObject()
                jsonPayload.put("months", months)
                jsonPayload.put("uid", userId)

                val osw = OutputStreamWriter(conn.outputStream)
                osw.write(jsonPayload.toString())
                osw.flush()
                osw.close()

                val responseCode = conn.responseCode
                // A response code other than 200 or 201 is reported with that code through
                // onFailure.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    val input = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String? = null
                    while (input.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    input.close()

                    val responseJson = JSONObject(response.toString())
                    // optString returns an empty string for a missing key, which takes the failure
                    // branch.
                    val paymentUrl = responseJson.optString("paymentUrl")

                    withContext(Dispatchers.Main) {
                        if (!paymentUrl.isNullOrEmpty()) {
                            // On this path isLoading is not cleared here; the link and both
                            // callbacks are passed to handlePaymentUrl.
                            handlePaymentUrl(paymentUrl, onSuccess, onFailure)
                        } else {
                            _isLoading.value = false
                            onFailure("Сервер не вернул ссылку")
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                        onFailure("Ошибка сервера: $responseCode")
                    }
                }

            } catch (e: Exception) {
                // Any exception, including a malformed JSON body, is reported with the same
                // connection-error text.
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    onFailure("Ошибка соединения")
                }
            }
        }
    }

    // Функция для обмена кода на токены
    fun exchangeCodeForTokens(code: String, state: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        // Пустая реализация
    }

    fun clearPaymentUrl() {
        _paymentUrl.value = null
    }

    // --- ЛОГОТИП ПОЛЬЗОВАТЕЛЯ ---
    fun uploadLogo(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val user = auth.currentUser
        val profile = _userProfile.value

        // Проверка на наличие доступа
        if (user == null || profile == null || !profile.hasAccess) {
            onError("Функция доступна только в Premium версии")
            return
        }

        _isLoading.value = true

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Читаем и сжимаем картинку
                val inputStream = getApplication<Application>().contentResolver.openInputStream(uri)
                // decodeStream returns null for content it cannot decode, which takes the
                // early-return branch.
                val originalBitmap = inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }

                if (originalBitmap == null) {
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                        onError("Не удалось прочитать файл")
                    }
                    return@launch
                }

                // Уменьшаем до 400px
                val maxSize = 400.0
                // The larger side becomes 400 px and smaller images are scaled up. For example,
                // 1600×800 gives scale 0.25 and 400×200, and 200×100 gives scale 2 and 400×200.
                val scale = min(maxSize / originalBitmap.width, maxSize / originalBitmap.height)
                val width = (originalBitmap.width * scale).toInt()
                val height = (originalBitmap.height * scale).toInt()

                val resizedBitmap = android.graphics.Bitmap.createScaledBitmap(originalBitmap, width, height, true)

                // 2. Сжимаем в JPEG
                val outputStream = ByteArrayOutputStream()
                // JPEG at quality 80; JPEG keeps no alpha channel.
                resizedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream)
                val byteArray = outputStream.toByteArray()

                // 3. Конвертируем в Base64
                val base64String = android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT)

                // 4. Сохраняем в Firestore
                updateUserProfileLogo(user.uid, base64String, onSuccess, onError)

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    onError("Ошибка обработки: ${e.message}")
                }
            }
        }
    }

    /**
     * Errors are dropped through an empty callback. isLoading is not raised here, but the
     * listeners still set it false.
     */
    fun deleteLogo(onSuccess: () -> Unit) {
        val user = auth.currentUser ?: return
        updateUserProfileLogo(user.uid, null, onSuccess, {})
    }

    /**
     * A null logo sets the preference to DEFAULT, and any logo sets it to CUSTOM. Firestore update
     * fails if the profile document does not exist.
     */
    private fun updateUserProfileLogo(userId: String, base64: String?, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Обновляем поле logoBase64 и пресет логотипа
        val updates = hashMapOf<String, Any?>(
            "logoBase64" to base64
        )
        if (base64 != null) {
            updates["logoPreference"] = "CUSTOM"
        } else {
            updates["logoPreference"] = "DEFAULT"
        }

        db.collection("users").document(userId)
            .collection("profile").document("info")
            .update(updates)
            .addOnSuccessListener {
                _isLoading.value = false
                onSuccess()
            }
            .addOnFailureListener {
                _isLoading.value = false
                onError("Ошибка сохранения")
            }
    }

    // --- ПЕРЕКЛЮЧЕНИЕ ПРЕСЕТОВ ---
    fun updateLogoPreference(preference: String) {
        // Fire-and-forget update with no result handling; it does nothing when nobody is signed
        // in.
        val user = auth.currentUser ?: return
        db.collection("users").document(user.uid)
            .collection("profile").document("info")
            .update("logoPreference", preference)
    }

    // --- СОХРАНЕНИЕ ЦВЕТА ТАБЛИЦЫ ---
    fun updateTableColorPreference(colorHex: String) {
        // Same pattern as updateLogoPreference, writing the tableColor field.
        val user = auth.currentUser ?: return
        db.collection("users").document(user.uid)
            .collection("profile").document("info")
            .update("tableColor", colorHex)
    }

    // --- ФУНКЦИЯ ОТПРАВКИ ОТЗЫВА ---
    fun sendFeedback(message: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Fails at once without a signed-in user; otherwise the result comes only through the
        // Firestore listeners.
        val currentUser = auth.currentUser
        if (currentUser == null) {
            onError("Пользователь не авторизован")
            return
        }

        // Создаем объект отзыва
        val feedback = Feedback(
            userId = currentUser.uid,
            userEmail = currentUser.email ?: "no-email",
            message = message,
            version = "2.32",
            timestamp = Date()
        )

        // Записываем в коллекцию "feedback"
        db.collection("feedback")
            .add(feedback) // .add создает документ с рандомным ID внутри коллекции
            .addOnSuccessListener {
                // add() stores the Feedback under an id that Firestore generates, so each call
                // creates a new document.
                onSuccess()
            }
            .addOnFailureListener {
                onError("Ошибка отправки")
            }
    }

    // --- Управление ценами ---
    private fun listenToPrices() {
        // Errors and a missing document keep the previous pricing. A missing field uses its own
        // default: a document with only month_1=349 gives 349, 1490, 2490.
        db.collection("config").document("pricing")
            .addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener

                if (snapshot != null && snapshot.exists()) {
                    // Читаем с сервера, либо берем значение по умолчанию
                    val newM1 = snapshot.getLong("month_1")?.toInt() ?: 299
                    val newM6 = snapshot.getLong("month_6")?.toInt() ?: 1490
                    val newM12 = snapshot.getLong("month_12")?.toInt() ?: 2490

                    _pricing.value = PricingConfig(newM1, newM6, newM12)
                }
            }
    }
}
