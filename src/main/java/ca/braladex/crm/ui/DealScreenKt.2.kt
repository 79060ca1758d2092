package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.braladex.crm.shortDayOf
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The deal's stage bars, one per stage, with the previous, current and next
 * stage named underneath. When the card's state matches none of its stages,
 * the last stage reached and its day are shown instead.
 */
@Composable
private fun Stages(card: DealCardDto) {
    // The bars read the state token, index by index, against the pipeline's own stages.
    val at = card.stages.indexOfFirst { it.state == card.state }
    // A failed state wins over a match: even if a stage shares the state token, no bar is marked
    // current.
    val failed = card.state == "failed"
    val states = card.stages.mapIndexed { i, s ->
        // A failed deal keeps the stages it reached and skips the rest.
        if (failed) { if (s.at != null) StageState.PASSED else StageState.SKIPPED }
        else when {
            i == at -> StageState.CURRENT
            // Stages before the current one count as passed whether or not they carry a day.
            at >= 0 && i < at -> StageState.PASSED
            // With no matching stage, any stage that has a day counts as passed, even if a later
            // one has none.
            at < 0 && s.at != null -> StageState.PASSED
            else -> StageState.AHEAD
        }
    }
    // A state with no label falls back to its raw token, so the text is never empty for a known
    // stage.
    val label = remember(card) { { state: String -> card.stageLabels[state] ?: state } }
    Column(Modifier.background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
    RowDivider()
    Column(
        Modifier.padding(horizontal = AdDimens.gutter, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StageBars(states)
        when {
            // With no matching stage, only the last stage that has a day is named; if no stage has
            // one, nothing is shown under the bars.
            at < 0 -> card.stages.lastOrNull { it.at != null }?.let { reached ->
                Text(
                    listOfNotNull("Got as far as ${label(reached.state)}",
                        reached.at?.shortDayOf()?.ifBlank { null })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
            }
            else -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The previous and the next stage share the leftover width; the current
                // one sits between them, its day in a quieter span.
                Text(
                    card.stages.getOrNull(at - 1)?.let { label(it.state) } ?: "",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This text has no weight, so it takes its full width first and the side labels
                // ellipsize instead.
                Text(buildAnnotatedString {
                    // Indexing here is safe because this branch runs only when at is zero or more.
                    append(label(card.stages[at].state))
                    // A blank formatted day is dropped, so no lone separator is left after the
                    // label.
                    card.stages[at].at?.shortDayOf()?.ifBlank { null }?.let { date ->
                        withStyle(SpanStyle(color = AdTheme.colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Normal)) {
                            append(" · $date")
                        }
                    }
                }, maxLines = 1, style = MaterialTheme.typography.labelLarge,
                )
                // At the last stage the right slot stays empty rather than collapsing, so the
                // current label keeps its place.
                Text(
                    card.stages.getOrNull(at + 1)?.let { label(it.state) } ?: "",
                    Modifier.weight(1f), textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    ListEdge()
    }
}
