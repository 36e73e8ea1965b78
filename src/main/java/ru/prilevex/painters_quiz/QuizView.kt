/*
 * Runs the painting quiz screen, from choosing which paintings may be asked to scoring the last
 * answer. The companion fills usedIndexes with eligible painting indexes in random order, and each
 * QuizView walks them through usedIterator. nextQuestion starts a Wikidata title lookup off the
 * main thread and calls loadPicture, which swaps the picture and has choiceScroll set up its
 * answers: LetterScroll for typed letters or OptionScroll for multiple choice. An answer reaches
 * finishChoice, which records it in LivesView, and the end of LivesView's fill animation moves
 * state to 2, or to 4 after the last question. The skip button calls onFinished, which acts on
 * that state. Answers, titles and info texts are decrypted only when needed, from string arrays
 * reordered per language.
 */
package ru.prilevex.painters_quiz

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.Base64
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnRepeat
import androidx.core.animation.doOnStart
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import quiz.ui.ColumnLayout
import quiz.ui.FittingTextView
import quiz.ui.ThemeUtils
import quiz.ui.VectorPathDrawable
import quiz.ui.addRandomly
import quiz.ui.animDuration
import quiz.ui.applyIf
import quiz.ui.applyUniformMargins
import quiz.ui.boolToSign
import quiz.ui.buttonSize
import quiz.ui.ceilInt
import quiz.ui.fallbackIds
import quiz.ui.createSlideAnimation
import quiz.ui.createUnitAnimator
import quiz.ui.defaultTextSize
import quiz.ui.dpToPx
import quiz.ui.fittedTextSize
import quiz.ui.getBoolPref
import quiz.ui.getIntPref
import quiz.ui.getLowBits
import quiz.ui.getRecordList
import quiz.ui.iconsSmall
import quiz.ui.isSet
import quiz.ui.languages
import quiz.ui.level
import quiz.ui.confirmKeys
import quiz.ui.locale
import quiz.ui.playAll
import quiz.ui.putPref
import quiz.ui.radii
import quiz.ui.ranges
import quiz.ui.res
import quiz.ui.separators
import quiz.ui.setFrameBackground
import quiz.ui.unpackIndex
import quiz.ui.specialLanguages
import quiz.ui.tenthSize
import quiz.ui.toHex4
import quiz.ui.twentiethSize
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class QuizView(context: Context, private val mode: Int) : LinearLayout(context) {

    /**
     * usedIterator is taken from usedIndexes when a QuizView is constructed, so the list must be
     * filled before the view is built.
     */
    companion object Helpers {
        /**
         * Sent as the User-Agent header by fetchJson. It must be assigned before the first lookup,
         * because reading an unset lateinit throws.
         */
        lateinit var agent: String
        private val andText = res.getString(R.string.and)
        private val maxRounds = PainterButton.largeSize * 3
        /**
         * setState indexes this directly by the new state, so it covers states 0 to 4.
         */
        private val stepTitles = intArrayOf(R.string.skp, R.string.otv, R.string.sld, R.string.prh, R.string.kon)
        /**
         * Right first, then wrong. LivesView zips its paints with these, so paints[0] fills right
         * answers and paints[1] wrong ones.
         */
        private val resultColors = arrayOf(R.color.zel, R.color.red)
        private val ringInset = dpToPx(8F)
        private val cornerRadius = dpToPx(5F)
        /**
         * One full turn of the bonus label around the timer ring, in milliseconds, since onDraw
         * takes System.currentTimeMillis modulo this value.
         */
        private val rotationPeriod = 10 * animDuration
        /**
         * Shared ring paint. TimerView's update listener recolours it from green through yellow to
         * red as the countdown runs.
         */
        private val timerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GREEN
            strokeWidth = 2 * ringInset
            style = Paint.Style.STROKE
        }
        /**
         * Indexes into Painting.all of the paintings this quiz may ask. Its capacity allows for
         * every painting qualifying.
         */
        val usedIndexes = ArrayList<Int>(Painting.all.size)

        /**
         * Rebuilds usedIndexes from the genre, region and period preferences. When fewer paintings
         * qualify than the question count in "vop", it returns what showErrorDialog returns. With
         * "kes" set to 2 the result comes from filterAvailable instead. Otherwise it returns
         * false.
         */
        fun checkAvailable(act: Main): Boolean {
            val genres = getIntPref("zan")
            val regions = getIntPref("reg")
            val periods = getIntPref("per")
            // The low bits of the packed preference give the last allowed value.
            // unpackIndex gives how far the range reaches below it.
            val span = getLowBits(periods)
            // Example: low bits 18 and an unpacked index of 2 give the century range 16..18.
            val yearRange = IntRange(span - unpackIndex(periods), span)
            usedIndexes.clear()
            for ((i, painting) in Painting.all.withIndex()) {
                // A painting is kept only when its genre, its century and its painter's region all
                // pass, and the cheaper genre test runs first.
                if (isSet(genres, painting.genre)) {
                    // This is the year from getDateText plus 100, divided by 100. Year 1597 gives
                    // 16, compared against the range packed in "per".
                    val century = ((painting.year shr 10) + 1397) / 100
                    if (century in yearRange && isSet(regions, rangeIndexOf(painting.painter))) {
                        usedIndexes.addRandomly(i)
                    }
                }
            }
            // The question count is compared after all filters, so a quiz is never started with
            // fewer paintings than questions.
            return if (usedIndexes.size < getIntPref("vop")) {
                act.showErrorDialog(R.string.malo)
            } else if (getIntPref("kes") == 2) {
                filterAvailable(act)
            } else {
                false
            }
        }

        /**
         * Drops every index whose picture is not in bitmapLoader's cache, keyed by toHex4 of
         * pictureOf xor 0x7b. The same minimum count is then checked, and a shortfall shows a
         * different message.
         */
        private fun filterAvailable(main: Main): Boolean {
            usedIndexes.removeAll {
                !main.bitmapLoader.isCached(toHex4(pictureOf(Painting.all[it]) xor 0x7b))
            }
            return if (usedIndexes.size < getIntPref("vop")) main.showErrorDialog(R.string.malo2) else false
        }

        /**
         * The number under which BitmapLoader loads and caches the picture of a painting.
         */
        fun pictureOf(painting: Painting) = (painting.file - 23) shl 1

        /**
         * Returns the first range (the region) containing painter, or -1 when none does.
         */
        fun rangeIndexOf(painter: Int): Int {
            // Ranges are tried in order, so when ranges overlap the lowest matching index wins.
            for (idx in 0 until ranges.size) {
                if (painter in ranges[idx]) {
                    return idx
                }
            }
            return -1
        }

        /**
         * Clears any offset left by the side animation and ORs LEFT or RIGHT into the gravity. The
         * parent must be a LinearLayout, because the layoutParams cast throws otherwise.
         */
        private fun alignView(view: View, left: Boolean): View {
            view.translationX = 0F
            val lp = view.layoutParams as LinearLayout.LayoutParams
            lp.gravity = (if (left) Gravity.LEFT else Gravity.RIGHT) or lp.gravity
            view.layoutParams = lp
            return view
        }
    }

    /**
     * Pool from which LetterScroll draws its two random decoy keys each question.
     */
    internal val alphabet = resources.getString(R.string.alph).toCharArray()
    /**
     * The hosting context must be Main, or construction throws ClassCastException.
     */
    internal val activity = context as Main
    private val questionCount = getIntPref("vop")
    private val pictureMode = getIntPref("kes")
    internal val showHints = getBoolPref("nz")
    internal val bonusMode = getBoolPref("bi")
    private val bonusText = res.getString(R.string.bonus).uppercase(locale)

    /**
     * Setting side stores it and runs two phases in sequence. First the skip button, timer and
     * side button slide across, the side button mirrors by negating scaleX, and the wiki bar
     * swaps, after which applySideState re-lays them for the new side. Then the two rows swap and
     * setLtr commits the order. sideButton stays disabled until the whole set ends, so a second
     * toggle cannot start mid-animation.
     */
    internal var side = getBoolPref("str", true)
        set(value) {
            field = value
            putPref("str", value)
            sideButton.isEnabled = false
            val set = AnimatorSet()
            // Without a timer the width is 0, so the offsets use the side button and button group
            // widths alone.
            val width = timerView?.width ?: 0
            set.duration = animDuration
            val slide = AnimatorSet()
            playAll(
                slide,
                translateAnimator(skipButton, 0, sideButton.width - width),
                timerView?.let { translateAnimator(it, 0, buttonGroup.width - width) },
                translateAnimator(sideButton, 0, sideButton.width - buttonGroup.width),
                ObjectAnimator.ofFloat(sideButton, "scaleX", sideButton.scaleX, -sideButton.scaleX),
                pictureView.wikiBar?.let { swapAnimator(it) }
            )
            slide.doOnEnd { applySideState(side) }
            set.playSequentially(slide, swapAnimator(this))
            set.doOnEnd {
                setLtr(side)
                sideButton.isEnabled = true
            }
            set.start()
        }

    /**
     * Flips side on each press. refreshLayout only shows it in landscape.
     */
    private val sideButton = PainterButton(context, "str") {
        side = !side
    }
    /**
     * Exists only when the "vr" preference is on, so every user checks it for null.
     */
    internal val timerView = if (getBoolPref("vr")) TimerView() else null
    private val buttonGroup = LinearLayout(context)
    /**
     * A mode of Int.MAX_VALUE selects typed letter input. Any other mode is the number of option
     * buttons.
     */
    internal val choiceScroll: ChoiceScrollBase = if (mode == Int.MAX_VALUE) LetterScroll() else OptionScroll()
    /**
     * Starts disabled, and setState enables it for every state except 3. A click disables it at
     * once, so quick repeated taps cannot advance twice before onFinished acts on the current
     * state.
     */
    private val skipButton = QuizButton(context, "skp").apply {
        nextFocusUpId = choiceScroll.id
        isEnabled = false
        setOnClickListener {
            isEnabled = false
            onFinished()
        }
    }

    /**
     * Placeholder until nextQuestion or loadPicture assigns a real painting.
     */
    internal var painting = Painting(0, 0, 0, 0, 0, 0, 0, false, false, false)

    /**
     * A "tem" value of 0 selects the dark colours used by the option gradients and the label fill.
     */
    private val darkTheme = getIntPref("tem") == 0

    private val hintView = if (showHints) HintView(true) else null
    private val infoRow = InfoRow()
    internal val pictureView = PictureView()
    private val livesView = LivesView()
    /**
     * Holds the hint, the picture (which takes all remaining height through weight 1) and the info
     * row. refreshLayout moves LivesView in here in portrait.
     */
    private val topColumn = LinearLayout(context).apply {
        orientation = VERTICAL
        hintView?.let {
            addView(it)
        }
        addView(pictureView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F))
        addView(infoRow)
    }

    private val bottomPanel = BottomPanel()

    /**
     * Falls back to the first supported language. It chooses how the string arrays are reordered,
     * the Japanese date suffix and the Wikipedia site.
     */
    private val language = locale.language.takeIf {
        it in languages
    } ?: languages[0]

    /**
     * Each array is reordered before use, so every index given to decryptAt, including the key
     * index, is a position in the reordered array.
     */
    private val answerSets = shuffleStrings(resources.getStringArray(R.array.dufj), 3)

    private val nameSets = shuffleStrings(resources.getStringArray(R.array.kedh), 0)

    private val infoSets = shuffleStrings(resources.getStringArray(R.array.sfal), 5)

    /**
     * One cursor through usedIndexes. Both nextQuestion and the skip path in loadPicture advance
     * it.
     */
    internal var usedIterator: Iterator<Int> = usedIndexes.iterator()
    /**
     * Remembers the current row order, so setLtr reverses rows only when the direction really
     * changes.
     */
    private var ltr = true
    /**
     * The horizontal onLayout places panes in this order, and reversing it puts the choice panel
     * on the other side.
     */
    private val rows = arrayOf<LinearLayout>(topColumn, bottomPanel)
    private val zoomView = activity.mainView.zoom

    private var state = 0
    /**
     * Holds only the time bonuses. Right answers are counted from livesView.results and added to
     * it at the end.
     */
    private var score = 0
    /**
     * Reset before each question's lookup and incremented by lookupItem on every miss.
     */
    private var lookupAttempts = 0
    /**
     * Title and language of the painting's Wikipedia article. The IO coroutine writes it, and the
     * main thread reads it when a result is shown. Null means no article link is offered.
     */
    internal var wikiItem: Pair<String, String>? = null
    private var loadJob: Job? = null

    /**
     * Rows are added in their first order. Bonus mode never applies side alignment, and
     * refreshLayout then sets orientation for the current screen.
     */
    init {
        setBackgroundResource(ThemeUtils.getBackgroundRes(context))
        for (row in rows) {
            addView(row, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        if (!bonusMode) {
            applySideState(side)
        }
        refreshLayout()
    }

    internal fun getState(): Int = state

    /** The seconds left on the timer that right answers turned into bonus points. */
    internal val timeLeft: Int get() = score

    /** The points of the quiz: right answers plus their time bonus. */
    internal val bonusCount: Int get() = score + livesView.results.count { it.first }

    /** The title of the current painting. */
    internal val answerName: String get() = getTitleText()

    /**
     * Sets state without setState's effects on the skip button, the note bar or bonus
     * auto-advance.
     */
    internal fun storeState(value: Int) {
        state = value
    }

    /**
     * Deterministic per language. The array is reversed when the code's last letter sorts before
     * its first, then rotated right by five times the gap between its first two letters plus
     * shift. For "de", 'e' is not before 'd', so there is no reversal, and the rotation is 1 * 5 +
     * shift. The language code needs at least two characters.
     */
    private fun shuffleStrings(source: Array<String>, shift: Int): Array<String> {
        val list = applyIf(source, language.last() < language.first()) { it.reversedArray() }.toMutableList()
        Collections.rotate(list, abs(language[1] - language[0]) * 5 + shift)
        return list.toTypedArray()
    }

    /**
     * Returns null when index is past the array or decryption throws. The key source is the Base64
     * data of data[keyIndex] after its first 20 characters, rotated left by index mod 16. Its
     * first 16 bytes form the AES key, and data[index] is Base64 ciphertext read back as UTF-8.
     * Example: index 18 gives num 2, so key byte 0 is fixed[2] and the last byte wraps to
     * fixed[1].
     */
    private fun decryptAt(data: Array<String>, index: Int, keyIndex: Int): String? {
        var decrypted: String? = null
        if (index < data.size) {
            try {
                val fixed = Base64.decode(data[keyIndex].substring(20), Base64.DEFAULT)
                val num = index % 16
                val keys = ByteArray(fixed.size) { i ->
                    val k = i + num
                    fixed[if (k < fixed.size) k else k - fixed.size]
                }
                val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The IV comes from activity.iv, so decryption depends on that value as well
                // as on the key entry.
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keys, 0, 16, "AES"), IvParameterSpec(activity.iv))
                decrypted = String(c.doFinal(Base64.decode(data[index], Base64.DEFAULT)), Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return decrypted
    }

    /**
     * Animates from the view's current alpha with no duration of its own, so the enclosing
     * AnimatorSet's duration applies.
     */
    private fun fadeTo(v: View, alpha: Float): ObjectAnimator {
        return ObjectAnimator.ofFloat(v, "alpha", alpha)
    }

    /**
     * The stroke width comes from R.dimen.progpad. CollapsibleFrame uses the rounded-up width as
     * its top and bottom padding, which is also its collapsed height.
     */
    private fun createOutlinePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = getContext().resources.getDimension(R.dimen.progpad)
    }

    /**
     * Reversing rows only changes the horizontal layout, since the vertical onLayout follows child
     * order instead.
     */
    private fun setLtr(value: Boolean) {
        if (ltr == value) {
            return
        }
        ltr = value
        rows.reverse()
        requestLayout()
    }

    /**
     * When livesView already sits in to, removing it from from does nothing and the parent check
     * skips the add, so repeated calls leave it in place.
     */
    fun moveLivesView(from: LinearLayout, to: LinearLayout) {
        from.removeView(livesView)
        if (livesView.parent == null) {
            to.addView(livesView, 0)
        }
    }

    private fun getDateText(): String {
        val builder = StringBuilder()
        // painting.year packs three fields. Bits 10 and up hold the year minus 1297, bits 5–9 a
        // span (0–31), and bits 0–4 an alternative offset (0–31). Year 1600, alternative 2 and
        // span 5 give "1600 <ili> 1602–1605".
        val year = (painting.year shr 10) + 1297
        builder.append(year)
        // The Japanese year mark follows the first year and the span's end year, but not the
        // alternative year.
        if (language == "ja") {
            builder.append('年')
        }
        val alternative = painting.year and 0x1f
        val span = (painting.year and 0x3e0) shr 5
        if (alternative > 0) {
            builder.append(' ', resources.getString(R.string.ili), ' ', alternative + year)
        }
        if (span > 0) {
            builder.append("–", year + span)
            if (language == "ja") {
                builder.append('年')
            }
        }
        // With approxDate the whole text is passed as the single argument of the R.string.okolo
        // format.
        return applyIf(builder.toString(), painting.approxDate) { value ->
            resources.getString(R.string.okolo).format(value)
        }
    }

    /**
     * Decrypts by painting.title and strips HTML markup. A failed decryption gives an empty string
     * rather than null.
     */
    private fun getTitleText(): String {
        val title = decryptAt(nameSets, painting.title, 354)
        return HtmlCompat.fromHtml(title ?: "", 0).toString()
    }

    /**
     * state drives the skip button. 0 answering, 1 answer entered, 2 result shown, 3 loading, 4 and
     * above finished. stepTitles holds one label per state.
     */
    fun onFinished() {
        when (state) {
            // In bonus mode the skip cannot end an unanswered question; otherwise the answer is
            // checked as it stands.
            0 -> {
                if (bonusMode) {
                    return
                }
                choiceScroll.finishChoice()
            }
            1 -> choiceScroll.finishChoice()
            2 -> {
                // In bonus mode without hints, moving on comes from elsewhere rather than from
                // this path.
                if (bonusMode && !showHints) {
                    return
                }
                nextQuestion()
            }
            3 -> return
            else -> {
                // The quiz is over: the total is bonus seconds plus right answers.
                val results = livesView.results
                var correct = 0
                for (result in results) {
                    if (result.first) {
                        correct++
                    }
                }
                val total = score + correct
                activity.reportScore(total)
                val nowText = SimpleDateFormat("dd/M/yyyy hh:mm", locale).format(Date())
                val record = getRecordList(mode, questionCount)
                // The record is replaced only when this total beats the sum of its second and
                // third fields. Those fields match the correct and score parts of the
                // "date;correct;score" value written below, so the key is per mode and question
                // count.
                if (total > (if (record != null) record[1].toInt() + record[2].toInt() else 0)) {
                    level = total
                    putPref("rek$mode$questionCount", "$nowText;$correct;$score")
                }
                activity.showChoiceDialog(arrayOf("podr", "ok"), ResultDialogBuilder(correct, results, this))
                activity.loadAdAndScreen(0)
            }
        }
    }

    /**
     * Runs on the main looper, and the loader suspends while the spinner shows its loading state.
     * this.painting and the choices change only after the new picture has flipped in, so the
     * answers always match the shown image. With hints it also refreshes the hint, the info row
     * and, when "kes" is 1, preloads the next painting.
     */
    internal fun loadPicture(painting: Painting) {
        CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()).launch {
            pictureView.spinner.spinState = 1
            val drawable = activity.bitmapLoader.loadImageAsync(pictureOf(painting))
            if (drawable != null) {
                try {
                    pictureView.flipPicture(drawable)
                } catch (e: OutOfMemoryError) {
                    activity.showChoiceDialog(arrayOf("ok"), ErrorDialogBuilder(this@QuizView))
                }
                this@QuizView.painting = painting
                choiceScroll.resetButtons()
                if (showHints) {
                    // The zoom hint appears one second later, and only while both preferences are
                    // on.
                    if (getBoolPref("ur", true) && getBoolPref("nz", true)) {
                        postDelayed({ zoomView.showHint() }, 1000L)
                    }
                    hintView?.showHint(getTitleText())
                    infoRow.updateInfo(this@QuizView.painting.info)
                    if (pictureMode == 1) {
                        // Looks up this painting's slot in usedIndexes and preloads the next one.
                        // Past the end getOrNull gives null, so the last painting preloads
                        // nothing. A painting not in the list gives -1 + 1 and selects the first
                        // entry.
                        usedIndexes.getOrNull(usedIndexes.indexOf(Painting.all.indexOf(painting)) + 1)
                            ?.let { activity.bitmapLoader.preloadNext(pictureOf(Painting.all[it])) }
                    }
                }
            } else if (activity.bitmapLoader.errorCode == -1 && usedIterator.hasNext()) {
                // When errorCode is -1 the image is skipped and the next painting in the list
                // is tried.
                loadPicture(Painting.all[usedIterator.next()])
            } else {
                // Option 0 retries the same painting, 1 tries another one and 2 returns to the menu.
                activity.showChoiceDialog(arrayOf("retry", "avton", "reset"), MessageDialogBuilder(this@QuizView, painting))
            }
            // The spinner is stopped on every path, including after a retry dialog or a nested
            // load.
            pictureView.spinner.spinState = -1
        }
    }

    /**
     * Repeated states are ignored. In bonus mode every change calls onFinished, which
     * auto-advances: state 1 checks the answer and state 2 moves on when hints are on. The skip
     * button is left alone there. Entering state 0 on a painting with a note shows the note bar.
     */
    fun setState(newState: Int) {
        if (state == newState) {
            return
        }
        state = newState
        if (bonusMode) {
            onFinished()
        } else {
            skipButton.setAnimText(stepTitles[newState])
            skipButton.isEnabled = newState != 3
        }
        if (newState == 0 && painting.hasNote) {
            pictureView.noteBar.show()
        }
    }

    /**
     * Slides the first two children of layout past each other by each other's width, then clears
     * both offsets. The new order must come from a real layout change made at the end. layout
     * needs at least two children.
     */
    private fun swapAnimator(layout: LinearLayout): AnimatorSet {
        val set = AnimatorSet()
        val pair = Array<View>(2) { idx -> layout.getChildAt(idx) }
        set.playTogether(
            translateAnimator(pair[0], 0, -pair[1].width),
            translateAnimator(pair[1], 0, pair[0].width)
        )
        set.doOnEnd {
            for (view in pair) {
                view.translationX = 0F
            }
        }
        return set
    }

    /**
     * Call after each rotation. Portrait stacks the rows, keeps lives in the top column and caps
     * the status bar at a tenth of the screen height. Landscape places the rows side by side,
     * shows the side button and moves lives into the bottom panel. When side is false, the row
     * order follows orientation.
     */
    fun refreshLayout() {
        sideButton.visibility = if (activity.isLandscape) VISIBLE else GONE
        orientation = if (!activity.isLandscape) VERTICAL else HORIZONTAL
        if (!side) {
            setLtr(!activity.isLandscape)
        }
        if (activity.isLandscape) {
            moveLivesView(topColumn, bottomPanel)
        } else {
            moveLivesView(bottomPanel, topColumn)
        }
        gravity = if (activity.isLandscape) {
            Gravity.CENTER_VERTICAL or Gravity.LEFT
        } else {
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        bottomPanel.statusBar.heightLimit = if (activity.isLandscape) {
            Int.MAX_VALUE
        } else {
            resources.displayMetrics.heightPixels / 10
        }
    }

    /**
     * An up swipe first tries to expand the info row and otherwise collapses the hint; down does
     * the reverse. toggleCollapse gives null when a view is already in that state, so the chain
     * falls through, and false means neither view moved.
     */
    fun trySwipe(up: Boolean): Boolean {
        return infoRow.toggleCollapse(up) ?: hintView?.toggleCollapse(!up) ?: false
    }

    /**
     * runBlocking just runs the block on the caller's thread, and setState(3) keeps the skip
     * button off while loading. Each new painting clears wikiItem and cancels the previous lookup
     * before a new one starts on Dispatchers.IO. The lookup is skipped in bonus mode with hints,
     * and an exhausted iterator shows the ad screen instead.
     */
    internal fun nextQuestion() {
        runBlocking {
            setState(3)
            val all = Painting.all
            if (usedIterator.hasNext()) {
                painting = all[usedIterator.next()]
                if (!bonusMode || !showHints) {
                    wikiItem = null
                    loadJob?.cancel()
                    loadJob = CoroutineScope(Dispatchers.IO).launch {
                        lookupAttempts = 0
                        val item = lookupItem(painting.link, language)
                        // Cancel cannot stop the blocking lookup, so a cancelled one drops its result.
                        if (isActive) wikiItem = item
                    }
                }
                loadPicture(painting)
            } else {
                activity.loadAdAndScreen(0)
            }
        }
    }

    /**
     * Puts the timer on one side and the side button on the other, re-lays the wiki bar, and sets
     * buttonGroup's layout direction so its child order follows the side.
     */
    private fun applySideState(left: Boolean) {
        timerView?.let {
            alignView(it, left)
        }
        alignView(sideButton, !left)
        pictureView.wikiBar?.updateSide()
        skipButton.translationX = 0F
        ViewCompat.setLayoutDirection(buttonGroup, if (!left) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR)
    }

    /**
     * Offsets are scaled by boolToSign(side), so one call serves both sides.
     */
    private fun translateAnimator(view: View, from: Int, to: Int): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "translationX", boolToSign(side) * from, boolToSign(side) * to)
    }

    /**
     * Returns the sitelink title and language for item Q<qid>, or null when qid is 0, the request
     * fails or no link exists. Example: with qid 5 missing in "fr" and no fallback entry, attempt
     * 1 calls lookupItem(5, "en"). If that also misses, attempt 2 in English returns null.
     */
    internal fun lookupItem(qid: Int, lang: String): Pair<String, String>? {
        if (qid == 0) {
            return null
        }
        val suffix = "${lang}wiki"
        val body = fetchJson(
            "entities&props=sitelinks&ids=Q$qid&sitefilter=$suffix"
        ) ?: return null
        // A missing entities, item or sitelinks object throws JSONException, which gives null here
        // and counts as a miss below.
        var pair: Pair<String, String>? = try {
            body.getJSONObject("entities").getJSONObject("Q$qid").getJSONObject(
                "sitelinks").takeUnless { it.isNull(suffix) }?.let {
                it.getJSONObject(suffix)?.getString("title")?.let { title ->
                    Pair(title, lang)
                }
            }
        } catch (ignored: JSONException) {
            null
        }
        if (pair == null) {
            lookupAttempts++
            val value = fallbackIds[qid]
            // On the first miss, an id from fallbackIds is tried in the same language. After
            // that English is tried. lookupAttempts bounds the recursion.
            pair = if (lookupAttempts == 1 && value != null) {
                lookupItem(value, lang)
            } else if (lang != "en" && (lookupAttempts == 2 || lookupAttempts == 1 && value == null)) {
                lookupItem(qid, "en")
            } else null
        }
        return pair
    }

    /**
     * This does blocking network I/O and must not run on the main thread. It returns null on any
     * connection or read failure, non-200 status or body that is not JSON.
     */
    private fun fetchJson(action: String): JSONObject? {
        // The URL is "wbget" plus action, so "entities&..." asks for wbgetentities with the given
        // parameters.
        with(URL("https://www.wikidata.org/w/api.php?action=wbget$action&format=json").openConnection() as HttpURLConnection) {
            setRequestProperty("USER-AGENT", agent)
            setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5")
            doOutput = true
            try {
                if (responseCode != 200) {
                    return null
                }
                val sb = StringBuffer()
                // Lines are joined without separators, which JSON does not need.
                InputStreamReader(inputStream).buffered().forEachLine {
                    sb.append(it)
                }
                return JSONObject(sb.toString())
            } catch (e: Throwable) {
                return null
            }
        }
    }

    /**
     * Digit key n targets button n - 1, up to the number of buttons, with the upper key code
     * capped at 18. Option buttons are pressed on key down and chosen on key up. Letter keys only
     * take focus, and blank ones are ignored. A handled digit is always consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            val last = min(KeyEvent.KEYCODE_1 + choiceScroll.getButtons().size - 1, 18)
            if (event.keyCode in KeyEvent.KEYCODE_1..last) {
                val button = choiceScroll.getButtons()[event.keyCode - KeyEvent.KEYCODE_1]
                if (button is OptionScroll.OptionButton) {
                    button.pressState = if (event.action == KeyEvent.ACTION_DOWN) 1 else 2
                } else if (button is QuizButton) {
                    if (button.text.isNullOrBlank()) {
                        return false
                    }
                }
                button.requestFocus()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Vertical stacks children in child order, each at its measured height and reaching to right.
     * Horizontal places the rows side by side in rows order at full height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var offset = left
        if (orientation == VERTICAL) {
            var cumulativeHeight = top
            for (idx in 0 until childCount) {
                val view = getChildAt(idx)
                view.layout(offset, cumulativeHeight, right, view.measuredHeight + cumulativeHeight)
                cumulativeHeight += view.measuredHeight
            }
        } else {
            for (currentView in rows) {
                currentView.layout(offset, top, currentView.measuredWidth + offset, bottom)
                offset += currentView.measuredWidth
            }
        }
    }

    /**
     * Portrait gives the bottom panel its natural height up to half, and the top column takes
     * exactly the rest. Landscape does the same with up to two fifths of the width. Example:
     * height 1600 and a panel wanting 900 remeasure the panel at exactly 800, leaving 800 for the
     * top column.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (orientation == VERTICAL) {
            val half = height / 2
            bottomPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(half, MeasureSpec.UNSPECIFIED))
            if (bottomPanel.measuredHeight > half) {
                bottomPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(half, MeasureSpec.EXACTLY))
            }
            topColumn.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height - bottomPanel.measuredHeight, MeasureSpec.EXACTLY)
            )
        } else {
            val bottomBarMaxWidth = width * 2 / 5
            bottomPanel.measure(
                MeasureSpec.makeMeasureSpec(bottomBarMaxWidth, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            if (bottomPanel.measuredWidth > bottomBarMaxWidth) {
                bottomPanel.measure(
                    MeasureSpec.makeMeasureSpec(bottomBarMaxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                )
            }
            topColumn.measure(
                MeasureSpec.makeMeasureSpec(width - bottomPanel.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(width, height)
    }

    /**
     * A tag of true starts the first question on a later message loop pass. A null or non-Boolean
     * tag throws on the cast.
     */
    override fun setTag(tag: Any?) {
        super.setTag(tag)
        if (tag as Boolean) {
            post { nextQuestion() }
        }
    }

    /**
     * Counts down from max seconds with a ring that fills as time passes. Answering early turns
     * the remaining time into a bonus shown inside a rotating label. bonus -1 hides the view, 0
     * means counting, and above 0 shows the bonus.
     */
    inner class TimerView : AppCompatImageView(this@QuizView.context) {
        /**
         * Hints give mode - 1 seconds and no hints twice that; letter mode starts at 0. Example:
         * mode 4 without hints gives 6 seconds. The setter reconfigures the animator, but this
         * initial value does not run it.
         */
        internal var max = if (mode < Int.MAX_VALUE) (if (showHints) 1 else 2) * (mode - 1) else 0
            set(value) {
                anim.setIntValues(value, 0)
                anim.duration = value * 1000L
                field = value
            }

        /**
         * Negative hides the view by redrawing, and zero starts the countdown. Positive values
         * only affect onDraw.
         */
        private var bonus = -1
            set(value) {
                field = value
                if (value < 0) {
                    invalidate()
                } else if (value == 0) {
                    anim.start()
                }
            }

        private val bounds = Rect()
        private val arcPath = Path()
        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            textSize = defaultTextSize
            color = ThemeUtils.getAccentColor()
        }
        private val textOffset: Float
        private val ringTextPaint: TextPaint
        private val anim: ValueAnimator

        init {
            textPaint.getTextBounds("0", 0, 1, bounds)
            // Half the digit's height minus its descent, added to the centre, puts the baseline
            // where "0" sits vertically centred.
            textOffset = bounds.height() / 2.0F - bounds.bottom
            val paint = TextPaint(textPaint)
            var size = ringInset * 4
            // Starts at four ring insets and drops one pixel at a time until the label plus one
            // "M" fits the circumference of a circle of diameter largeSize minus four insets.
            while (true) {
                paint.textSize = size
                // shrink the label until it fits around the ring
                if (!(paint.measureText(bonusText + "M") > (PainterButton.largeSize - ringInset * 4) * Math.PI)) {
                    break
                }
                size = paint.textSize - 1.0F
            }
            ringTextPaint = paint
            anim = ValueAnimator.ofInt(max, 0).apply {
                duration = max * 1000L
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // Example: at fraction 0.25 red is 127 and green 255; at 0.75 red is 255 and
                    // green 127.
                    val firstHalf = it.animatedFraction <= 0.5F
                    val red = ((if (firstHalf) 2 * it.animatedFraction else 1.0F) * 255).toInt()
                    val green = (255 * (if (!firstHalf) (1 - it.animatedFraction) * 2 else 1.0F)).toInt()
                    timerPaint.color = Color.rgb(red, green, 0)
                    invalidate()
                }
                // cancel() also fires this listener, so the answer is forced only when the
                // countdown actually reached 0.
                doOnEnd {
                    if (animatedValue == 0) {
                        choiceScroll.finishChoice()
                    }
                }
            }
            contentDescription = resources.getString(R.string.timer)
        }

        /**
         * A right answer with time left banks the remaining seconds, capped at three quarters of
         * max. With max 8, 7 seconds left gives 6 and 4 left gives 4. Wrong answers and timeouts
         * hide the view. bonus is set before cancel, so the end listener sees a nonzero value.
         */
        fun finishTimer(failed: Boolean) {
            val value = anim.animatedValue as Int
            if (!failed && value != 0) {
                bonus = if (value >= max * 3 / 4) max * 3 / 4 else value
                score += bonus
            } else {
                bonus = -1
            }
            anim.cancel()
        }

        fun startTimer() {
            bonus = 0
        }

        /**
         * Sized to largeSize square each time it is attached.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            layoutParams.height = PainterButton.largeSize
            layoutParams.width = PainterButton.largeSize
        }

        /**
         * Leaving the window stops the countdown and hides it without any bonus.
         */
        override fun onDetachedFromWindow() {
            finishTimer(true)
            super.onDetachedFromWindow()
        }

        /**
         * With a bonus, the label runs along an almost full circle whose start angle turns with
         * the clock, redrawn every 10 ms. While counting, the arc sweeps with the elapsed
         * fraction, and the centre shows the value as two digits.
         */
        override fun onDraw(canvas: Canvas) {
            if (bonus < 0) {
                return
            }
            canvas.getClipBounds(bounds)
            val oval = RectF(bounds)
            oval.inset(ringInset, ringInset)
            if (bonus > 0) {
                arcPath.reset()
                arcPath.addArc(
                    oval,
                    (System.currentTimeMillis() % rotationPeriod).toFloat() / rotationPeriod * 360.0F,
                    359.9F
                )
                canvas.drawTextOnPath(bonusText, arcPath, 0.0F, ringInset / 2, ringTextPaint)
                canvas.drawText("+$bonus", bounds.width() / 2.0F, bounds.height() / 2 + textOffset, textPaint)
                postInvalidateDelayed(10L)
            } else {
                canvas.drawArc(oval, 0.0F, 360 * anim.animatedFraction, false, timerPaint)
                canvas.drawText(
                    "%02d".format(anim.animatedValue),
                    bounds.width() / 2.0F, bounds.height() / 2.0F + textOffset, textPaint
                )
            }
        }
    }

    /**
     * Shared base for both answer modes: optional sounds when "zv" is on, focus helpers, and
     * finishChoice, which locks the buttons. Subclasses provide the buttons and fill them in
     * resetButtons, which loadPicture calls after each new picture.
     */
    abstract inner class ChoiceScrollBase : ScrollView(context) {
        val soundPool: SoundPool? = if (getBoolPref("zv")) {
            if (Build.VERSION.SDK_INT >= 21) {
                SoundPool.Builder().setMaxStreams(3).build()
            } else {
                @Suppress("DEPRECATION")
                SoundPool(3, AudioManager.STREAM_MUSIC, 1)
            }
        } else {
            null
        }
        /**
         * The callers in this class use indexes 0 and 1 for press and select, and 2 and 3 for
         * right and wrong.
         */
        val sounds = if (soundPool != null) {
            intArrayOf(
                soundPool.load(context, R.raw.str1, 1),
                soundPool.load(context, R.raw.str2, 1),
                soundPool.load(context, R.raw.pos, 1),
                soundPool.load(context, R.raw.neg, 1)
            )
        } else {
            null
        }
        val emptyViews = arrayOf<View>()

        /**
         * Moves to state 1 and hands focus to the skip button, so its next press checks the
         * answer.
         */
        fun focusNext() {
            setState(1)
            skipButton.requestFocus()
        }

        fun focusFirstEnabled(): Boolean {
            return (getButtons().firstOrNull { it.isEnabled } ?: skipButton).requestFocus()
        }

        /**
         * Squashes the view to zero height and swaps the content at the midpoint through
         * setContent on the repeat, then expands it back. The text is captured now and applied
         * later.
         */
        fun View.flipText(text: String?, setContent: (View, String?) -> Unit): ObjectAnimator {
            val animator = ObjectAnimator.ofFloat(this, "scaleY", 0.0F)
            animator.duration = animDuration
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.repeatCount = 1
            animator.repeatMode = ValueAnimator.REVERSE
            val view = this
            animator.doOnRepeat { setContent(view, text) }
            return animator
        }

        /**
         * Locks every button. The wiki bar appears only if the lookup has finished by now.
         * Subclasses call this last and return whether the answer was right.
         */
        open fun finishChoice(): Boolean {
            for (button in getButtons()) {
                button.isEnabled = false
                button.isFocusable = false
            }
            if (wikiItem != null) {
                pictureView.wikiBar?.show()
            }
            return true
        }

        /**
         * Returns null when sound is off. sounds is non-null exactly when soundPool is.
         */
        fun playSound(index: Int): Int? {
            return soundPool?.play(sounds!![index], 1.0F, 1.0F, 0, 0, 1.0F)
        }

        // A quiz's view leaves the window only when the quiz is over, so its sounds go with it.
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            soundPool?.release()
        }

        abstract fun getButtons(): Array<out View>

        abstract fun resetButtons()
    }

    /**
     * Typed answer input. answerRow has one cell per answer character, masked as "*", and
     * keyboardRow offers the answer's letters plus two decoys in shuffled order. A key press fills
     * the cell at pos and moves pos past separators. Filling the last cell calls finishInput,
     * which locks the keys and moves to state 1.
     */
    inner class LetterScroll : ChoiceScrollBase() {
        lateinit var answerNames: Pair<String, String?>
        /**
         * Index of the answer cell the next key press fills.
         */
        private var pos = 0
        /**
         * The expected character for each answer cell, including separators and the fill
         * characters that push a second name onto the second row.
         */
        val letters = ArrayList<Char>()
        var inputOpen = true
        /**
         * Key labels: setLetter adds each masked answer letter during the row animation, and the
         * two random decoys come first.
         */
        val extraLetters = ArrayList<Char>(1)
        internal val answerRow = AnswerRow()
        /**
         * One key per answer cell plus the two decoys.
         */
        private val keys = Array(answerRow.childCount + 2) { index ->
            val button = QuizButton(context, "")
            button.isEnabled = false
            attachKeys(button)
            // Copies the key's letter into the current cell and records the key for undo. pos then
            // moves to the next cell that is not a separator, and reaching a null cell or the last
            // cell finishes input.
            button.setOnClickListener { view ->
                answerRow.getChildAt(pos).text = button.text
                usedKeys.add(index)
                view.isEnabled = false
                while (pos < answerRow.childCount - 1) {
                    val letter = answerRow.letterAt(++pos) ?: break
                    if (letter !in separators) {
                        return@setOnClickListener
                    }
                }
                finishInput()
            }
            button
        }
        private val keyboardRow = KeyboardRow()
        /**
         * Indexes of pressed or auto-disabled keys in press order. Undo pops from the end.
         */
        private val usedKeys = ArrayList<Int>(answerRow.childCount)

        init {
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            id = ViewCompat.generateViewId()
            // In buttonGroup this ends up after the side button and before the skip button,
            // because BottomPanel inserts the side button at index 0.
            buttonGroup.addView(PainterButton(context, "zab") undo@{
                // Nothing has been typed yet, or the answer was checked, so there is nothing to undo.
                if (pos == 0 || usedKeys.isEmpty()) {
                    return@undo
                }
                // with no key left to press the whole input is undone in bigger steps
                val restore = if (keys.any { it.isEnabled }) 1 else 3
                for (i in 0 until restore) {
                    val child = keyboardRow.getChildAt(usedKeys.removeLast())
                    child.isFocusable = true
                    child.isEnabled = true
                }
                // Separator cells between the words are stepped over back to the last letter.
                do pos-- while (answerRow.letterAt(pos) in separators)
                // "*" marks the cell empty again, so the next key press fills it.
                answerRow.getChildAt(pos).text = "*"
            })
            val layout = LinearLayout(context)
            layout.gravity = Gravity.TOP
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(answerRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layout.addView(keyboardRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(layout)
        }

        override fun getButtons(): Array<QuizButton> = keys

        /**
         * The two halves of keys act as two rows. Up and down jump to the nearest enabled key in
         * the other half, or leave to pictureView or skipButton. Left and right step to the next
         * enabled key in that direction. Confirm keys click, then focus the nearest key still
         * enabled. Key-up events pass through.
         */
        fun attachKeys(button: QuizButton) {
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP) {
                    return@setOnKeyListener false
                }
                val half = keys.size / 2
                val index = keys.indexOf(button)
                val target: View = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (index >= half) {
                        nearestEnabled(index - half, 0 until half) ?: pictureView
                    } else {
                        pictureView
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (index < half) {
                        nearestEnabled(index + half, half until keys.size) ?: skipButton
                    } else {
                        skipButton
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> firstEnabled(index + 1 until keys.size) ?: skipButton
                    KeyEvent.KEYCODE_DPAD_LEFT -> firstEnabled(index - 1 downTo 0) ?: pictureView
                    else -> {
                        if (keyCode in confirmKeys) {
                            button.performClick()
                            return@setOnKeyListener (nearestEnabled(index, keys.indices) ?: skipButton).requestFocus()
                        }
                        return@setOnKeyListener false
                    }
                }
                target.requestFocus()
                true
            }
        }

        /**
         * The caller's progression sets the direction of the search.
         */
        fun firstEnabled(progression: IntProgression): View? {
            for (i in progression) {
                if (keys[i].isEnabled) {
                    return keys[i]
                }
            }
            return null
        }

        /**
         * Searches downward to range.first for the closest enabled key, then upward only as far as
         * that distance, so a tie goes to the higher key. Example: index 5 with keys 3 and 7
         * enabled gives offset -2 and end 7, and returns key 7. With nothing enabled below, the
         * search goes up to range.last.
         */
        fun nearestEnabled(index: Int, range: IntProgression): View? {
            if (keys[index].isEnabled) {
                return keys[index]
            }
            var offset = 0
            for (i in index - 1 downTo range.first) {
                if (keys[i].isEnabled) {
                    offset = i - index
                    break
                }
            }
            val end = if (offset == 0) range.last else min(index - offset, range.last)
            for (i in index + 1..end) {
                if (keys[i].isEnabled) {
                    return keys[i]
                }
            }
            return if (offset < 0) keys[index + offset] else null
        }

        fun addLetters(text: String) {
            // The first two characters are a header: the first sets where the name starts (code
            // minus 62) and the second its length (code minus 64). The cut stops at the end of the
            // text. Example: codes 64 and 70 keep the 6 characters from index 2.
            val start = text[0].code - 62
            var upper = text.substring(start, min(text[1].code + start - 64, text.length)).uppercase(Locale.ROOT)
            if (language !in specialLanguages) {
                // NFD splits accented letters into a base letter and a combining mark. The regex
                // then removes every non-ASCII character except the right quote, so an accented E
                // becomes E.
                upper = Regex("[^\\p{ASCII}\u2019]").replace(Normalizer.normalize(upper, Normalizer.Form.NFD), "")
            }
            upper.toCollection(letters)
        }

        /**
         * Disables every key still enabled and records it in usedKeys, so undo can bring it back.
         */
        fun finishInput() {
            for (view in keyboardRow.children) {
                if (view.isEnabled) {
                    usedKeys.add(keys.indexOf(view))
                    view.isEnabled = false
                }
            }
            focusNext()
        }

        /**
         * Compares cells with letters up to the first cell with no text. A timeout reaches here
         * with cells still "*", which counts as wrong. Wrong answers reveal the expected letters
         * on red cells, and right ones turn green. usedKeys is cleared first, so undo has nothing
         * left to restore.
         */
        override fun finishChoice(): Boolean {
            usedKeys.clear()
            inputOpen = false
            var correct = true
            for (i in 0 until answerRow.childCount) {
                val letter = answerRow.letterAt(i) ?: break
                if (letter != letters[i]) {
                    correct = false
                    break
                }
            }
            playSound(if (correct) 2 else 3)
            for (i in 0 until answerRow.childCount) {
                val child = answerRow.getChildAt(i)
                val letter = child.text.getOrNull(0) ?: break
                if (letter !in separators) {
                    val color = if (correct) {
                        R.color.zel
                    } else {
                        child.text = letters[i].toString()
                        R.color.red
                    }
                    child.setBackgroundColor(ContextCompat.getColor(context, color))
                }
            }
            // Two names are joined with the R.string.and format for the result list.
            val text = answerNames.second?.let { andText.format(answerNames.first, it) } ?: answerNames.first
            livesView.addResult(correct, text)
            super.finishChoice()
            return correct
        }

        /**
         * Builds letters from the decrypted answer. A failed decryption leaves letters empty and
         * the rows unchanged. For a double answer, fill characters pad the first name up to half
         * the cells, so the second starts on the second row. Example: 36 cells and a 7-letter
         * first name add 11 fill characters. The animation runs after layout through post.
         */
        override fun resetButtons() {
            letters.clear()
            val answer = decryptAt(answerSets, painting.painter, 168) ?: return
            addLetters(answer)
            val first = answer.drop(2)
            var second: String? = null
            if (painting.doubleAnswer) {
                val extra = decryptAt(answerSets, painting.painter + 1, 168)
                if (extra != null) {
                    val fill = answerRow.childCount / 2 - letters.size
                    for (i in 0 until fill) {
                        letters.add('\u001f')
                    }
                    addLetters(extra)
                    second = extra.drop(2)
                }
            }
            answerNames = first to second
            post {
                extraLetters.clear()
                for (i in 0 until 2) {
                    extraLetters.add(alphabet.random(Random.Default))
                }
                val set = answerRow.textAnim(painting.doubleAnswer, letters)
                set.doOnEnd {
                    extraLetters.shuffle()
                    keyboardRow.textAnim(false, extraLetters).start()
                    // Only as many keys as there are labels are enabled, and only after the answer
                    // row has finished animating.
                    keys.forEachIndexed { i, key -> key.isEnabled = i < extraLetters.size }
                }
                // Two timer seconds per letter to type, counted without the separators.
                set.addListener(ProgressMaxOnEndListener(this@QuizView, letters.count { it !in separators }))
                set.start()
                // Reset inside the post, so typing starts at the first cell of the new answer.
                pos = 0
            }
        }

        /**
         * 36 answer cells, which LetterRow lays out as two rows of 18.
         */
        inner class AnswerRow : LetterRow() {
            init {
                isFocusable = false
                for (i in 0 until 36) {
                    addView(TextView(context).apply {
                        setTextColor(ThemeUtils.getBaseColor(context))
                    })
                }
            }

            /**
             * Separators and null are shown as themselves with no frame. Any other letter is
             * masked as "*" and its real value added at a random place among the key labels, so
             * the key order does not reveal the answer.
             */
            override fun TextView.setLetter(letter: Char?) {
                val shown: String?
                if ((letter ?: '\u001f') in separators) {
                    setBackgroundColor(Color.TRANSPARENT)
                    shown = letter?.toString()
                } else {
                    extraLetters.addRandomly(letter!!)
                    ViewCompat.setBackground(this, ThemeUtils.getTintedDrawable(context, R.drawable.ramka2))
                    shown = "*"
                }
                text = shown
            }
        }

        /**
         * Holds the key buttons. setLetter only labels a key and makes it focusable again.
         */
        inner class KeyboardRow : LetterRow() {
            init {
                descendantFocusability = FOCUS_AFTER_DESCENDANTS
                for (key in keys) {
                    addView(key)
                }
            }

            override fun TextView.setLetter(letter: Char?) {
                isFocusable = true
                text = letter?.toString()
            }
        }

        /**
         * Lays out children in one or two centred rows of childCount / 2 cells. progress animates
         * the height between one row and two. A cell with no text or a fill character takes no
         * space and ends its row.
         */
        abstract inner class LetterRow : ViewGroup(context) {
            var progress = 0F
            var letterWidth = buttonSize
                private set
            val gap = tenthSize / 2
            /**
             * Longest run of letters between fill characters. Cells are sized so that this run
             * fits the width.
             */
            var longest = 1
            val animators = ArrayList<ValueAnimator>()

            fun letterOf(view: TextView): Char? = view.text.getOrNull(0)

            fun letterAt(index: Int): Char? = letterOf(getChildAt(index))

            override fun getChildAt(index: Int): TextView = super.getChildAt(index) as TextView

            /**
             * Each update stores progress and relayouts, and the surrounding set supplies the
             * duration.
             */
            fun rowAnim(from: Float, to: Float): ValueAnimator {
                val animator = ValueAnimator.ofFloat(from, to)
                animator.addUpdateListener {
                    progress = it.animatedValue as Float
                    requestLayout()
                }
                return animator
            }

            /**
             * Example: width 1080, longest 12 and gap 10 give 1080 / 12 - 20 = 70, capped at
             * buttonSize.
             */
            fun updateLetterWidth(width: Int) {
                // Cells are never wider than buttonSize.
                letterWidth = min(width / longest - gap * 2, buttonSize)
            }

            fun isEmpty(view: TextView): Boolean {
                val letter = letterOf(view)
                return letter == null || letter == '\u001f'
            }

            /**
             * Animates the cells from their current contents to newLetters. Cells empty in both
             * stay empty, and a fill character on an empty cell skips to the second row. Filled
             * cells flip and change letter at the midpoint. Empty cells grow from zero width after
             * an extra delay, and cells losing their letter shrink to zero. Each cell starts a
             * fifth of animDuration after the one before.
             */
            fun textAnim(twoRows: Boolean, newLetters: ArrayList<Char>): AnimatorSet {
                val set = AnimatorSet()
                set.duration = animDuration
                set.interpolator = AccelerateDecelerateInterpolator()
                longest = 1
                var run = 0
                // The trailing fill character closes the last run. Example: A, B, fill, C gives
                // runs of 2 and 1, so longest is 2.
                for (letter in newLetters + '\u001f') {
                    if (letter == '\u001f') {
                        if (run > longest) {
                            longest = run
                        }
                        run = 0
                    } else {
                        run++
                    }
                }
                updateLetterWidth(width)
                var i = 0
                loop@ while (i < childCount) {
                    val child = getChildAt(i)
                    val letter = newLetters.getOrNull(i)
                    if (isEmpty(child) && (letter == null || letter == '\u001f')) {
                        // A changed empty marker, such as null becoming a fill character, is
                        // written at once without animation.
                        if (letterOf(child) != letter) {
                            child.text = letter?.toString()
                            i++
                            continue@loop
                        }
                        if (letter == null) {
                            break@loop
                        }
                        // the separator moves the rest of the letters to the second row
                        i = childCount / 2
                        continue@loop
                    }
                    val animator = ValueAnimator.ofFloat(1.0F, 0.0F)
                    animator.startDelay = i * animDuration / 5
                    if (letter != null && letter != '\u001f') {
                        if (!child.text.isNullOrEmpty()) {
                            animator.repeatMode = ValueAnimator.REVERSE
                            animator.repeatCount = 1
                            animator.doOnRepeat {
                                child.setLetter(letter)
                                child.layoutParams.width = letterWidth
                            }
                            animator.doOnEnd { child.scaleX = 1.0F }
                            animator.addUpdateListener { child.scaleX = it.animatedValue as Float }
                        } else {
                            // Growing cells wait one extra animator duration on top of their
                            // stagger.
                            animator.startDelay = animator.startDelay + animator.duration
                            animator.addUpdateListener {
                                child.layoutParams.width = ceil(letterWidth * it.animatedFraction).toInt()
                                child.requestLayout()
                            }
                            animator.doOnStart { child.setLetter(letter) }
                            animator.doOnEnd { child.requestLayout() }
                        }
                    } else {
                        val startWidth = child.width
                        animator.addUpdateListener {
                            child.layoutParams.width = floor(startWidth * (it.animatedValue as Float)).toInt()
                            child.requestLayout()
                        }
                        animator.doOnEnd { child.setLetter(letter) }
                    }
                    animators.add(animator)
                    i++
                }
                // The row-count animation is added only when progress sits at the opposite end.
                if (twoRows && progress < 0.001F) {
                    animators.add(rowAnim(0.0F, 1.0F))
                } else if (!twoRows && progress > 0.999F) {
                    animators.add(rowAnim(1.0F, 0.0F))
                }
                playAll(set, *animators.toTypedArray())
                // The list is cleared after its animators are handed to the set, so the next call
                // starts empty.
                animators.clear()
                return set
            }

            /**
             * Each row sums cell widths plus two gaps per cell in order to centre itself. Both
             * passes stop at the first zero-width cell. The second row starts below the first,
             * using child 0's height, whenever progress is above zero.
             */
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                val half = childCount / 2
                val rowCount = if (progress > 0.0F) 2 else 1
                var top = 0
                for (row in 0 until rowCount) {
                    val y = top + gap
                    val start = row * half
                    val end = half * (row + 1)
                    var total = 0
                    for (i in start until end) {
                        val child = getChildAt(i)
                        if (child.measuredWidth == 0) {
                            break
                        }
                        total += child.measuredWidth + gap * 2
                    }
                    // Example: width 1000 with three 70-wide cells and gap 10 gives total 270 and
                    // x 365, so the first cell starts at 375.
                    var x = (r - l - total) / 2
                    for (i in start until end) {
                        val child = getChildAt(i)
                        if (child.measuredWidth == 0) {
                            break
                        }
                        child.layout(gap + x, y, gap + x + child.measuredWidth, child.measuredHeight + y)
                        x += child.measuredWidth + gap * 2
                    }
                    top = y + (getChildAt(0).measuredHeight + gap)
                }
            }

            /**
             * Empty cells measure 0 by 0. The others take the smaller of their animated layout
             * width and letterWidth, at buttonSize high. Height grows with progress: buttonSize
             * 100 and gap 10 give 120 at progress 0 and 240 at progress 1.
             */
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val size = MeasureSpec.getSize(widthMeasureSpec)
                updateLetterWidth(size)
                for (view in children) {
                    val textView = view as TextView
                    if (isEmpty(textView)) {
                        view.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
                        )
                        continue
                    }
                    view.measure(
                        MeasureSpec.makeMeasureSpec(min(textView.layoutParams.width, letterWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY)
                    )
                }
                setMeasuredDimension(size, ((1 + progress) * (buttonSize + gap * 2)).toInt())
            }

            abstract fun TextView.setLetter(letter: Char?)
        }
    }

    /**
     * Multiple choice with mode buttons. resetButtons picks the painter plus decoys from nearby
     * indexes in the same range and places the right one, then showAnswers flips the texts in. A
     * press marks a button (pressState 1) and a release chooses it (2). finishChoice then colours
     * the right button, and the chosen one when it differs.
     */
    inner class OptionScroll : ChoiceScrollBase() {
        private val buttons = Array(mode) {
            OptionButton()
        }
        private var correctIndex = -1
        var chosenIndex = -1
        /**
         * False from finishChoice until the next resetButtons.
         */
        private var active = true

        init {
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            this@QuizView.gravity = Gravity.TOP
            id = ViewCompat.generateViewId()
            val group = ColumnLayout(context)
            for (button in buttons) {
                group.addView(button)
            }
            addView(group)
        }

        override fun getButtons(): Array<OptionButton> = buttons

        /**
         * arr[i] is the answer index shown on button i. The right button of a double answer shows
         * both names joined by the and format. When every flip ends, state 0 begins and the timer
         * starts.
         */
        private fun showAnswers(arr: Array<Int>) {
            val set = AnimatorSet()
            val animators = buttons.mapIndexed { i, button ->
                var text = decryptAt(answerSets, arr[i], 168)?.drop(2)
                if (painting.doubleAnswer && i == correctIndex) {
                    text = andText.format(text, decryptAt(answerSets, painting.painter + 1, 168)?.drop(2))
                }
                button.flipText(text) { view, value -> (view as OptionButton).setText(value) }.apply {
                    startDelay = i * animDuration / 5
                }
            }
            set.playTogether(*animators.toTypedArray())
            set.doOnEnd {
                setState(0)
                timerView?.startTimer()
            }
            set.start()
        }

        /**
         * Pressed marks are cleared before active becomes false, because the pressState setter
         * ignores changes afterwards.
         */
        override fun finishChoice(): Boolean {
            for (button in buttons) {
                button.pressState = 0
            }
            active = false
            buttons[correctIndex].markCorrect(true)
            val correct = chosenIndex == correctIndex
            val sound = if (correct) {
                2
            } else {
                if (chosenIndex != -1) {
                    buttons[chosenIndex].markCorrect(false)
                }
                3
            }
            playSound(sound)
            livesView.addResult(correct, buttons[correctIndex].text)
            super.finishChoice()
            return correct
        }

        /**
         * The options are the painter plus random indexes from a pool of up to 11 neighbours in
         * the same range, never including the range's last index. The LinkedHashSet drops
         * duplicates and keeps the right answer first. Example: range 100..150 and painter 103
         * give target 98 and start 100, so the pool is 100..110. The loop only ends once mode
         * distinct values exist.
         */
        override fun resetButtons() {
            chosenIndex = -1
            var target = painting.painter
            val options = LinkedHashSet<Int>()
            options.add(target)
            // The answer index must lie in one of ranges, or first() throws
            // NoSuchElementException.
            val range = ranges.first { target in it }
            target -= 5
            val start = max(min(target, range.last - 11), range.first)
            val pool = IntRange(start, min(start + 10, range.last - 1))
            while (options.size < mode) {
                options.add(pool.random(Random.Default))
            }
            val arr = options.toTypedArray()
            active = true
            val correct: Int
            // When mode leaves the last row short, the longest answer moves to the last button. If
            // the longest is the right answer, the right answer goes last. Otherwise the right
            // answer takes a random slot among the rest. Example: 5 buttons in 2 columns leave
            // remainder 1.
            if (mode % columns() > 0) {
                // the longest answer goes to the last, wider cell
                val longest = arr.maxByOrNull { decryptAt(answerSets, it, 168)?.length ?: 0 }
                val idx = arr.indexOf(longest)
                if (idx == 0) {
                    correct = mode - 1
                } else {
                    swap(arr, idx, mode - 1)
                    correct = Random.Default.nextInt(mode - 1)
                }
            } else {
                correct = Random.Default.nextInt(mode)
            }
            correctIndex = correct
            // The right answer sits at index 0 until now, so this swap moves it to its chosen
            // slot.
            swap(arr, correct, 0)
            post { showAnswers(arr) }
        }

        fun columns(): Int {
            // Reads the ColumnLayout that init adds as the only child.
            return (getChildAt(0) as ColumnLayout).columns
        }

        fun <T> swap(items: Array<T>, i: Int, j: Int) {
            val item = items[i]
            items[i] = items[j]
            items[j] = item
        }

        /**
         * Radio-style row with a check icon switcher and fitted text, clipped to rounded corners.
         * markCorrect grows a coloured circle from the icon across the button.
         */
        inner class OptionButton : LinearLayout(context) {
            var text: String? = null
            /**
             * 0 clear, 1 pressed, 2 chosen. A press clears the other buttons and the previous
             * choice. A choice records chosenIndex, moves to state 1 through focusNext and fires a
             * click. Nothing happens once active is false or the value repeats.
             */
            var pressState = 0
                set(value) {
                    if (active && value != field) {
                        field = value
                        if (value == 1) {
                            playSound(0)
                            chosenIndex = -1
                            for (button in buttons) {
                                if (button != this) {
                                    button.pressState = 0
                                }
                            }
                            switcher.setImageDrawable(ThemeUtils.getTintedDrawable(context, R.drawable.check1))
                        } else if (value == 2) {
                            playSound(1)
                            switcher.setImageDrawable(ThemeUtils.getTintedDrawable(context, R.drawable.check2))
                            chosenIndex = buttons.indexOf(this)
                            focusNext()
                            performClick()
                        } else {
                            switcher.setImageDrawable(null)
                        }
                    }
                }
            private var radius = 0F

            val switcher = ImageSwitcher(context).apply {
                inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
                outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
                for (idx in 0..1) {
                    addView(ImageView(context).apply {
                        adjustViewBounds = true
                    })
                }
            }

            val fitting = FittingTextView(context).apply {
                align = Paint.Align.LEFT
                maxTextSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX, fittedTextSize,
                    res.displayMetrics)
            }

            private val path = Path()
            private var paint = Paint()
            /**
             * Drives radius from 0 to the button width as its fraction runs.
             */
            private val animator: ValueAnimator = createUnitAnimator()

            init {
                animator.addUpdateListener {
                    radius = it.animatedFraction * width
                    invalidate()
                }
                requestDisallowInterceptTouchEvent(false)
                isFocusable = true
                isSoundEffectsEnabled = false
                setPadding(twentiethSize, twentiethSize, twentiethSize, twentiethSize)
                addView(switcher, LayoutParams(buttonSize, buttonSize))
                addView(fitting, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F))
            }

            /**
             * The gradient runs from the top to half the height and then mirrors. On the dark
             * theme it goes from black to the colour, otherwise from the colour to white.
             */
            fun markCorrect(correct: Boolean) {
                paint.color = ContextCompat.getColor(context, if (correct) R.color.zel else R.color.red)
                paint.shader = LinearGradient(
                    0.0F, 0.0F, 0.0F, height / 2.0F,
                    if (darkTheme) ContextCompat.getColor(context, android.R.color.black) else paint.color,
                    if (darkTheme) paint.color else ContextCompat.getColor(context, android.R.color.white),
                    Shader.TileMode.MIRROR
                )
                animator.start()
                if (correct) {
                    fitting.setTypeface(1)
                }
            }

            /**
             * Resets the button for a new question: clears the press mark and the circle, and
             * re-enables and refocuses it after finishChoice turned those off. active is already
             * true by then, so clearing pressState takes effect.
             */
            internal fun setText(value: String?) {
                text = value
                pressState = 0
                radius = 0.0F
                fitting.setText(text ?: "")
                isEnabled = true
                isFocusable = true
            }

            /**
             * Clipped to the rounded path built in onSizeChanged, so the growing circle keeps
             * inside the corners.
             */
            override fun dispatchDraw(canvas: Canvas) {
                canvas.clipPath(path)
                if (radius > 0.0F) {
                    canvas.drawCircle(
                        switcher.x + switcher.width / 2,
                        switcher.y + switcher.height / 2, radius, paint
                    )
                }
                super.dispatchDraw(canvas)
            }

            /**
             * Reported to accessibility services as a radio button.
             */
            override fun getAccessibilityClassName(): CharSequence {
                return RadioButton::class.java.name
            }

            override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
                super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
                setFrameBackground(gainFocus)
            }

            /**
             * Confirm keys mirror touch: key down marks the button and key up chooses it.
             */
            override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode in confirmKeys) {
                    pressState = 1
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode in confirmKeys) {
                    pressState = 2
                    return true
                }
                return super.onKeyUp(keyCode, event)
            }

            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
                super.onSizeChanged(w, h, oldw, oldh)
                path.reset()
                path.addRoundRect(RectF(0.0F, 0.0F, w.toFloat(), h.toFloat()), radii, Path.Direction.CW)
            }

            /**
             * Ignored while the result is shown or after this button was chosen. Down marks, up
             * chooses and clicks, and cancel clears the mark and gives up the gesture. A null
             * event counts as down, and other actions get the default handling.
             */
            override fun onTouchEvent(event: MotionEvent?): Boolean {
                if (this@QuizView.state == 2 || pressState == 2) {
                    return false
                }
                when (event?.actionMasked ?: MotionEvent.ACTION_DOWN) {
                    MotionEvent.ACTION_DOWN -> pressState = 1
                    MotionEvent.ACTION_UP -> {
                        pressState = 2
                        performClick()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        pressState = 0
                        return false
                    }
                    else -> return super.onTouchEvent(event)
                }
                return true
            }
        }
    }

    /**
     * A frame whose collapsed height is its padding. It attaches at paddingTop high and toggles
     * between that and its content's height plus padding.
     */
    abstract inner class CollapsibleFrame : FrameLayout(context) {
        init {
            val rounded = ceilInt(createOutlinePaint().strokeWidth)
            setPadding(0, rounded, 0, rounded)
        }

        /**
         * When it ends above the padding, the height returns to WRAP_CONTENT so later content
         * changes resize the frame. A cancel pins the target height, and because cancel also fires
         * the end listener, the end rule still applies afterwards.
         */
        fun animateHeight(target: Int): ValueAnimator {
            val animator = ValueAnimator.ofInt(height, target)
            animator.duration = animDuration
            animator.addUpdateListener { anim ->
                layoutParams.height = anim.animatedValue as Int
                requestLayout()
            }
            animator.doOnEnd {
                if (target > paddingTop) {
                    layoutParams.height = LayoutParams.WRAP_CONTENT
                    requestLayout()
                }
            }
            animator.doOnCancel {
                layoutParams.height = target
                requestLayout()
            }
            return animator
        }

        /**
         * Measures this frame at its current inner width with unbounded height. Returns the given
         * child's height, or the top padding when there is no child.
         */
        fun measureHeight(view: View?): Int {
            measure(
                MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            return view?.measuredHeight ?: paddingTop
        }

        /**
         * Expanded means taller than the top padding. Returns true after starting an animation, or
         * null when already in the requested state, which lets trySwipe fall through to the next
         * view.
         */
        fun toggleCollapse(expand: Boolean): Boolean? {
            val expanded = height > paddingTop
            return if (expand xor expanded) {
                animateHeight(
                    if (expanded) paddingTop else measureHeight(getChildAt(0)) + paddingTop + paddingBottom
                ).start()
                true
            } else {
                null
            }
        }

        /**
         * Starts collapsed on attach: full width, and as high as its top padding.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, paddingTop)
        }
    }

    inner class HintView(val expandable: Boolean) : CollapsibleFrame() {
        init {
            addView(newText())
        }

        fun newText(): TextView {
            val view = TextView(context)
            // An expandable hint anchors its text at the top; otherwise the text sits at the
            // bottom.
            view.gravity = (if (expandable) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER
            view.maxLines = 3
            return view
        }

        /**
         * Before the frame has a height, the text is set directly. Otherwise a new text view fades
         * in over the old one while the height changes by their difference, and the old view is
         * removed at the end.
         */
        fun showHint(txt: String): Any {
            return if (height == 0) {
                (getChildAt(0) as TextView).text = txt
            } else {
                post {
                    val old = getChildAt(0)
                    val view = newText()
                    view.alpha = 0.0F
                    view.text = txt
                    addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                    val set = AnimatorSet()
                    set.playTogether(
                        animateHeight(height + measureHeight(view) - old.height),
                        fadeTo(old, 0.0F),
                        fadeTo(view, 1.0F)
                    )
                    set.duration = animDuration
                    set.doOnEnd { removeView(old) }
                    set.start()
                }
            }
        }
    }

    /**
     * Shows the date, the decrypted info text and an icon, and draws accent lines along its top
     * and bottom edges. The switchers exist only with hints.
     */
    inner class InfoRow : CollapsibleFrame() {
        private val paint = createOutlinePaint().apply {
            color = ThemeUtils.getAccentColor()
        }

        val dateSwitcher = if (showHints) TextSwitcher(context).apply {
            setBackgroundColor(ThemeUtils.getGradientSteps(context)[2])
            inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
            for (idx in 0..1) {
                addView(TextView(context))
            }
        } else null

        val infoSwitcher = if (showHints) TextSwitcher(context).apply {
            this@QuizView.gravity = Gravity.CENTER_VERTICAL
            inAnimation = createSlideAnimation(0.0F, 0.0F, -1.0F, 0.0F)
            outAnimation = createSlideAnimation(0.0F, 0.0F, 0.0F, 1.0F)
            for (idx in 0..1) {
                addView(TextView(context).apply {
                    includeFontPadding = false
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setTypeface(null, Typeface.ITALIC)
                })
            }
        } else null

        val imageSwitcher = if (showHints) ImageSwitcher(context).apply {
            inAnimation = createSlideAnimation(-1.0F, 0.0F, 0.0F, 0.0F)
            outAnimation = createSlideAnimation(0.0F, -1.0F, 0.0F, 0.0F)
            for (idx in 0..1) {
                addView(ImageView(context).apply {
                    setColorFilter(ThemeUtils.getBaseColor(context))
                })
            }
        } else null

        init {
            if (showHints) {
                val layout = LinearLayout(context)
                layout.gravity = Gravity.CENTER_VERTICAL
                layout.addView(imageSwitcher, buttonSize, buttonSize)
                val params = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5.0F)
                params.setMargins(tenthSize, 0, tenthSize, 0)
                layout.addView(infoSwitcher, params)
                layout.addView(dateSwitcher, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2.0F))
                addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }

        /**
         * index selects both the info text and icon iconsSmall[index * index + 17]. Example: index
         * 2 uses icon 21.
         */
        fun updateInfo(index: Int) {
            if (showHints) {
                dateSwitcher?.setText(getDateText())
                infoSwitcher?.setText(decryptAt(infoSets, index, 71))
                imageSwitcher?.setImageDrawable(VectorPathDrawable(iconsSmall[index * index + 17]))
            }
        }

        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawLine(0.0F, 0.0F, width.toFloat(), 0.0F, paint)
            canvas.drawLine(0.0F, height.toFloat(), width.toFloat(), height.toFloat(), paint)
            super.dispatchDraw(canvas)
        }
    }

    /**
     * Two image views cross-fade on each new picture, and flipped says which one is showing. A tap
     * opens zoom, and a mostly vertical fling toggles the info and hint rows. Overlays are the
     * spinner, an optional wiki bar at the bottom and the note bar at the top.
     */
    inner class PictureView : FrameLayout(context) {
        private var flipped = false

        private val gesture = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Each touch starts the spinner's short one-shot fade.
                spinner.spinState = 0
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                spinner.spinState = -1
                // Counts as vertical only when the vertical speed is more than three times the
                // horizontal.
                if (3 * abs(velocityX) < abs(velocityY)) {
                    trySwipe(velocityY < 0.0F)
                }
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                performClick()
                spinner.spinState = -1
                return true
            }
        })

        val spinner = SpinnerOverlay()

        /**
         * Only with hints and outside bonus mode. Its button opens the article found by the
         * lookup.
         */
        val wikiBar = if (showHints && !bonusMode) {
            HintButtonBar(R.string.wipa, PainterButton(context, "wik") {
                wikiItem?.let { activity.openWikipedia(it.first, it.second) }
            })
        } else {
            null
        }

        val noteBar = HintButtonBar(R.string.hren, ImageView(context).apply {
            adjustViewBounds = true
            setImageDrawable(ThemeUtils.applyTint(context, VectorPathDrawable(11)))
        })

        init {
            id = ViewCompat.generateViewId()
            isFocusable = true
            isClickable = true
            for (idx in 0..1) {
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(twentiethSize, twentiethSize, twentiethSize, twentiethSize)
                    layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                    adjustViewBounds = true
                    contentDescription = resources.getString(R.string.kartina)
                    alpha = 0.0F
                })
            }
            addView(spinner, LayoutParams(PainterButton.largeSize, PainterButton.largeSize, Gravity.CENTER))
            wikiBar?.let {
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
            addView(noteBar, LayoutParams(LayoutParams.MATCH_PARENT, buttonSize, Gravity.TOP))
        }

        fun findPictureImage(): ImageView {
            return getChildAt(if (flipped) 1 else 0) as ImageView
        }

        /**
         * Loads the drawable into the hidden image view and fades it in while the shown one fades
         * out and both bars slide away. flipped and zoomView point at the new image at once,
         * before the animation ends.
         */
        fun flipPicture(drawable: Drawable) {
            val set = AnimatorSet()
            set.duration = animDuration
            val wikiHide = wikiBar?.slideIn()
            val noteHide = noteBar.slideIn()
            val next = getChildAt(if (!flipped) 1 else 0) as ImageView
            next.setImageDrawable(drawable)
            playAll(set, wikiHide, noteHide, fadeTo(next, 1.0F), fadeTo(findPictureImage(), 0.0F))
            set.interpolator = DecelerateInterpolator()
            set.start()
            flipped = !flipped
            zoomView.image = findPictureImage()
        }

        override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            findPictureImage().setFrameBackground(gainFocus)
        }

        /**
         * Up first tries to expand the info row, else focuses the skip button. Down collapses or
         * moves to the first enabled choice. Right goes to the choices, and left focuses the skip
         * button. Confirm keys open zoom.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (trySwipe(true)) {
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!trySwipe(false)) {
                        choiceScroll.focusFirstEnabled()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> return choiceScroll.focusFirstEnabled()
                KeyEvent.KEYCODE_DPAD_LEFT -> {}
                else -> return if (keyCode in confirmKeys) performClick() else super.onKeyUp(keyCode, event)
            }
            skipButton.requestFocus()
            return true
        }

        /**
         * The current image is first fitted to the full width with free height, and remeasured to
         * the exact height if that is too tall. Children from index 2 on, the spinner and bars,
         * are measured normally, and the hidden image view is not measured.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width: Int = MeasureSpec.getSize(widthMeasureSpec)
            val height: Int = MeasureSpec.getSize(heightMeasureSpec)
            val imageView: ImageView = findPictureImage()
            imageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            if (imageView.measuredHeight > height) {
                imageView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                )
            }
            for (i in 2 until childCount) {
                measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
            }
            setMeasuredDimension(width, height)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            return gesture.onTouchEvent(event) || super.onTouchEvent(event)
        }

        override fun performClick(): Boolean {
            zoomView.enterZoom()
            return super.performClick()
        }

        /**
         * spinState -1 hides the overlay, 0 fades drawable 0 out once, and 1 loops a pie-shaped
         * reveal of drawable 1 while a picture loads.
         */
        inner class SpinnerOverlay : AppCompatImageView(context) {
            private var progress = 0F
            var drawables = intArrayOf(51, 9).map { id ->
                ThemeUtils.applyTint(context, VectorPathDrawable(id))
            }.toTypedArray()
            private val spin = ValueAnimator.ofFloat(1.0F).apply {
                addUpdateListener {
                    progress = it.animatedFraction
                    invalidate()
                }
            }
            var spinState = -1
                set(value) {
                    if (value > -1) {
                        if (value == 1) {
                            spin.duration = 4 * animDuration
                            spin.repeatCount = ValueAnimator.INFINITE
                        } else {
                            spin.duration = 2 * animDuration
                            spin.repeatCount = 0
                        }
                        spin.start()
                    } else {
                        spin.cancel()
                        invalidate()
                    }
                    field = value
                }
            private val clipRect = Rect()
            private val clipPath = Path()

            override fun onDraw(canvas: Canvas) {
                if (spinState < 0) {
                    return
                }
                canvas.getClipBounds(clipRect)
                // The pie is an arc on an oval twice the view's size around its centre. In the
                // first half of each cycle it opens from the top (270 degrees) towards a full
                // circle.
                if (spinState == 1) {
                    clipPath.reset()
                    val rect = Rect(clipRect)
                    rect.top *= 2
                    rect.left *= 2
                    rect.right *= 2
                    rect.bottom *= 2
                    val oval = RectF(rect)
                    oval.offset(-clipRect.exactCenterX(), -clipRect.exactCenterY())
                    clipPath.addArc(
                        oval,
                        if (progress <= 0.5F) 270.0F else 720 * progress - 90,
                        720 * (if (progress > 0.5F) 2 - progress else progress)
                    )
                    clipPath.lineTo(clipRect.exactCenterX(), clipRect.exactCenterY())
                    clipPath.close()
                    canvas.clipPath(clipPath)
                } else {
                    // In state 0, drawable 0 fades from opaque to clear over the animation.
                    drawables[0]?.alpha = (255 * (1 - progress)).toInt()
                }
                drawables[spinState]?.let {
                    it.bounds = clipRect
                    it.draw(canvas)
                }
            }
        }

        /**
         * A button and an arrow label, both invisible at first. show slides them in and hides the
         * label after three seconds. slideIn moves both off their edges and makes them invisible
         * at the end.
         */
        inner class HintButtonBar(textId: Int, button: View) : LinearLayout(context) {
            private var pendingHide: ObjectAnimator? = null
            val knob = button
            private val label = ArrowLabel().apply {
                setText(textId)
            }

            init {
                gravity = Gravity.CENTER_VERTICAL
                addView(button)
                addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F))
                for (idx in 0 until childCount) {
                    getChildAt(idx).visibility = INVISIBLE
                }
            }

            fun slideIn(): AnimatorSet {
                val set = AnimatorSet()
                // Ending any pending label hide applies its final offset before the new slide
                // begins.
                pendingHide?.end()
                set.playTogether(translateAnimator(knob, 0, -knob.width), translateAnimator(label, 0, label.width))
                set.doOnEnd {
                    for (idx in 0 until childCount) {
                        getChildAt(idx).visibility = INVISIBLE
                    }
                }
                return set
            }

            /**
             * Mirrors the bar for the current side and rebuilds the arrow with the new padding.
             */
            fun updateSide() {
                ViewCompat.setLayoutDirection(this, if (!side) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR)
                label.layoutBar(label.width.toFloat(), label.height.toFloat())
            }

            fun show() {
                val set = AnimatorSet()
                set.duration = animDuration
                set.doOnStart {
                    for (idx in 0 until childCount) {
                        getChildAt(idx).visibility = VISIBLE
                    }
                }
                // Only the label is hidden at the end, so the knob stays visible.
                set.doOnEnd {
                    label.visibility = INVISIBLE
                }
                val hide = translateAnimator(label, 0, label.width)
                hide.startDelay = 3000L
                pendingHide = hide
                val slide = AnimatorSet()
                slide.playTogether(translateAnimator(knob, -knob.width, 0), translateAnimator(label, label.width, 0))
                set.playSequentially(slide, pendingHide)
                set.start()
            }

            /**
             * Draws a translucent, outlined arrow shape behind its text, with padding of a
             * twentieth of the width on the side that side selects.
             */
            inner class ArrowLabel : AppCompatTextView(context) {
                private val arrow = Path()
                private val fill = Paint().apply {
                    color = ContextCompat.getColor(
                        context,
                        if (darkTheme) android.R.color.black else android.R.color.white
                    )
                    alpha = 100
                }

                /**
                 * Example: w 200, h 40 with side true gives pad 10. The points are (0,20), (10,0),
                 * (200,0), (200,20), (200,40) and (10,40), so only the left end comes to a point.
                 */
                fun layoutBar(w: Float, h: Float) {
                    val pad = (w / 20).roundToInt()
                    if (side) {
                        setPadding(pad, 0, 0, 0)
                    } else {
                        setPadding(0, 0, pad, 0)
                    }
                    arrow.reset()
                    val left = paddingLeft.toFloat()
                    val right = w - paddingRight
                    val middle = h / 2.0F
                    arrow.moveTo(0.0F, middle)
                    arrow.lineTo(left, 0.0F)
                    arrow.lineTo(right, 0.0F)
                    arrow.lineTo(w, middle)
                    arrow.lineTo(right, h)
                    arrow.lineTo(left, h)
                    arrow.close()
                }

                override fun onDraw(canvas: Canvas) {
                    canvas.drawPath(arrow, fill)
                    canvas.drawPath(arrow, createOutlinePaint())
                    super.onDraw(canvas)
                }

                override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
                    super.onSizeChanged(w, h, oldw, oldh)
                    layoutBar(w.toFloat(), h.toFloat())
                }
            }
        }
    }

    /**
     * One cell per question. A right answer's bar grows up from the bottom and a wrong one's grows
     * down from the top, and the newest bar animates through fillAnim. When that ends, state
     * becomes 2, or 4 after the last question.
     */
    inner class LivesView : AppCompatImageView(this@QuizView.context) {
        private var progress = 0F
        var filled = 0
            private set
        /**
         * Answered flag and title per question, and filled counts how many are recorded.
         */
        val results = Array<Pair<Boolean, String?>>(questionCount) { false to null }
        private val framePaint = createOutlinePaint().apply {
            color = ThemeUtils.getBaseColor(context)
        }
        private val bar = RectF(0.0F, 0.0F, 0.0F, 0.0F)
        private val fillAnim: ValueAnimator = createUnitAnimator().apply {
            addUpdateListener {
                progress = it.animatedFraction
                invalidate()
            }
            doOnEnd {
                setState(if (filled < results.size) 2 else 4)
            }
        }
        private val paints = Array(2) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                isDither = true
            }
        }
        private val cell = RectF(0.0F, 0.0F, 0.0F, 0.0F)

        /**
         * Records the next result, stops the timer (a right answer banks its bonus) and animates
         * the new bar. Without hints a result dialog follows, with a Wikipedia button only if the
         * lookup already found an article. results holds exactly questionCount entries, one call
         * per question.
         */
        fun addResult(correct: Boolean, title: String?) {
            results[filled] = correct to title
            timerView?.finishTimer(!correct)
            filled++
            fillAnim.start()
            if (!showHints) {
                val buttons = if (wikiItem == null) arrayOf("ok") else arrayOf("ok", "wika")
                activity.showChoiceDialog(buttons, ResultTextBuilderFunction(correct, this, title.orEmpty(), this@QuizView))
            }
        }

        override fun onDraw(canvas: Canvas) {
            for (idx in 0 until filled) {
                val level = (if (idx == filled - 1) progress else 1.0F) * boolToSign(results[idx].first)
                bar.set(
                    cell.left,
                    if (level > 0.0F) cell.bottom - cell.height() * level else cell.top,
                    cell.right,
                    if (level > 0.0F) cell.bottom else cell.top - cell.height() * level
                )
                canvas.drawRoundRect(bar, cornerRadius, cornerRadius, paints[if (level > 0.0F) 0 else 1])
                canvas.drawRoundRect(cell, cornerRadius, cornerRadius, framePaint)
                canvas.translate(cell.width() * 1.2F, 0.0F)
            }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), buttonSize)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Cells are spaced 1.2 cell widths apart, so n cells fill the width as w / (1.2n -
            // 0.2). Example: width 580 with 5 questions gives cells 100 wide, spaced 120 apart.
            cell.set(0.0F, 0.0F, w / (results.size * 1.2F - 1.2F + 1.0F), h.toFloat())
            for ((paint, color) in paints.zip(resultColors)) {
                // The gradient is the colour at the edges and white in the middle, and it repeats
                // per cell because onDraw translates the canvas.
                paint.shader = LinearGradient(
                    0.0F, cell.centerY(), cell.centerX(), cell.centerY(),
                    ContextCompat.getColor(context, color),
                    ContextCompat.getColor(context, android.R.color.white),
                    Shader.TileMode.MIRROR
                )
            }
        }
    }

    /**
     * Stacks choiceScroll, buttonGroup and the status bar from createAdHelper. In landscape,
     * livesView is inserted at index 0.
     */
    inner class BottomPanel : LinearLayout(context) {
        private val measureOrder = intArrayOf(1, 0, 2)
        private val measureOrderWithLives = intArrayOf(0, 2, 1, 3)
        val statusBar = activity.createAdHelper()

        init {
            orientation = VERTICAL
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            addView(choiceScroll)
            val group = buttonGroup
            if (!bonusMode) {
                group.addView(sideButton, 0)
                group.addView(skipButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5F).applyUniformMargins())
            }
            timerView?.let {
                group.addView(it)
            }
            addView(group)
            addView(statusBar)
        }

        /**
         * Children take AT_MOST the remaining height in a set order: buttons (and lives) first,
         * then the choices, then the status bar. With an exact height and space left over, the
         * choices are remeasured exactly to take it. Otherwise the panel reports only what it
         * used. Example: 800 high with lives 100, buttons 150, choices 400 and status 50
         * remeasures the choices at 500.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val order = if (childCount == 4) measureOrderWithLives else measureOrder
            var available = height
            for (index in order) {
                val child = getChildAt(index)
                child.measure(widthSpec, MeasureSpec.makeMeasureSpec(max(available, 0), MeasureSpec.AT_MOST))
                available -= child.measuredHeight
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && available > 0) {
                val view: View = choiceScroll
                available += view.measuredHeight
                view.measure(widthSpec, MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY))
                available -= view.measuredHeight
            }
            setMeasuredDimension(width, height - available)
        }
    }
}
