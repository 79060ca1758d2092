package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A document (paperwork): kind, label, file and what is missing. */
@Serializable
data class PaperDto(
    val kind: String = "",
    val label: String = "",
    val fileId: String? = null,
    val waitingFor: String? = null,
    val generatedAt: String? = null,
    val missing: List<String> = emptyList(),
    val reached: Boolean = false,
)
