/*
 * Draws a short label as wrapped lines at the largest text size that fits the view. setText splits
 * the string into words, turning text after a slash into a parenthesized word and noting colons.
 * fitTextSize then tries sizes from maxTextSize down, wrapping with wrapLines, until both the line
 * count and the total height fit. onDraw centres the stored lines vertically, and size changes
 * rerun the fitting.
 */
package quiz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import kotlin.math.ceil

class FittingTextView(
    context: Context,
) : View(context) {
    var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeUtils.getBaseColor(context)
    }
    internal var maxTextSize: Float = defaultTextSize
    private val minTextSize = 1
    private val words = ArrayList<String>(1)
    private var lineSpacing: Float = 0f
    private var lines: Array<String> = arrayOf()
    private val bounds = Rect()
    internal var align: Align = Align.CENTER
    /**
     * Counts every character of the last setText, spaces included, and bounds how many lines
     * fitTextSize accepts.
     */
    private var charCount = 0
    /**
     * Holds 0 with no marker, 1 after a colon and 2 after a slash, whichever came last. A value of
     * 2 closes the final word with ')', and either nonzero value allows one extra line.
     */
    private var bracketState = 0

    fun setText(str: String) {
        charCount = 0
        bracketState = 0
        textPaint.typeface = Typeface.DEFAULT
        words?.let { words ->
            words.clear()
            val sb = StringBuilder()
            val iterator = str.iterator()
            while (iterator.hasNext()) {
                val ch = iterator.nextChar()
                charCount += 1
                // Whitespace characters fall through to flushWord, so each one ends a word and a
                // run of them adds empty words. A hyphen stays on its word and ends it.
                when (ch) {
                    '\t', '\n', '\r', ' ', '\u00a0', '\u200b', '\u30fb' -> {}
                    '-' -> sb.append(ch)

                    '/' -> {
                        // text after a slash is shown as a parenthesized line
                        flushWord(words, sb)
                        sb.append('(')
                        bracketState = 2
                        continue
                    }

                    ':' -> {
                        sb.append(ch)
                        bracketState = 1
                        // A colon at the end is flushed with its word below.
                        if (iterator.hasNext()) continue
                    }

                    else -> {
                        // Ordinary characters keep building the word, and the last one flushes it,
                        // adding ')' when a slash opened a bracket. For example, "Oil/canvas"
                        // gives the words "Oil" and "(canvas)".
                        sb.append(ch)
                        if (!iterator.hasNext()) {
                            if (bracketState == 2) {
                                sb.append(')')
                            }
                            words.add(sb.toString())
                            break
                        }
                        continue
                    }
                }
                flushWord(words, sb)
            }
        }
        fitTextSize(width, height)
        invalidate()
    }

    private fun flushWord(words: ArrayList<String>, sb: StringBuilder) {
        words.add(sb.toString())
        sb.clear()
    }

    // Shrinks the text size until the wrapped lines fit into the view
    private fun fitTextSize(w: Int, h: Int) {
        // The limit is exclusive: 25 characters with no marker give 1 + 0 + 3 = 4, so 1 to 3 lines
        // are accepted.
        val maxLines = 1 + (if (bracketState > 0) 1 else 0) +
                ceil((charCount.toFloat() / 10)).toInt()
        var size = ceil(maxTextSize).toInt()
        // If no size fits, the loop ends after trying 1, and lines keep that last attempt, which
        // may be empty.
        while (size >= minTextSize) {
            val maxWidth = w - paddingLeft - paddingRight
            textPaint.textSize = size.toFloat()
            lines = wrapLines(maxWidth, textPaint)
            if (1 <= lines.size && lines.size < maxLines) {
                lineSpacing = textPaint.fontSpacing
                if (lines.size * lineSpacing <= h - paddingBottom - paddingTop) {
                    break
                }
            }
            --size
        }
    }

    /**
     * Greedily joins words into lines. An empty result, returned when a word alone overflows,
     * tells fitTextSize that this size fails.
     */
    private fun wrapLines(maxWidth: Int, textPaint: TextPaint): Array<String> {
        val lines = ArrayList<String>(1)
        var line = ""
        for (word in words) {
            // A parenthesized word, or any word after a line that holds a colon, always starts a
            // new line.
            if (!word.startsWith("(")) {
                // No space is added after a hyphen, so the hyphenated parts rejoin as written.
                val space = if (line.isEmpty() || '-' in line) "" else " "
                val lineWithWord = line + space + word
                if (':' !in line) {
                    if (textPaint.measureText(lineWithWord) > maxWidth) {
                        if (line.isEmpty() || textPaint.measureText(line) > maxWidth) {
                            return arrayOf()
                        }
                    } else {
                        line = lineWithWord
                        continue
                    }
                }
            }
            lines += line
            line = word
        }
        if (line.isEmpty() || textPaint.measureText(line) > maxWidth) {
            return arrayOf()
        } else {
            lines += line
        }
        return lines.toTypedArray()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        bounds.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        // This is the offset from a line's top to its baseline, and each line's top sits at
        // centreY + lineSpacing * (idx - n/2). For 2 lines with spacing 20 and a centre of 50, the
        // tops are at 30 and 50.
        val y: Float = -textPaint.ascent()
        // The size and typeface that this draw changes are restored at its end.
        val size = textPaint.textSize
        val typeface = textPaint.typeface
        for (idx in lines.indices) {
            val line = lines[idx]
            // The paint keeps this change, so this line and every line after it in this draw are
            // at 80% size in serif italic.
            if (line.startsWith("(")) {
                textPaint.textSize = textPaint.textSize * 0.8f
                textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
            }
            c.drawText(
                line,
                when (align) {
                    Align.LEFT -> bounds.left.toFloat()
                    Align.CENTER -> bounds.exactCenterX() - (textPaint.measureText(line)) / 2
                    Align.RIGHT -> bounds.right.toFloat() - textPaint.measureText(line)
                },
                bounds.exactCenterY() + lineSpacing * (idx - lines.size / 2f) + y,
                textPaint
            )
            // The paint keeps this shrink, so every following line of this draw is at 80% of the
            // current size.
            if (':' in line) {
                textPaint.textSize = textPaint.textSize * 0.8f
            }
        }
        textPaint.textSize = size
        textPaint.typeface = typeface
    }

    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        // Refits with the new width and height before the base class handles the change.
        fitTextSize(width, height)
        super.onSizeChanged(width, height, oldwidth, oldheight)
    }

    /**
     * setText resets the typeface to the default, so this must be called after it to take effect.
     */
    internal fun setTypeface(style: Int) {
        textPaint.typeface = Typeface.defaultFromStyle(style)
    }
}
