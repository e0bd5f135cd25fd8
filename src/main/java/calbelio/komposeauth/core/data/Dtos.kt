package calbelio.komposeauth.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import calbelio.komposeauth.core.domain.Platform

/** The login methods the server offers on a platform, such as "password" and "passkey". */
@Serializable
data class LoginOptionsResponse(val platform: Platform, val methods: List<String>)

@Serializable
data class OAuth2Response(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
)

@Serializable
data class CountryResponse(val code: String, val name: String, val dialCode: String)

/** The passkey made for the challenge that the registration options gave. */
@Serializable
data class RegisterPublicKeyRequest(val challenge: String, val credentialId: String, val publicKey: String)
