package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Document (paperwork) : type, libellé, fichier et éléments manquants. */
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
