package ru.prilevex.painters_quiz

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdError as GmsAdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd as GmsInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import quiz.ui.AdBannerView
import quiz.ui.AdBannerView2
import quiz.ui.AutoSizeFrameLayout
import quiz.ui.BitmapLoader
import quiz.ui.ChoiceDialog
import quiz.ui.QuizPanel
import quiz.ui.ThemeUtils
import quiz.ui.getBoolPref
import quiz.ui.getIntPref
import quiz.ui.locale
import quiz.ui.pack
import quiz.ui.putPref
import quiz.ui.res
import quiz.ui.sharedPref
import ru.prilevex.painters_quiz.QuizPanel as MenuPanel

/** Главная activity приложения: управляет экранами квиза, входом в Play Games,
 *  показом рекламы и запросом отзыва в магазине. */
class Main : AppCompatActivity() {
    /**
     * The client lives in the companion object, so every Main instance shares it; handleAccount
     * overwrites it on each sign-in, including with null.
     */
    companion object{
        /** Клиент таблицы рекордов Play Games; null, если входа нет. */
        var leaderboard: LeaderboardsClient? = null
    }

    /** Значение счётчика «zap» из настроек. */
    var playCount = 0
    /** Выполнен ли вход в аккаунт Google Play. */
    var isSignedIn = false
    /** Первые 16 байт строки R.string.avtor. */
    lateinit var iv: ByteArray
    /** Признак, что локаль приложения русская (переключает реализацию рекламы). */
    private var isRussianLocale = false

    /** Главный контейнер экранов приложения. */
    internal val mainView by lazy { QuizLayout(this) }

    /** Текущая ориентация — ландшафтная. */
    var isLandscape = false
        /**
         * This is updated only in onConfigurationChanged, so it stays false until the first
         * configuration change or focus change.
         */
        private set
    /** true — поворот по датчику; false — фиксирует ориентацию, соответствующую
     *  текущему повороту дисплея. */
    var orientationLocked = false
        set(value) {
            // The field is stored first, so the flag keeps the new value even when the rotation is
            // unknown and the setter returns early.
            field = value
            // The fixed orientation is derived from the current orientation and the display
            // rotation. For example, rotation 90 while landscape gives LANDSCAPE, and rotation 90
            // while portrait gives REVERSE_PORTRAIT.
            requestedOrientation = if (value) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else {
                val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                // Before API R the display comes from windowManager. A null display gives a null
                // rotation, which hits the else branch and leaves requestedOrientation unchanged.
                val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.rotation
                else @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation
                when(rotation){
                    Surface.ROTATION_0 -> if(landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    Surface.ROTATION_90 -> if(landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    Surface.ROTATION_180 -> if(landscape) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    Surface.ROTATION_270 -> if(landscape) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> return
                }
            }
        }

    /** Обрабатывает результат входа в Google Play; при неудаче показывает
     *  диалог с ошибкой и вариантами «ok», «not_ask», «retry». */
    private val signInLauncher = registerLauncher { result ->
        val message = result.takeIf { it.resultCode == Activity.RESULT_OK }?.data
            ?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
            ?.let { signIn ->
                if (signIn.isSuccess) {
                    // A successful result returns before the error dialog, so handleAccount is the
                    // only follow-up on success.
                    handleAccount(signIn.signInAccount)
                    return@registerLauncher
                }
                // An empty status message counts as missing. The generic sign_err text, filled
                // with the games name, is used instead. It also covers a non-OK result code and
                // missing data.
                signIn.status.statusMessage?.takeIf { it.isNotEmpty() }
            }
            ?: getString(R.string.sign_err).format(getString(R.string.games))
        isSignedIn = false
        showChoiceDialog(arrayOf("ok", "not_ask", "retry")) {
            titleText = getString(R.string.oshib)
            messageText = message
            // selectedIndex indexes the button array above: 1 is "not_ask", which stores
            // gr=false, and 2 is "retry".
            dismissAction = {
                when (selectedIndex) {
                    1 -> putPref("gr", false)
                    2 -> startSignIn()
                }
            }
        }
        // The dialog is built asynchronously, so this runs right away whatever button the user
        // later picks.
        proceedAfterSignIn()
    }
    /**
     * This launcher is used for the leaderboard screen, whose result is ignored.
     */
    private val noOpLauncher = registerLauncher{}

    /** Регистрирует лаунчер activity, передающий результат в [actRes]. */
    private fun registerLauncher(onResult: (ActivityResult) -> Unit): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onResult(it)
        }

    /** Открывает страницу приложения в Google Play (или в браузере, если
     *  нет стора). */
    fun openStore(appId: String = packageName) {
        try {
            val intent = viewIntent("market://details?id=$appId")
            // The store page opens as a separate document and task and is kept out of history.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(intent)
        }
        catch(e: ActivityNotFoundException){
            // This fallback runs only when no app handles the market: scheme.
            startActivity(viewIntent("https://play.google.com/store/apps/details?id=$appId"))
        }
    }

    /** Открывает статью [title] Википедии на языке [lang]. */
    fun openWikipedia(title: String, lang: String) = runOnUiThread {
        // Spaces become underscores, so "Claude Monet" with lang "en" yields
        // "://en.wikipedia.org/wiki/Claude_Monet".
        mainView.loadWebPage("://$lang.wikipedia.org/wiki/" + title.replace(' ', '_'))
    }

    /** Активна ли activity (между onCreate и onDestroy). */
    var mActive = false
        private set

    /** Создаёт баннер (Яндекс для RU, AdMob для остальных). */
    fun createAdHelper(): AutoSizeFrameLayout =
        if(isRussianLocale) AdBannerView2(this) else AdBannerView(this)

    /** Intent просмотра адреса [url]. */
    private fun viewIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /** Отправляет результат [score] в таблицу рекордов Play Games.
     *  @return null при отсутствии входа. */
    fun reportScore(score: Int) = leaderboard?.let {
        it.submitScore(getString(R.string.leader), score.toLong())
    }

    fun proceedAfterSignIn(){
        // Only a playCount of exactly 1 goes to screen 3. Any other value just calls
        // setReady(true).
        if(playCount==1) loadAdAndScreen(3)
        else mainView.setReady(true)
    }

    private fun handleAccount(account: GoogleSignInAccount?) {
        // A null account leaves client null, which clears the shared leaderboard.
        var client: LeaderboardsClient? = null
        if (account != null) {
            isSignedIn = true
            (mainView.currView as? MenuPanel)?.addLoader()
            client = Games.getLeaderboardsClient(this, account)
        }
        leaderboard = client
        proceedAfterSignIn()
    }

    private var interstitialLoader: InterstitialAdLoader? = null

    /**
     * true means a new interstitial may be requested. Loading one sets it to false, and dismissing
     * it sets it back to true, so at most one loaded ad is held.
     */
    private var adReady = true
    /** Загруженный объект полноэкранной рекламы (Яндекс/AdMob). */
    private var pendingAd: Any? = null

    /** Таймер ожидания рекламы текущего showAd: через 10 с снимает ожидание. */
    private var timerJob: Job? = null

    /** Показывает загруженную полноэкранную рекламу и вешает на неё
     *  слушатель показа/закрытия/ошибки. */
    fun showAd() {
        // Touches are blocked while the ad is pending. If pendingAd is null or of the other type,
        // nothing is shown, and only the timer ends the wait.
        isLoading = true
        // Each call waits its own 10 s: a Job runs at most once, so a new one is launched here.
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            delay(10000)
            runOnUiThread {mainView.setReady(true)}
        }
        if(isRussianLocale) {
            (pendingAd as? InterstitialAd)?.let { ad ->
                ad.setAdEventListener(object: InterstitialAdEventListener {
                    override fun onAdShown() {
                        timerJob?.cancel()
                    }
                    override fun onAdFailedToShow(adError: AdError) {
                        pendingAd = null
                        adReady = true
                        mainView.setReady(true)
                    }
                    override fun onAdDismissed() {
                        // The listener is detached and the ad dropped so that the next screen 0
                        // loads a fresh interstitial.
                        ad.setAdEventListener(null)
                        pendingAd = null
                        adReady = true
                        mainView.setReady(true)
                    }
                    override fun onAdClicked() {}
                    override fun onAdImpression(impressionData: ImpressionData?) {}
                })
                ad.show(this)
            }
        }
        else {
            (pendingAd as? GmsInterstitialAd)?.let {
                it.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        timerJob?.cancel()
                        super.onAdShowedFullScreenContent()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: GmsAdError) {
                        pendingAd = null
                        adReady = true
                        mainView.setReady(true)
                        super.onAdFailedToShowFullScreenContent(adError)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        pendingAd = null
                        adReady = true
                        mainView.setReady(true)
                        super.onAdDismissedFullScreenContent()
                    }
                }
                it.show(this)
            }
        }
    }

    /** Запрашивает intent таблицы рекордов Play Games и открывает его.
     * @return null, если вход в аккаунт не выполнен. */
    fun fetchLeaderboardTask(): Task<Intent>? =
        leaderboard?.getLeaderboardIntent(getString(R.string.leader))?.addOnSuccessListener { result ->
            noOpLauncher.launch(result)
        }

    /** Индикатор загрузки; пока он виден, окно не принимает касания. */
    var isLoading
        get() = mainView.progressBar.visibility == View.VISIBLE
        set(value) {
            mainView.progressBar.visibility = if (value) View.VISIBLE else View.INVISIBLE
            window.run{
                // The mask equals the flag, so only the NOT_TOUCHABLE bit changes.
                if(value) setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                else clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

    /** Показывает экран [screen]; для экрана 0 заранее загружает рекламу.
     *  @param wait передаётся в [QuizLayout.animateSwap]. */
    fun loadAdAndScreen(screen: Int = -1, wait: Boolean = true) = CoroutineScope(Dispatchers.Main).launch {
        // This runs on the main dispatcher because it changes views.
        isLoading = true
        mainView.animateSwap({
            // Screen codes: 0 is the menu, 5 is a list sized by pref "kol", 6 is a list with
            // Int.MAX_VALUE, 7 is the menu with columnsShown set, and anything else, including the
            // default -1, is passed to QuizPanel.
            when (screen) {
                0 -> MenuPanel(this@Main)
                5 -> QuizView(this@Main, getIntPref("kol"))
                6 -> QuizView(this@Main, Int.MAX_VALUE)
                7 -> MenuPanel(this@Main).apply { columnsShown = true }
                else -> QuizPanel(screen, this@Main)
            }
        }, wait)
        // Preloading happens only when entering screen 0 with no ad held. interstitialLoader is
        // null outside the Russian locale, hence the safe call.
        if (screen == 0 && adReady) {
            if (isRussianLocale) {
                interstitialLoader?.loadAd(
                    AdRequestConfiguration.Builder("YANDEX_AD_UNIT_ID")
                        .build()
                )
            } else GmsInterstitialAd.load(
                this@Main,
                "ADMOB_AD_UNIT_ID",
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: GmsInterstitialAd) {
                        pendingAd = interstitialAd
                        adReady = false
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        pendingAd = null
                    }
                }
            )
        }
    }

    /** Вход в Google Play: использует сохранённый аккаунт, если у него есть
     *  нужные права, иначе запускает интерактивный вход. */
    fun startSignIn() {
        isLoading = true
        val account = GoogleSignIn.getLastSignedInAccount(this)
        val options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        if (GoogleSignIn.hasPermissions(account, *options.scopeArray)) {
            handleAccount(account)
        } else {
            // The client is built from a copy of DEFAULT_GAMES_SIGN_IN, so the scopes match those
            // checked above.
            signInLauncher.launch(GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(options).build()).signInIntent)
        }
    }

    /** Запрашивает право [permission], если оно ещё не выдано. */
    private fun requestPermission(permission: String) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 1)
        }
    }

    /** На каждом десятом значении счётчика предлагает оставить отзыв,
     *  иначе (или если запрос отзыва не удался) показывает рекламу. */
    fun maybeAskReview(){
        // The check is true for 0, 10, 20 and so on. Every other value shows an ad instead.
        if (playCount % 10 == 0) {
            val reviewManager = ReviewManagerFactory.create(this)

            reviewManager.requestReviewFlow().addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    val flow = reviewManager.launchReviewFlow(this, request.result)

                    flow.addOnCompleteListener {
                        // The complete listener also fires on failure, so setReady(true) can run
                        // twice. It has to tolerate repeated calls.
                        mainView.setReady(true)
                    }
                    flow.addOnFailureListener {
                        mainView.setReady(true)
                    }
                } else {
                    showAd()
                }
            }
        } else showAd()
    }

    /** Показывает сообщение из строки [code] и переходит к экрану 1. */
    fun showErrorDialog(code: Int): Boolean {
        // The dialog is shown asynchronously. Screen 1 is requested immediately without waiting
        // for the dialog to close, and true is always returned.
        showChoiceDialog(arrayOf("ok")) {
            titleText = getString(R.string.soob)
            messageText = res.getString(code)
        }
        loadAdAndScreen(1)
        return true
    }

    /** Строит диалог через [build] в фоновом потоке и показывает его. */
    fun showDialog(build: (Context) -> ChoiceDialog?) = CoroutineScope(Dispatchers.Main).launch {
        isLoading = true
        val dialog = withContext(Dispatchers.Default) {
            // диалогу в фоновом потоке нужен Looper
            if (Looper.myLooper() == null) Looper.prepare()
            build(this@Main)
        }
        // This is back on the main dispatcher, so show() runs on the UI thread.
        dialog?.show()
    }

    /** Главный кэш изображений. */
    val bitmapLoader by lazy { BitmapLoader(this) }

    init {
        // The init block runs before onCreate, so vector drawables work for any view built
        // afterwards.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /** Показывает [ChoiceDialog] с кнопками [labels], настроенный через [setup]. */
    fun showChoiceDialog(labels: Array<String>, setup: ChoiceDialog.() -> Unit) = showDialog {
        ChoiceDialog(it, *labels).apply(setup)
    }

    internal fun setBanner(view:View?){
        // Called on the UI thread, runOnUiThread runs the block at once. The old banner is
        // therefore read and destroyed before banner is replaced.
        runOnUiThread {
            when(val last = banner){
                is AdView -> last.destroy()
                is BannerAdView -> last.destroy()
            }
        }
        banner = view
    }

    /** Текущий рекламный баннер. */
    var banner: View? = null
        private set

    /** Запрашивает объявленные в манифесте права (до Android 13). */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageManager.getPackageInfo(VersionedPackage(packageName, Build.VERSION.SDK_INT), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            else
                packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.forEach {
                    requestPermission(it)
                }
        }
        catch (e: PackageManager.NameNotFoundException) {}
    }

    /** Запоминает ориентацию и перестраивает текущий экран. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only list and menu panels are relaid out. Other screens just get the new isLandscape
        // value.
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        when (val view = mainView.currView) {
            is QuizView -> view.refreshLayout()
            is MenuPanel -> view.applyOrientation()
        }
    }

    /** Инициализирует настройки, тему, рекламу и главный контейнер. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if(!mainView.handleBack()) finish()
                }
            }
        )
        mActive = true
        // res and sharedPref must be set before the getBoolPref, getIntPref and theme calls
        // below, which read them.
        res = resources
        isRussianLocale = locale.language == "ru"
        sharedPref = getPreferences(Context.MODE_PRIVATE)
        pack = packageName
        // A throwaway WebView is created only to read the default user agent.
        QuizView.agent = WebView(this).settings.userAgentString
        // "och" defaults to true, so clearCache() runs once and the flag is then cleared.
        if (getBoolPref("och", true)) {
            bitmapLoader.clearCache()
            putPref("och", false)
        }
        playCount = getIntPref("zap")
        // -1 marks "unset". (0..Int.MAX_VALUE).random() never returns -1, so "kot" is assigned
        // exactly once.
        if (getIntPref("kot", -1) == -1) putPref("kot", (0..Int.MAX_VALUE).random())
        ThemeUtils.applyTheme(this)
        // The theme is set before mainView is first touched by setContentView, so the lazy layout
        // is built with it.
        setTheme(ThemeUtils.getThemeRes(this))
        // A window feature must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (isRussianLocale) {
            MobileAds.initialize(this@Main){}
            val loader = InterstitialAdLoader(this@Main)
            loader.setAdLoadListener(
                object : InterstitialAdLoadListener {
                    override fun onAdFailedToLoad(error: AdRequestError) {
                        // A failed Yandex load ends the wait at once instead of leaving the screen
                        // busy.
                        mainView.setReady(true)
                    }
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        pendingAd = interstitialAd
                        adReady = false
                    }
                })
            interstitialLoader = loader
        }
        else{
            com.google.android.gms.ads.MobileAds.initialize(this)
        }
        // This is the first access to the lazy mainView in onCreate.
        setContentView(mainView)
        val bytes = resources.getString(R.string.avtor).toByteArray()
        // The string is encoded as UTF-8 and cut to 16 bytes. A 20-byte string gives 16 bytes, and
        // a 10-byte string gives all 10.
        iv = bytes.take(16).toByteArray()
    }

    /** Помечает activity неактивной и отвязывает слушатели рекламы. */
    override fun onDestroy() {
        // Ad listeners are detached before super so the loader and the ad no longer call back into
        // this activity.
        mActive = false
        setBanner(null)
        interstitialLoader?.setAdLoadListener(null)
        interstitialLoader = null
        (pendingAd as? InterstitialAd)?.setAdEventListener(null)
        pendingAd = null
        super.onDestroy()
    }

    override fun onPause() {
        (banner as? AdView)?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        (banner as? AdView)?.resume()
    }

    /** Повторно применяет текущую конфигурацию при смене фокуса окна. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-running the handler keeps isLandscape and the panel layout in step after the window
        // regains focus, for example after an ad or the store closes.
        onConfigurationChanged(resources.configuration)
    }
}
