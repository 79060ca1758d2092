package ca.braladex.crm.ui

import ca.braladex.crm.data.TaskDto

/** A task paired with its due band. */
internal data class Listed(val task: TaskDto, val due: Due)
