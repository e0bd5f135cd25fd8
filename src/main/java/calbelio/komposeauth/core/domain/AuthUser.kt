package calbelio.komposeauth.core.domain

import kotlinx.serialization.Serializable

/** The signed-in user, as the access token's payload carries it; roles start with "ROLE_". */
@Serializable
data class AuthUser(
    val id: String,
    val email: String,
    val givenName: String? = null,
    val familyName: String? = null,
    val picture: String = "",
    val roles: List<String> = emptyList(),
    val kycVerified: Boolean = false,
    val phoneNumberVerified: Boolean = false,
)
