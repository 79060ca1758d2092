package ca.braladex.crm.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps a string as a text/plain body, usable as one multipart form field.
 */
private fun String.part(): RequestBody = toRequestBody("text/plain".toMediaType())
