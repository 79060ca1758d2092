/*
 * An enum of three camera-access states with no behaviour of its own.
 */
package ca.braladex.crm

enum class CameraAccess { UNKNOWN, GRANTED, DENIED_FOREVER }
