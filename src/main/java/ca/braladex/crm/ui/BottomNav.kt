package ca.braladex.crm.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Bottom navigation bar with one item per entry of [sections] plus a trailing "More"
 * item that calls [onMore]. Each item draws its own [NavIndicator]; the More item is
 * highlighted while its sheet is open or when [current] is not one of [sections].
 */
@Composable
fun AdBottomBar(
    sections: List<Section>,
    current: Section,
    onSelect: (Section) -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    moreOpen: Boolean = false,
) {
    // "More" is active while its sheet is open or a spill-over section is current.
    val moreActive = moreOpen || current !in sections

    // A hairline divider sits on top of the bar; tonalElevation 0 keeps the bar
    // untinted. The stock indicator is made transparent because NavIndicator draws
    // its own; labels use onSurface when selected and textSecondary otherwise.
    Column(modifier = modifier) {
        HorizontalDivider(thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.outline)
        // The colours are built once per bar and shared by every item, including More, so all
        // items style the same way.
        val colors = NavigationBarItemDefaults.colors(
            selectedTextColor = MaterialTheme.colorScheme.onSurface,
            indicatorColor = Color.Transparent,
            unselectedTextColor = AdTheme.colors.textSecondary,
        )
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
        ) {
            sections.forEach { section ->
                val sel = !moreActive && section == current
                NavigationBarItem(
                    selected = sel,
                    onClick = { onSelect(section) },
                    icon = { NavIndicator(section.icon, sel) },
                    label = { Label(section.label) },
                    alwaysShowLabel = true,
                    colors = colors,
                )
            }
            // The More item is always appended after the sections, so the bar shows sections.size
            // + 1 items; an empty list still leaves More.
            NavigationBarItem(
                selected = moreActive,
                onClick = onMore,
                icon = { NavIndicator(MORE_ICON, moreActive) },
                label = { Label("More") },
                alwaysShowLabel = true,
                colors = colors,
            )
        }
    }
}

// Three horizontal dots for the More item.
private val MORE_ICON = listOf(
    "M5.5 12h.01",
    "M12 12h.01",
    "M18.5 12h.01",
)

/**
 * Draws a line icon from SVG path strings inside the nav indicator. When selected, the
 * indicator is filled with the secondary container and the icon takes its content colour;
 * otherwise the background is transparent and the icon uses the secondary text colour.
 */
@Composable
private fun NavIndicator(icon: List<String>, selected: Boolean, stroke: Float = 1.5f) {
    // Selected items get a secondary-container indicator behind the icon.
    val indicatorBg = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    // The ink colour follows the same selected flag as the background, keeping the icon readable
    // against the filled indicator.
    val ink = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else AdTheme.colors.textSecondary
    Box(
        modifier = Modifier
            .size(width = AdDimens.navIndicatorWidth, height = AdDimens.navIndicatorHeight)
            .background(indicatorBg),
        contentAlignment = Alignment.Center,
    ) {
        // Parsing is keyed on the icon list, so the path strings are parsed again only when a
        // different icon is passed, not on every recomposition.
        val paths = remember(icon) { icon.map { iconPath(it) } }
        Canvas(Modifier.size(24.dp)) {
            // Icon paths are laid out on a 24-unit grid; scale them to the canvas.
            val s = size.width / 24f
            // The scale pivots on the origin so the 24-unit grid maps onto the canvas from its
            // top-left corner. Because the stroke is drawn inside the transform, its width is
            // scaled too: 1.5 grid units on a 48px canvas gives 3px.
            withTransform({ scale(scaleX = s, scaleY = s, pivot = Offset.Zero) }) {
                // Round caps are what make the More dots visible: each of those paths is only 0.01
                // units long, so a butt cap would draw almost nothing.
                val pen = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
                paths.forEach { drawPath(it, color = ink, style = pen) }
            }
        }
    }
}
