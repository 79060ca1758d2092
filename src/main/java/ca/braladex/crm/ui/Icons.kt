package ca.braladex.crm.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draws [icon]'s stroked paths, scaled from the 24×24 viewport to [size]. */
@Composable
fun AdIcon(
    icon: AdIcon,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
) {
    // Parsing runs again only when icon changes, not on every recomposition.
    val paths = remember(icon) { icon.paths.map(::iconPath) }
    Canvas(modifier = modifier.size(size)) {
        // this.size is in pixels, so a 24-unit path exactly fills the canvas; a 48 px canvas gives
        // factor 2.
        val factor = this.size.width / 24f
        // Scaling about the top-left keeps viewport coordinate 0,0 at the canvas origin.
        withTransform({ scale(factor, factor, pivot = Offset.Zero) }) {
            // The stroke width is in viewport units, so the scale thickens it too.
            val stroke = Stroke(
                width = icon.stroke,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            for (path in paths) {
                drawPath(path, tint, style = stroke)
            }
        }
    }
}

/** Parses SVG path data (after [spellArcFlags]) into a [Path]. */
fun iconPath(d: String): Path = PathParser().parsePathString(spellArcFlags(d)).toPath()

/** Re-spells SVG path data with every argument followed by a single space.
 *
 *  In arc commands the large-arc and sweep flags (arguments 7×n+3 and
 *  7×n+4) are single characters that may abut the next number, so they
 *  are split off one character at a time. Other numbers are scanned as
 *  an optional sign, digits and at most one dot, so a "-" or a second
 *  "." starts the next number. */
fun spellArcFlags(d: String): String {
    val out = StringBuilder(d.length + 16)
    var cmd = ' '
    var arg = 0
    var i = 0
    while (i < d.length) {
        val ch = d[i]
        if (ch.isLetter()) {
            cmd = ch
            // arg restarts at each command letter; implicit repeated arcs keep counting, hence the
            // modulo 7.
            arg = 0
            out.append(ch)
            i++
            continue
        }
        if (ch == ' ' || ch == ',') {
            i++
            continue
        }

        val isArc = cmd == 'a' || cmd == 'A'
        // Each flag takes exactly one character: "a1 1 0 01.5 2" reads flags 0 and 1, then x .5
        // and y 2.
        if (isArc && (arg % 7 == 3 || arg % 7 == 4)) {
            out.append(ch).append(' ')
            arg++
            i++
        } else {
            val start = i
            // A leading sign belongs to this number, so "1-2" yields "1 " then "-2 ".
            if (i < d.length && (d[i] == '-' || d[i] == '+')) i++
            var dot = false
            while (i < d.length) {
                val c = d[i]
                if (c.isDigit()) {
                    i++
                } else if (c == '.' && !dot) {
                    dot = true
                    i++
                } else {
                    break
                }
            }
            if (i == start) i++ // a number the grammar cannot read: pass it through
            out.append(d, start, i).append(' ')
            arg++
        }
    }
    return out.toString()
}

/** [AdIcon] entries as [ImageVector]s, for Material slots that take a vector (Icon, leading icons). */
object AdIcons {
    val Search: ImageVector by lazy { vectorOf(AdIcon.SEARCH) }
}

/** Builds a stroked vector from [icon]'s paths on the same 24-unit grid; Icon's tint recolours it. */
private fun vectorOf(icon: AdIcon): ImageVector =
    ImageVector.Builder(icon.name, 24.dp, 24.dp, 24f, 24f).apply {
        for (d in icon.paths) {
            addPath(
                PathParser().parsePathString(spellArcFlags(d)).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = icon.stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/** Media glyphs, mapped onto the app's own line icons. */
object Phosphor {
    val Video = AdIcon.CAMERA
    val Image = AdIcon.FILE
}

/** Draws a [Phosphor] glyph: the same stroked icon as [AdIcon], named by colour. */
@Composable
fun PhosphorGlyph(
    glyph: AdIcon,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    size: Dp = 20.dp,
) = AdIcon(glyph, modifier, size, color)
