package ca.braladex.crm.ui

/**
 * Which bucket of the Today feed a task came from. Declaration order is the list order:
 * overdue first, then due today, then later.
 */
enum class Due { OVERDUE, TODAY, LATER }
