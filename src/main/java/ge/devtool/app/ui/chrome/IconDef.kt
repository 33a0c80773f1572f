package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A chrome icon: a [name] and the one solid [shape] it is drawn as. Every icon has its own shape
 * so icons can be told apart.
 */
@Immutable
data class IconDef(val name: String, val shape: Shape)

/** The shapes icons are drawn as; each is one solid figure filling the icon's box. */
internal object Glyphs {
    val circle: Shape = CircleShape
    val square: Shape = RectangleShape
    val roundedSquare: Shape = RoundedCornerShape(28)

    val ring: Shape = GenericShape { size, _ ->
        val r = min(size.width, size.height) / 2
        val c = Offset(size.width / 2, size.height / 2)
        fillType = PathFillType.EvenOdd
        addOval(Rect(c, r))
        addOval(Rect(c, r * 0.55f))
    }

    /** A regular polygon with [sides] corners; [turn] rotates it in degrees, 0 = a corner at 3 o'clock. */
    fun polygon(sides: Int, turn: Float = 0f, hollow: Boolean = false): Shape = GenericShape { size, _ ->
        if (hollow) fillType = PathFillType.EvenOdd
        addStar(this, size.width, size.height, sides, turn, 1f)
        if (hollow) addStar(this, size.width, size.height, sides, turn, 0.5f)
    }

    /** A star with [points] points. */
    fun star(points: Int, turn: Float = -90f): Shape = GenericShape { size, _ ->
        val r = min(size.width, size.height) / 2
        val c = Offset(size.width / 2, size.height / 2)
        for (i in 0 until points * 2) {
            val radius = if (i % 2 == 0) r else r * 0.45f
            val a = (turn + i * 180f / points) * PI.toFloat() / 180f
            val p = Offset(c.x + radius * cos(a), c.y + radius * sin(a))
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
        close()
    }

    /** A rounded bar across the box ([horizontal]) or down it. */
    fun bar(horizontal: Boolean): Shape = GenericShape { size, _ ->
        val rect = if (horizontal) Rect(0f, size.height * 0.3f, size.width, size.height * 0.7f)
        else Rect(size.width * 0.25f, 0f, size.width * 0.75f, size.height)
        val corner = min(rect.width, rect.height) / 2
        addRoundRect(RoundRect(rect, CornerRadius(corner)))
    }

    /** A plus sign; [turn] 45 makes it a cross. */
    fun plus(turn: Float = 0f): Shape = GenericShape { size, _ ->
        val r = min(size.width, size.height) / 2
        val t = r * 0.32f
        val c = Offset(size.width / 2, size.height / 2)
        val pts = listOf(-t to -r, t to -r, t to -t, r to -t, r to t, t to t, t to r, -t to r, -t to t, -r to t, -r to -t, -t to -t)
        val a = turn * PI.toFloat() / 180f
        pts.forEachIndexed { i, (x, y) ->
            val px = c.x + x * cos(a) - y * sin(a)
            val py = c.y + x * sin(a) + y * cos(a)
            if (i == 0) moveTo(px, py) else lineTo(px, py)
        }
        close()
    }

    /** Two triangles meeting at their tips. */
    val hourglass: Shape = GenericShape { size, _ ->
        moveTo(0f, 0f)
        lineTo(size.width, 0f)
        lineTo(0f, size.height)
        lineTo(size.width, size.height)
        close()
    }

    /** Half a disc, flat side facing [turn] + 180 degrees. */
    fun halfDisc(turn: Float): Shape = GenericShape { size, _ ->
        val r = min(size.width, size.height) / 2
        arcTo(Rect(Offset(size.width / 2, size.height / 2), r), turn - 90f, 180f, true)
        close()
    }

    private fun addStar(path: Path, w: Float, h: Float, sides: Int, turn: Float, scale: Float) {
        val r = min(w, h) / 2 * scale
        for (i in 0 until sides) {
            val a = (turn + i * 360f / sides) * PI.toFloat() / 180f
            val x = w / 2 + r * cos(a)
            val y = h / 2 + r * sin(a)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }
}
