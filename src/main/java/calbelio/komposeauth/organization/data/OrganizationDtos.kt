package calbelio.komposeauth.organization.data

import kotlinx.serialization.Serializable

/** A null id creates an organization; an existing id updates it. */
@Serializable
data class CreateOrUpdateOrganizationRequest(val name: String, val id: String? = null)

@Serializable
data class OrganizationResponse(val id: String, val name: String)
