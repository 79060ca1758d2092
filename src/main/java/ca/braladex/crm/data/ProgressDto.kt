/*
 * Carries progress counts, a percent, a completion flag and missing-field lists as serializable
 * data.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any absent key decodes to zero, false or empty.
 */
@Serializable
data class ProgressDto(
    val filled: Int = 0,
    val total: Int = 0,
    val percent: Int = 0,
    val complete: Boolean = false,
    val missing: List<MissingFieldDto> = emptyList(),
    val summary: String = "",
    val items: List<MissingFieldDto> = emptyList(),
)
