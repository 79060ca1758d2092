package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * A square button: PRIMARY filled with the accent, SECONDARY outlined, QUIET text only, DANGER
 * filled and DANGER_QUIET text in the error colour. Disabled it keeps its place but dims, and a
 * disabled outline turns dashed. The visible box is [AdDimens.buttonHeight]; the tap area is the
 * full touch target.
 */
@Composable
fun AdButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    level: ButtonLevel = ButtonLevel.PRIMARY,
    enabled: Boolean = true,
    icon: AdIcon? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val filled = level == ButtonLevel.PRIMARY || level == ButtonLevel.DANGER
    // Only PRIMARY and DANGER are filled. When disabled, both take a neutral container instead of
    // their colour.
    val fill = when {
        !filled -> Color.Transparent
        !enabled -> scheme.surfaceContainerHighest
        level == ButtonLevel.DANGER -> scheme.error
        else -> scheme.primary
    }
    // The disabled check must come first. The final branch covers the one remaining level,
    // DANGER_QUIET.
    val content = when {
        !enabled -> AdTheme.colors.disabledContent
        level == ButtonLevel.PRIMARY -> scheme.onPrimary
        level == ButtonLevel.DANGER -> scheme.onError
        level == ButtonLevel.SECONDARY -> scheme.onSurface
        level == ButtonLevel.QUIET -> scheme.primary
        else -> AdTheme.colors.danger
    }
    // Only SECONDARY has an outline, and it turns dashed when disabled.
    val edge = when {
        level != ButtonLevel.SECONDARY -> Modifier
        !enabled -> Modifier.dashedBorder(scheme.outline)
        else -> Modifier.border(AdDimens.hairline, AdTheme.colors.outlineStrong)
    }
    // Quiet buttons keep a narrower inset, which callers offset to line their text up with an edge.
    val inset = if (level == ButtonLevel.QUIET || level == ButtonLevel.DANGER_QUIET) 10.dp else 16.dp
    // The modifier order decides which box gets the fill, outline and click, so moving the size
    // modifiers changes both the drawn button and its tap area.
    Row(
        modifier
            .minimumInteractiveComponentSize()
            .height(AdDimens.buttonHeight)
            .background(fill, RectangleShape)
            .then(edge)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = inset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        if (icon != null) AdIcon(icon, size = 18.dp, tint = content)
        Text(label, color = content, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A row of mutually exclusive options as (key, label) pairs; the [selected] key shows in the
 * inverse colours and a tap reports the option's key to [onSelected].
 */
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier.height(36.dp).border(AdDimens.hairline, AdTheme.colors.outlineStrong),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When no key equals selected, no option is highlighted.
        options.forEach { (key, text) ->
            val on = key == selected
            Box(
                Modifier
                    .height(36.dp)
                    .background(if (on) scheme.inverseSurface else Color.Transparent)
                    .semantics { this.selected = on }
                    .clickable(role = Role.Tab) { onSelected(key) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, color = if (on) scheme.inverseOnSurface else scheme.onSurface, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** A one-line navigation label; its colour comes from the item that holds it. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)

/** A dashed square outline drawn inside the bounds: the mark of a slot still to fill or a control that is off. */
fun Modifier.dashedBorder(color: Color, width: Dp = AdDimens.hairline, dash: Dp = 4.dp): Modifier = drawBehind {
    val w = width.toPx()
    // Dash and gap share one length. With the default that is 4dp on, 4dp off.
    val on = dash.toPx()
    // Inset by half the stroke so the line stays inside the bounds like a regular border.
    drawRect(
        color = color,
        topLeft = Offset(w / 2, w / 2),
        size = Size(size.width - w, size.height - w),
        style = Stroke(width = w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(on, on))),
    )
}
