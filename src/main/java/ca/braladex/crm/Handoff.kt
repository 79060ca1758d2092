package ca.braladex.crm

/**
 * Files and an optional text to hand off to another app, either shared or opened for viewing.
 */
data class Handoff(
    val paths: List<String>,
    val text: String = "",
    val mode: Mode,
) {
    /**
     * SHARE sends the paths and text onward; VIEW opens them for viewing.
     */
    enum class Mode { SHARE, VIEW }
}
