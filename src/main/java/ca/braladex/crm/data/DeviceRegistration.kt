package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** No push service: the device is known by an installation id kept in the preferences. */
@Serializable
data class DeviceRegistration(val installationId: String, val platform: String = "android")
