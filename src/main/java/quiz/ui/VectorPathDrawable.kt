/*
 * Parses a compact path string into Android Path objects and draws them, with each shape paired
 * with a fill paint, a stroke paint or a clip. The constructor turns the text into integer arrays,
 * one per command, in the companion parser. It then replays those arrays against the shared path,
 * currentPoint and subpathStart, so most coordinates are offsets from wherever the previous
 * command left the pen. Paint commands copy the finished shapes into paths, which draw replays in
 * order, with null entries marking clip scopes. onBoundsChange turns the bounds into origin and
 * scale, and draw applies them before replaying.
 */
package quiz.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

import androidx.core.graphics.rotationMatrix
import androidx.core.graphics.translationMatrix

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.nextUp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A null string leaves paths empty and the viewport 0 by 0, so nothing is drawn.
 */
class VectorPathDrawable(s: String?) : Drawable() {
    /**
     * Looks up the path string in iconsSmall by iconId.
     */
    constructor(iconId: Int) : this(iconsSmall[iconId])

    /**
     * When set before bounds are assigned, width and height are scaled independently instead of
     * uniformly.
     */
    var stretch = false
    /**
     * A paint colour equal to first is drawn as second instead, so a colour can be swapped without
     * editing the string.
     */
    var fillColors = Pair(Int.MAX_VALUE, Color.TRANSPARENT)
    private val path = Path()
    /**
     * Top-left corner of the bounds; draw translates the canvas here before scaling.
     */
    var origin = PointF(0f, 0f)
    /**
     * Pen position that relative commands add their offsets to; forEachPoint moves it after each
     * group.
     */
    private val currentPoint = PointF(0f, 0f)
    /**
     * Start of the current subpath, used by '}' to close the shape and by its corner and triangle
     * variants.
     */
    private var subpathStart = PointF(0f, 0f)
    var scale: Pair<Float, Float> = Pair(1f, 1f)
    /**
     * Shapes waiting for the next '~' command to give them paints.
     */
    private val savedPaths = ArrayList<Path>(1)
    private var alpha: Int = 255
    /**
     * Draw list: a pair with a paint is drawn, a pair with a null paint starts a clip, and a null
     * entry ends the latest clip.
     */
    val paths = ArrayList<Pair<Path, Paint?>?>(1)

    var viewportWidth = 0
    var viewportHeight = 0

    init {
        currentPoint.set(0f, 0f)
        subpathStart.set(currentPoint)
        s?.iterator()?.parseToArrays()?.let {
            // The entry before the first command holds the viewport size
            viewportWidth = it.first()[1]
            viewportHeight = it.first()[2]
            // Offset of the reflected control point relative to the current point, for cubic 's'
            // commands.
            val prevCtrl = Point(0, 0)
            val prevQuadCtrl = Point(0, 0)
            // True after a '~', so the next '{' drops the already painted savedPaths instead of
            // saving the path again.
            var fresh = true
            it.forEach {
                val cmd = it[0]
                // Reflection only carries across consecutive curves of the same family; otherwise
                // the next 's' or 't' uses the current point itself as its first control point.
                if (cmd != 'k'.code && cmd != 's'.code)
                    prevCtrl.set(0, 0)
                if (cmd != 'q'.code && cmd != 't'.code)
                    prevQuadCtrl.set(0, 0)
                // The first element is the command code; everything after it is that command's
                // numbers.
                val pts = it.drop(1).toIntArray()
                // The entry before the first command has code -1 and adds a viewport-sized
                // rectangle to path, which a '~' can paint before the first non-empty '{' resets
                // the path. An 'o' takes groups of seven values and an 'r' groups of five.
                when (cmd) {
                    -1 -> path.addRect(
                        0f,
                        0f,
                        viewportWidth.toFloat(),
                        viewportHeight.toFloat(),
                        Path.Direction.CW
                    )

                    'm'.code -> {
                        // Move is relative; any extra pairs after the first are treated as line
                        // offsets.
                        currentPoint.x += pts[0]
                        currentPoint.y += pts[1]
                        path.moveTo(currentPoint.x, currentPoint.y)
                        subpathStart.set(currentPoint)
                        addPoints(pts, 2)
                    }

                    'l'.code -> addPoints(pts)

                    'h'.code -> {
                        // Without a value the line runs a full viewport width, for example across
                        // a 24-wide icon in one step.
                        currentPoint.x += pts.getOrNull(0) ?: viewportWidth
                        path.lineTo(currentPoint.x, currentPoint.y)
                    }

                    'v'.code -> {
                        currentPoint.y += pts.getOrNull(0) ?: viewportHeight
                        path.lineTo(currentPoint.x, currentPoint.y)
                    }

                    'o'.code -> pts.forEachPoint(7) { i, arr ->
                        path.addArc(
                            arr[i],
                            arr[i + 1],
                            arr[i + 2],
                            arr[i + 3] == 1,
                            arr[i + 4] == 1,
                            arr[i + 5],
                            arr[i + 6]
                        )
                    }

                    'r'.code -> pts.forEachPoint(5) { i, arr ->
                        val r = arr[i]
                        // A circular arc: one radius for both axes and no rotation.
                        path.addArc(
                            r,
                            r,
                            0,
                            arr[i + 1] == 1,
                            arr[i + 2] == 1,
                            arr[i + 3],
                            arr[i + 4]
                        )
                    }

                    'q'.code -> {
                        // Control and end point are both relative to the start of each segment,
                        // because forEachPoint only moves currentPoint after the lambda runs.
                        pts.forEachPoint(4) { i, arr ->
                            path.quadTo(
                                currentPoint.x + arr[i],
                                currentPoint.y + arr[i + 1],
                                currentPoint.x + arr[i + 2],
                                currentPoint.y + arr[i + 3]
                            )
                        }
                        // Stores end minus control of the last segment. With control (2,0) and end
                        // (4,4) this is (2,4), so a following 't' puts its control at the new
                        // current point plus (2,4), the mirror image of the old control.
                        prevQuadCtrl.set(
                            pts[pts.size - 2] - pts[pts.size - 4],
                            pts[pts.size - 1] - pts[pts.size - 3]
                        )
                    }

                    't'.code -> {
                        pts.forEachPoint(2) { i, arr ->
                            val x0 = currentPoint.x + prevQuadCtrl.x
                            val y0 = currentPoint.y + prevQuadCtrl.y
                            val x1 = currentPoint.x + arr[i]
                            val y1 = currentPoint.y + arr[i + 1]
                            path.quadTo(x0, y0, x1, y1)
                            // End minus control of this segment, relative to its start, becomes
                            // the reflection for the next 't' group.
                            prevQuadCtrl.set(arr[i] - prevQuadCtrl.x, arr[i + 1] - prevQuadCtrl.y)
                        }
                    }

                    'k'.code -> {
                        // Each group of six is two control points and an end point, all relative
                        // to the segment start.
                        pts.forEachPoint(6) { i, arr ->
                            path.cubicTo(
                                currentPoint.x + arr[i],
                                currentPoint.y + arr[i + 1],
                                currentPoint.x + arr[i + 2],
                                currentPoint.y + arr[i + 3],
                                currentPoint.x + arr[i + 4],
                                currentPoint.y + arr[i + 5]
                            )
                        }
                        // Same reflection rule as 'q', using the second control point and the end
                        // point.
                        prevCtrl.set(
                            pts[pts.size - 2] - pts[pts.size - 4],
                            pts[pts.size - 1] - pts[pts.size - 3]
                        )
                    }

                    's'.code -> {
                        // Groups of four: second control point and end point; the first control
                        // point is the reflection carried in prevCtrl.
                        pts.forEachPoint(4) { i, arr ->
                            val x0 =
                                currentPoint.x + prevCtrl.x
                            val y0 =
                                currentPoint.y + prevCtrl.y
                            val x1 =
                                currentPoint.x + arr[i]
                            val y1 =
                                currentPoint.y + arr[i + 1]
                            val x2 =
                                currentPoint.x + arr[i + 2]
                            val y2 =
                                currentPoint.y + arr[i + 3]
                            path.cubicTo(x0, y0, x1, y1, x2, y2)
                            // End minus second control point, ready for a following group or 's'
                            // command.
                            prevCtrl.set(arr[i + 2] - arr[i], arr[i + 3] - arr[i + 1])
                        }
                    }

                    'w'.code -> {
                        // addTransformedPath transforms copy and appends it to path, so the
                        // rotations build on one another.
                        val copy = Path(path)
                        val angle = pts[0]
                        // Rotations are given in 1/28 degree steps
                        if (angle == 0) {
                            // Each later value is a further rotation about the current point; with
                            // values 0, 90 and 90 the copies land at about 3.2 and 6.4 degrees.
                            for (i in 1 until pts.size)
                                copy.addTransformedPath(
                                    rotationMatrix(pts[i] / 28f, currentPoint.x, currentPoint.y)
                                )
                        } else {
                            // With three or more values the pivot is moved first by pts[1] and
                            // pts[2].
                            if (pts.size > 2) {
                                currentPoint.x += pts[1]
                                currentPoint.y += pts[2]
                            }
                            val matrix = rotationMatrix(angle / 28f, currentPoint.x, currentPoint.y)
                            // An even count adds size minus one copies, each rotated one more step
                            // than the last; an odd count rotates path itself.
                            if (pts.size % 2 == 0)
                                (0 until pts.lastIndex).forEach { _ ->
                                    copy.addTransformedPath(matrix)
                                } else path.transform(matrix)
                        }
                    }

                    'x'.code -> {
                        // Moves the pen to the centre, then draws a polygon with pts[0] sides and
                        // radii pts[1] and pts[2].
                        currentPoint.x += pts[3]
                        currentPoint.y += pts[4]
                        path.addPolygon(
                            pts[0].toFloat(),
                            currentPoint.x,
                            currentPoint.y,
                            pts[1],
                            pts[2]
                        )
                    }

                    'y'.code -> {
                        // The sign of the first value picks the winding direction; its absolute
                        // value is the horizontal radius.
                        val direction = if (pts[0] > 0) Path.Direction.CW else Path.Direction.CCW
                        val scalar = abs(pts[0]).toFloat()
                        // An even count uses pts[1] as extra vertical radius, so 10 and 4 give an
                        // ellipse 20 wide and 28 tall.
                        val scalarY = (if (pts.size % 2 == 0) pts[1] else 0) + scalar
                        val idx = if (pts.size % 2 == 0) 2 else 1
                        // Each remaining pair draws the oval at the current point and then moves
                        // the pen by that pair, so pairs set spacing between repeated ovals.
                        if (pts.size > 2) pts.forEachPoint(2, idx) { _, _ ->
                            path.addOval(
                                RectF(
                                    currentPoint.x - scalar,
                                    currentPoint.y - scalarY,
                                    currentPoint.x + scalar,
                                    currentPoint.y + scalarY
                                ), direction
                            )
                        }
                        else path.addOval(
                            RectF(
                                currentPoint.x - scalar,
                                currentPoint.y - scalarY,
                                currentPoint.x + scalar,
                                currentPoint.y + scalarY
                            ), direction
                        )
                    }

                    'z'.code -> {
                        // Both forms append translated copies of path; copy keeps its translation,
                        // so each copy is offset from the previous one.
                        val copy = Path(path)
                        // Three values mean repeat the offset pts[0], pts[1] a pts[2] number of
                        // times, moving the pen by each step as well.
                        if (pts.size == 3) {
                            (0 until pts[2]).forEach {
                                currentPoint.x += pts[0]
                                currentPoint.y += pts[1]
                                copy.addTransformedPath(
                                    translationMatrix(pts[0].toFloat(), pts[1].toFloat())
                                )
                            }
                        } else {
                            // Otherwise each pair is one more offset, and forEachPoint moves the
                            // pen by it.
                            pts.forEachPoint(2) { i, arr ->
                                copy.addTransformedPath(
                                    translationMatrix(arr[i].toFloat(), arr[i + 1].toFloat())
                                )
                            }
                        }
                    }

                    '{'.code -> {
                        // An empty path makes this command a no-op, including its starting point.
                        if (!path.isEmpty) {
                            // Right after a paint, path was already saved and drawn, so only the
                            // old list is dropped.
                            if (fresh) {
                                savedPaths.clear()
                                fresh = false
                            } else
                                saveCurrentPath()
                            path.reset()
                            // Unlike 'm', the new start is absolute; missing values default to 0.
                            currentPoint.set(pts.getValueOrZero(0), pts.getValueOrZero(1))
                            path.moveTo(currentPoint.x, currentPoint.y)
                            subpathStart.set(currentPoint)
                            addPoints(pts, 2)
                        }
                    }

                    '~'.code -> {
                        // No colour means a clip: draw clips to this shape until a matching 'j'
                        // entry.
                        if (pts.isEmpty()) {
                            // A copy is stored because path keeps changing as parsing continues.
                            paths.add(Pair(Path(path), null))
                        } else {
                            saveCurrentPath()
                            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            strokePaint.strokeWidth = 0f
                            strokePaint.style = Paint.Style.FILL
                            // The colour comes from the parsed integer; a six-digit hex value has
                            // zero alpha, but alpha is overwritten just below.
                            strokePaint.color =
                                if (fillColors.first == pts[0]) fillColors.second else pts[0]
                            strokePaint.alpha = this@VectorPathDrawable.alpha
                            var fillPaint: Paint? = null
                            // One value fills. Two add a stroke of width pts[1]. Three fill with
                            // pts[0] and stroke with pts[2]. Four stroke in pts[0] with cap pts[2]
                            // and join pts[3]. Five or more fill, stroke with pts[2] and take cap
                            // and join from pts[3] and pts[4].
                            if (pts.size > 1) {
                                if (pts.size > 2) {
                                    if (pts.size != 4) {
                                        // Copied while still in FILL style, so the fill keeps the
                                        // first colour and style.
                                        fillPaint = Paint(strokePaint)
                                        strokePaint.color = pts[2]
                                    }
                                    if (pts.size > 3) {
                                        val offset = boolToInt(pts.size > 4)
                                        strokePaint.strokeCap = Paint.Cap.values()[pts[offset + 2] and 3]
                                        strokePaint.strokeJoin = Paint.Join.values()[pts[offset + 3]]
                                    }
                                }
                                strokePaint.style = Paint.Style.STROKE
                                strokePaint.strokeWidth = pts[1].toFloat()
                            }
                            // Fill is listed before stroke, so the outline is drawn on top; the
                            // two paint objects are shared by every saved path here.
                            for (saved in savedPaths) {
                                if (fillPaint != null)
                                    paths.add(Pair(saved, fillPaint))
                                paths.add(Pair(saved, strokePaint))
                            }
                        }
                        // savedPaths is kept until the next '{' with a non-empty path clears it.
                        fresh = true
                    }

                    'j'.code -> paths.add(null)

                    '|'.code -> {
                        saveCurrentPath()
                        val integral = pts[0].isEven
                        // Modes below 4 mirror across a vertical line and modes above 1 across a
                        // horizontal one. Modes 2 and 3 mirror horizontally again, so in the
                        // integral case the saved shapes are the original, its horizontal mirror,
                        // the double mirror and the vertical mirror.
                        if (pts[0] < 4)
                            addMirroredPath(
                                integral, true,
                                pts.getOrNull(1)?.times(2) ?: viewportWidth
                            )
                        if (pts[0] > 1)
                            addMirroredPath(
                                integral, false,
                                pts.getOrNull(2)?.times(2) ?: viewportHeight
                            )
                        if (pts[0] == 2 || pts[0] == 3)
                            addMirroredPath(
                                integral, true,
                                pts.getOrNull(1)?.times(2) ?: viewportWidth
                            )
                    }

                    'g'.code -> pts.forEachPoint(2, 1) { i, arr ->
                        val x = currentPoint.x + arr[i]
                        val y = currentPoint.y + arr[i + 1]
                        // Each pair after pts[0] offsets a star of radius pts[0]. With 1.25 sides
                        // the corners fall at 0, 144, 288, 72 and 216 degrees, a five-pointed
                        // star.
                        path.addPolygon(
                            1.25f,
                            x,
                            y,
                            pts[0], pts[0]
                        )
                    }

                    '}'.code -> {
                        // An optional value adds one extra corner before closing.
                        when (pts.getOrNull(0)) {
                            0 -> path.lineTo(subpathStart.x, currentPoint.y)
                            1 -> path.lineTo(currentPoint.x, subpathStart.y)
                            // Modes 2 and 3 place the apex of an equilateral triangle on opposite
                            // sides of the line to the subpath start. From (0,0) to a start of
                            // (2,0), mode 2 goes through (1,-1.73) and mode 3 through (1,1.73).
                            2 -> path.lineTo(
                                triangleApex(
                                    currentPoint.x,
                                    subpathStart.x,
                                    currentPoint.y,
                                    subpathStart.y
                                ),
                                triangleApex(
                                    subpathStart.y,
                                    currentPoint.y,
                                    subpathStart.x,
                                    currentPoint.x
                                )
                            )
                            3 -> path.lineTo(
                                triangleApex(
                                    subpathStart.x,
                                    currentPoint.x,
                                    subpathStart.y,
                                    currentPoint.y
                                ),
                                triangleApex(
                                    currentPoint.y,
                                    subpathStart.y,
                                    currentPoint.x,
                                    subpathStart.x
                                )
                            )
                        }
                        // After closing, the pen returns to the subpath start, matching how
                        // Path.close behaves.
                        currentPoint.set(subpathStart)
                        path.close()
                    }
                }
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // The caller's canvas gets back its matrix and clip at the end.
        val saved = canvas.save()
        canvas.translate(origin.x, origin.y)
        canvas.scale(scale.first, scale.second)
        canvas.clipRect(0f, 0f, viewportWidth.toFloat(), viewportHeight.toFloat())
        // A second save, so an unmatched null entry restores to a state that still has the
        // translation, scale and viewport clip.
        canvas.save()
        // Alpha is reapplied to each paint on every draw; clips and restores must nest in list
        // order.
        paths.forEach { paint ->
            paint?.let {
                if (it.second != null) {
                    it.second!!.alpha = alpha; canvas.drawPath(it.first, it.second!!)
                } else {
                    canvas.save(); canvas.clipPath(it.first)
                }
            } ?: canvas.restore()
        }
        // Unwinds every save made here, including any clip left open by the list.
        canvas.restoreToCount(saved)
    }

    /**
     * Updates every paint at once, including paints shared by several entries.
     */
    override fun setAlpha(newAlpha: Int) {
        this.alpha = newAlpha
        paths.forEach {
            it?.second ?: return@forEach; it.second!!.alpha =
                alpha
        }
        invalidateSelf()
    }

    /**
     * Does not invalidate; the filter shows on the next draw.
     */
    override fun setColorFilter(filter: ColorFilter?) {
        paths.forEach { it?.second ?: return@forEach; it.second!!.colorFilter = filter }
    }

    override fun getAlpha(): Int {
        return alpha
    }

    /**
     * Intrinsic size is the viewport size in the string's own units.
     */
    override fun getIntrinsicHeight() =
        viewportHeight

    override fun getIntrinsicWidth() =
        viewportWidth

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Stores a copy, so later edits to path do not change saved shapes.
     */
    fun saveCurrentPath() = savedPaths.add(Path(path))

    /**
     * Converts an endpoint arc (radii, rotation, flags, relative end point) into an oval and sweep
     * angles for arcTo. It does not move currentPoint itself; forEachPoint does that afterwards.
     */
    fun Path.addArc(
        rx: Int,
        ry: Int,
        theta: Int,
        largeArc: Boolean,
        sweep: Boolean,
        x: Int,
        y: Int
    ) {
        // A zero radius degenerates into a straight line to the end point.
        if (rx == 0 || ry == 0) {
            path.lineTo(currentPoint.x + x, currentPoint.y + y)
            return
        }
        // Rotation is given in 1/28 degree steps
        val wedge = 28.0
        val phi = Math.toRadians(theta.toDouble() / wedge).toFloat()
        // End-point offset rotated into the ellipse's frame and halved.
        val x1p = (cos(phi) * x + sin(phi) * y) / 2.0f
        val y1p = (cos(phi) * y - sin(phi) * x) / 2.0f

        var trx = rx.toFloat()
        var try_ = ry.toFloat()
        // Scale the radii up when they are too small to reach the end point
        fun setRadii() {
            // nextUp makes the scaled check value end just under 1, so rounding cannot make the
            // square root in k negative.
            val factor = sqrt(x1p * x1p / (trx * trx) + y1p * y1p / (try_ * try_))
                .nextUp()
            trx *= factor
            try_ *= factor
        }
        // Example: radii 1, end (4,0) and no rotation give x1p 2 and a check value of 4, so the
        // radii become 2 and the centre lands at the midpoint.
        if (x1p * x1p / (trx * trx) + y1p * y1p / (try_ * try_) > 1)
            setRadii()

        // Picks the centre on one side of the chord or the other, choosing between the two
        // possible ellipses.
        val sign = boolToSign(largeArc == sweep)
        val k = sign * sqrt(
            1f / (y1p * y1p / (try_ * try_) + x1p * x1p / (trx * trx)) - 1f
        )
        val cxp = y1p * trx / try_ * k
        val cyp = -k * (x1p * try_ / trx)

        // Centre moved back to canvas space; in the example above this is the current point plus
        // (2,0).
        val cx = currentPoint.x +
                x / 2.0f +
                cos(phi) * cxp -
                sin(phi) * cyp
        val cy = currentPoint.y +
                y / 2.0f +
                cxp * sin(phi) +
                cyp * cos(phi)

        // Angle of the start point seen from the centre: 180 degrees in the example.
        val startAngle = angleTo(cx, cy)
        // The end point is currentPoint plus (x,y), so this is its angle from the centre: 0 in the
        // example, a raw sweep of -180.
        var sweepDegrees = angleTo(cx - x, cy - y) - startAngle
        // Forces the sweep direction to match the flag; in the example a set sweep flag turns -180
        // into 180.
        if (!sweep && sweepDegrees > 0f)
            sweepDegrees -= 360f
        else if (sweep && sweepDegrees < 0f)
            sweepDegrees += 360f
        arcTo(RectF(cx - trx, cy - try_, cx + trx, cy + try_), startAngle, sweepDegrees)
    }

    /**
     * Lines to each relative pair from fromIndex on; a trailing odd value is ignored by
     * forEachPoint.
     */
    fun addPoints(pts: IntArray, fromIndex: Int = 0) {
        pts.forEachPoint(2, fromIndex) { i, arr ->
            path.lineTo(currentPoint.x + arr[i], currentPoint.y + arr[i + 1])
        }
    }

    /**
     * Starts at the top point at radius r2 and walks around in steps of PI/sides, alternating r1
     * and r2. Equal radii give a regular shape, different radii a star.
     */
    fun Path.addPolygon(sides: Float, cx: Float, cy: Float, r1: Int, r2: Int): Path {
        moveTo(cx, cy - r2)
        // For 5 sides the step is 36 degrees; indices 1 to 10 place r1 at odd multiples and r2 at
        // even ones, ending back at the top.
        val angleStep = (PI / sides).toFloat()
        val radii = intArrayOf(r1, r2)
        var i = 1
        // Corners alternate between the two radii
        while (i < 2 * ceil(sides)) {
            // Both radii are used per pass, so the last pass can run one step past 2*ceil(sides).
            for (r in radii) {
                val angle = i * angleStep
                lineTo(sin(angle) * r + cx, cy - r * cos(angle))
                i++
            }
        }

        close()
        return this
    }

    /**
     * Missing values read as 0, so a bare '{' starts at the viewport corner.
     */
    fun IntArray.getValueOrZero(i: Int): Float {
        return (getOrNull(i) ?: 0).toFloat()
    }

    /**
     * One coordinate of the third corner of the equilateral triangle over the side
     * ([first], [otherFirst]) to ([second], [otherSecond]).
     */
    fun triangleApex(first: Float, second: Float, otherFirst: Float, otherSecond: Float) =
        (first + second - sqrt(3f) * (otherFirst - otherSecond)) / 2

    /**
     * The integral form mirrors path in place and saves the result as a separate shape. The other
     * form merges the mirror into path as one union, which only reaches savedPaths at the next
     * save.
     */
    fun addMirroredPath(integral: Boolean, horizontally: Boolean, size: Int) {
        // The matrix maps x to size minus x, or y to size minus y, a reflection about the line at
        // half of size.
        if (integral) {
            path.transform(
                Matrix().apply {
                    setValues(
                        if (horizontally)
                            floatArrayOf(
                                -1f,
                                0f,
                                size.toFloat(),
                                0f,
                                1f,
                                0f,
                                0f,
                                0f,
                                1f
                            )
                        else
                            floatArrayOf(
                                1f,
                                0f,
                                0f,
                                0f,
                                -1f,
                                size.toFloat(),
                                0f,
                                0f,
                                1f
                            )
                    )
                })
            saveCurrentPath()
        } else {
            val copy = Path(path)
            copy.transform(
                Matrix().apply {
                    setValues(
                        if (horizontally)
                            floatArrayOf(
                                -1f,
                                0f,
                                size.toFloat(),
                                0f,
                                1f,
                                0f,
                                0f,
                                0f,
                                1f
                            )
                        else
                            floatArrayOf(
                                1f,
                                0f,
                                0f,
                                0f,
                                -1f,
                                size.toFloat(),
                                0f,
                                0f,
                                1f
                            )
                    )
                })
            // A union removes overlap where the shape touches its mirror, so a stroke does not
            // trace the seam twice.
            path.op(path, copy, Path.Op.UNION)
        }
    }

    /**
     * Calls [fn] for each group of [step] values from [startIndex] on and moves the current
     * point by the last two values of each group.
     */
    fun IntArray.forEachPoint(
        step: Int,
        startIndex: Int = 0,
        fn: (index: Int, arr: IntArray) -> Unit
    ) {
        // Values past the last full group are skipped, and fewer values than step run the lambda
        // zero times.
        for (i in startIndex..size - step step step) {
            fn(i, this)
            currentPoint.x += this[i + (step - 2)]
            currentPoint.y += this[i + (step - 1)].toFloat()
        }
    }

    /**
     * Transforms the receiver itself, so calling this again with the same matrix compounds the
     * transform.
     */
    fun Path.addTransformedPath(matrix: Matrix) {
        transform(matrix)
        path.addPath(this)
    }

    /**
     * Angle in degrees of the current point as seen from (x1, y1), in the range -180 to 180.
     */
    fun angleTo(x1: Float, y1: Float): Float {
        return Math.toDegrees(atan2(currentPoint.y - y1, currentPoint.x - x1).toDouble())
            .toFloat()
    }

    /**
     * Fits the viewport into the bounds at their top-left corner; any leftover space stays to the
     * right or bottom.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Empty bounds keep the previous scale and origin.
        if (bounds.isEmpty) return
        // The comparison cross-multiplies instead of dividing: a 24 by 24 viewport in 48 by 96
        // bounds compares 1152 with 2304 and uses the width scale 2, the smaller of the two.
        scale =
            if (stretch)
                Pair(
                    bounds.width().toFloat() / viewportWidth,
                    bounds.height().toFloat() / viewportHeight
                )
            else
                (
                    if ((viewportHeight * bounds.width()) < (viewportWidth * bounds.height()))
                        bounds.width().toFloat() / viewportWidth
                    else
                        bounds.height().toFloat() / viewportHeight
                ).let {
                    Pair(it, it)
                }
        // Only the corner is stored; draw applies it before the scale.
        origin.set(
            bounds.left.toFloat(),
            bounds.top.toFloat()
        )
    }

    companion object PathDataParser {
        /**
         * Space and comma only end a number; a minus also ends one and then starts the next, so
         * "5-3" reads as 5 and -3.
         */
        val SEPARATORS = arrayOf(' '.code, ','.code, '-'.code)
        /**
         * Codes 103 to 127 cover every command character handled in the constructor and the end
         * marker 127.
         */
        val COMMAND_CHARS = IntRange(103, 127) + SEPARATORS
        /**
         * Returns one array per command, the command code first and then its numbers. Text before
         * the first command goes to an entry with code -1.
         */
        fun CharIterator.parseToArrays(): Array<IntArray> {
            val result = ArrayList<IntArray>(1)
            val bufferPts = ArrayList<Int>(1)
            val builder = StringBuilder()
            // -1 tags the values before any command letter, which the constructor reads as the
            // viewport size.
            var currentCmd = -1
            // Set to null once exhausted, so the next pass reads 127 instead of calling the
            // iterator.
            var s: CharIterator? = this

            while (true) {
                if (s!!.hasNext()) Unit else s = null
                // 127 marks the end of the input
                val current = if (s != null) s!!.nextChar().code else 127
                // A command or separator ends the number being built, if any.
                if (COMMAND_CHARS.contains(current)) {
                    if (!builder.isBlank()) {
                        bufferPts.add(
                            // The first value of a paint command is a hex colour, short forms are expanded
                            if (currentCmd == 126 && bufferPts.isEmpty())
                                builder.apply {
                                    // Short hex forms are widened: "f0a" becomes "ff00aa", and one
                                    // digit is repeated to six.
                                    if (length == 3)
                                        (0..2).forEach {
                                            insert(3 - it, builder[2 - it])
                                        }
                                    else if (length == 1)
                                        (0..4).forEach {
                                            append(builder.last())
                                        }
                                }.toString().toInt(16)
                            else builder.toString().toInt()
                        )
                        builder.clear()
                    }
                    // Space and comma skip straight to the next character; a minus falls through
                    // and is appended as a sign.
                    if (SEPARATORS.contains(current)) {
                        if (current != '-'.code) continue
                    } else {
                        // The finished command's values are stored with its code in front, and a
                        // fresh buffer starts for the next command.
                        bufferPts.add(0, currentCmd)
                        result.add(bufferPts.toIntArray())
                        bufferPts.clear()

                        // 127 always ends the loop here, because it is a command character and not
                        // a separator.
                        if (current == 127) break
                        currentCmd = current
                        continue
                    }
                } else if (current in 236..239) {
                    // Run of 2 to 5 zeros
                    (0 until current - 234).forEach { builder.append('0') }
                    continue
                }
                // Digits and a minus sign build up the current number.
                builder.append(Char(current))
            }
            // Even a string with no commands gives one entry, the -1 one.
            return result.toTypedArray()
        }
    }
}
