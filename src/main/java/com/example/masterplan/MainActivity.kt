/*
 * Hosts the whole app in one activity: it lazily builds a Room database, a Retrofit API client and
 * a repository over both, and hands them to an EstimatesViewModel through a factory. Navigation is
 * plain Compose state: the signed-in user, the subscription flag from the view model and three
 * booleans decide which single screen is drawn. A Firebase auth listener keeps the user state
 * current and clears the navigation flags on sign-out. Google sign-in results come back through an
 * activity-result launcher. Deep links carrying auth codes or payment outcomes are routed to the
 * view model from both onCreate and onNewIntent.
 */
package com.example.masterplan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.room.Room
import com.example.masterplan.data.local.AppDatabase
import com.example.masterplan.data.remote.ApiService
import com.example.masterplan.data.repository.EstimatesRepository
import com.example.masterplan.ui.screens.EstimateTableScreen
import com.example.masterplan.ui.screens.HomeScreen
import com.example.masterplan.ui.screens.SettingsScreen
import com.example.masterplan.ui.screens.SignInScreen
import com.example.masterplan.ui.screens.SubscriptionScreen
import com.example.masterplan.ui.theme.MasterPlanTheme
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.masterplan.viewmodel.EstimatesViewModelFactory
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {

    /**
     * Built only on first access. On a schema version change that has no migration, the
     * destructive fallback drops and recreates the local tables, so stored data is lost rather
     * than the app crashing.
     */
    private val database by lazy { 
        Room.databaseBuilder(applicationContext, AppDatabase::class.java, "masterplan.db")
            .fallbackToDestructiveMigration()
            .build() 
    }
    /**
     * The base URL comes from a JVM system property when it is set, otherwise from the built-in
     * default, and Gson converts request and response bodies.
     */
    private val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("masterplan.estimates.url", "https://estimates.example"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
    
    /**
     * Evaluated only when the view model factory first runs, which in turn forces the database and
     * the API client to be built.
     */
    private val repository by lazy { 
        EstimatesRepository(database.estimateDao(), database.templateDao(), database.dictionaryDao(), apiService, Firebase.auth) 
    }
    /**
     * The factory runs only when no EstimatesViewModel exists yet for this activity, so a
     * configuration change that keeps the ViewModel does not touch the repository again.
     */
    private val viewModel: EstimatesViewModel by viewModels { 
        EstimatesViewModelFactory(application, repository) 
    }

    /**
     * Assigned at the start of onCreate. onResume, the deep-link handler and every UI callback
     * read it, so nothing may use it before that assignment.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = Firebase.auth

        // Не даём экрану гаснуть, пока приложение открыто
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // ПЕРЕХВАТ DEEP-LINK
        if (intent?.action == Intent.ACTION_VIEW && intent?.data != null) {
            // Handled before any UI is set, so a link that launched the app reaches the view model
            // on the first start.
            handleDeepLink(intent.data!!)
        }

        // Must be registered during onCreate, before the activity is started. The sign-in screen's
        // callback below captures and launches it.
        val googleSignInLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    // getResult throws ApiException for a failed or cancelled sign-in. An account
                    // without an ID token is silently ignored.
                    val account = task.getResult(ApiException::class.java)
                    // Only the Firebase sign-in is started here; the UI changes later, when the
                    // auth listener sees the new user.
                    account?.idToken?.let { firebaseAuthWithGoogle(it) }
                } catch (e: ApiException) {
                    Toast.makeText(this, "Ошибка Google входа: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

        setContent {
            MasterPlanTheme {
                MaterialTheme(
                    colorScheme = MaterialTheme.colorScheme.copy(
                        surface = Color.White,
                        onSurface = textPrimary,
                        primaryContainer = dividerGray
                    )
                ) {
                    // Seeded from the current Firebase user, so a returning signed-in user skips
                    // the sign-in screen. remember keeps these flags across recompositions but not
                    // across activity recreation.
                    var currentUser by remember { mutableStateOf(auth.currentUser) }
                    var showTable by remember { mutableStateOf(false) }
                    var showPaywall by remember { mutableStateOf(false) }
                    var showSettings by remember { mutableStateOf(false) } // Состояние Настроек
                    
                    // Слушаем статус подписки
                    val isPremium by viewModel.isSubscriptionValid.collectAsState()
                    
                    // Слушаем авторизацию (Auth State)
                    DisposableEffect(Unit) {
                        // Fires on each sign-in and sign-out, and asks the view model to check or
                        // register the user whenever one is present.
                        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
                            currentUser = firebaseAuth.currentUser
                            // При входе проверяем или регистрируем пользователя
                            currentUser?.let { viewModel.checkOrRegisterUser(it) }
                            
                            // Если юзер разлогинился — сбрасываем все локальные флаги навигации
                            if (currentUser == null) {
                                showTable = false
                                showPaywall = false
                                showSettings = false
                            }
                        }
                        auth.addAuthStateListener(listener)
                        // Keyed on Unit, so the listener is added once and removed when this
                        // content leaves composition, instead of staying attached to a destroyed
                        // activity.
                        onDispose { auth.removeAuthStateListener(listener) }
                    }

                    // Screen priority: no user shows sign-in. Otherwise, a missing subscription or
                    // an open paywall shows the subscription screen. Otherwise settings wins, then
                    // the table, then home. For example, isPremium true with showSettings and
                    // showTable both true shows settings, and showPaywall true overrides both.
                    if (currentUser != null) {
                        if (isPremium && !showPaywall) {
                            if (showSettings) {
                                SettingsScreen(
                                    viewModel = viewModel,
                                    onBack = { showSettings = false },
                                    onOpenPaywall = { showPaywall = true }
                                )
                            } else if (showTable) {
                                // Leaving the table saves the current estimate first and clears
                                // showTable only inside the save callback, so the table stays on
                                // screen until saving finishes.
                                EstimateTableScreen(
                                    viewModel = viewModel,
                                    onNavigateBack = { viewModel.saveCurrentEstimate { showTable = false } },
                                    onSignOut = { 
                                        auth.signOut()
                                        GoogleSignIn.getClient(this@MainActivity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                                        showTable = false
                                    }
                                )
                            } else {
                                // A saved estimate sets showTable before the load call and passes
                                // an empty callback, so nothing waits for loading. Sign-out from
                                // home leaves the flags for the auth listener to reset.
                                HomeScreen(
                                    viewModel = viewModel,
                                    onNavigateToEditScreen = { showTable = true },
                                    onNavigateToSavedEstimate = { estimate ->
                                        showTable = true
                                        viewModel.loadSavedEstimate(estimate) {}
                                    },
                                    onNavigateToSubscription = { showPaywall = true },
                                    onNavigateToSettings = { showSettings = true },
                                    onSignOut = {
                                        auth.signOut()
                                        GoogleSignIn.getClient(this@MainActivity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                                    }
                                )
                            }
                        } else {
                            // Нет подписки или открыт пэйвол — показываем экран подписки
                            SubscriptionScreen(
                                viewModel = viewModel,
                                isSubscribed = isPremium,
                                onDismiss = { showPaywall = false },
                                onLogout = { 
                                    auth.signOut()
                                    GoogleSignIn.getClient(this@MainActivity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                                    showPaywall = false
                                }
                            )
                        }
                    } else {
                        // Если вообще не авторизован -> Показываем Вход
                        SignInScreen {
                            // Requesting an ID token with the web client ID is what gives the
                            // returned account the idToken that firebaseAuthWithGoogle needs.
                            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build()
                            val googleSignInClient = GoogleSignIn.getClient(this, gso)
                            googleSignInLauncher.launch(googleSignInClient.signInIntent)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a signed-in user gets a sync at launch as
        // well as on every return.
        if (auth.currentUser != null) {
            // При возврате в приложение запускаем синхронизацию
            viewModel.triggerSync()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Перехват deep-link, если приложение уже в памяти
        if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
            // Same routing as in onCreate for an activity that is already running. setIntent is
            // not called, so later reads of intent still return the original one.
            handleDeepLink(intent.data!!)
        }
    }

    private fun handleDeepLink(uri: Uri) {
        // Links with any other scheme, host or path are ignored without feedback.
        if (uri.scheme == "https" && uri.host == "estimates.example") {
            when (uri.path) {
                "/auth" -> {
                    val code = uri.getQueryParameter("code")
                    val state = uri.getQueryParameter("state")
                    if (code != null) {
                        // A missing state is sent as an empty string, and both callbacks are
                        // no-ops, so the outcome of the exchange is not reported from here.
                        viewModel.exchangeCodeForTokens(code, state ?: "", {}, {}) // Автоматический обмен кода на токены
                    }
                }
                "/payment/success" -> {
                   // Перепроверяем статус пользователя
                   Toast.makeText(this, "Оплата обрабатывается. Доступ скоро откроется.", Toast.LENGTH_LONG).show()
                   // With no signed-in user, only the toast is shown.
                   auth.currentUser?.let { viewModel.checkOrRegisterUser(it) }
                }
                "/payment/fail" -> {
                   // Only informs the user; no state is changed.
                   Toast.makeText(this, "Оплата не прошла или была отменена.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Only the ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // The listener is scoped to this activity and dropped when it stops. Success needs no
        // handling here because the auth state listener updates the UI.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) {
                    Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
                }
            }
    }
}
