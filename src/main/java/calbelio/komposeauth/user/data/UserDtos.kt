/*
 * Bodies for sign-in, the user's profile, its partial update and phone verification by one-time
 * code.
 */
package calbelio.komposeauth.user.data

import kotlinx.serialization.Serializable

@Serializable
data class Credential(val username: String, val password: String)

/** The server's roles come without the "ROLE_" prefix. */
@Serializable
data class ProfileResponse(
    val id: String,
    val email: String,
    val givenName: String? = null,
    val familyName: String? = null,
    val picture: String? = null,
    val phoneNumber: String? = null,
    val roles: List<String> = emptyList(),
    val kycVerified: Boolean = false,
    val phoneNumberVerified: Boolean = false,
)

/**
 * Every field is optional, so one request can change a single field, as the tests do with
 * givenName or familyName.
 */
@Serializable
data class UpdateProfileRequest(val givenName: String? = null, val familyName: String? = null, val picture: String? = null)

@Serializable
data class SendOtpRequest(val phoneNumber: String)

/**
 * This pairs the number from SendOtpRequest with the code that was sent to it.
 */
@Serializable
data class VerifyOtpRequest(val phoneNumber: String, val otp: String)
