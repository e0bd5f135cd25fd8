/*
 * These are organization calls returning Result. createOrUpdate and delete give back only the
 * server's MessageResponse, so a caller lists again to learn a new id.
 */
package calbelio.komposeauth.organization.domain

import calbelio.core.data.MessageResponse
import calbelio.core.domain.Result
import calbelio.komposeauth.organization.data.CreateOrUpdateOrganizationRequest
import calbelio.komposeauth.organization.data.OrganizationResponse

interface OrganizationsClient {
    suspend fun createOrUpdate(request: CreateOrUpdateOrganizationRequest): Result<MessageResponse>

    suspend fun get(): Result<List<OrganizationResponse>>

    suspend fun get(orgId: String): Result<OrganizationResponse>

    suspend fun delete(orgId: String): Result<MessageResponse>
}
