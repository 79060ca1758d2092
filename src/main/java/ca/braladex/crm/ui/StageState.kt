package ca.braladex.crm.ui

/** Where one stage stands relative to the current one, as shown by the stage bar. */
enum class StageState { PASSED, CURRENT, AHEAD, SKIPPED }
