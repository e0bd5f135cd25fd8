/*
 * Wraps four HTTP calls on the organizations resource and turns each reply into a Result instead
 * of letting exceptions escape. Every method follows the same path: build the request from
 * baseUrl, check the status code, then read the typed body. Any non-2xx status goes to
 * catchErrorResponse, as does a 2xx body that fails to convert. Other failures become
 * Result.Error, except coroutine cancellation, which is rethrown. No state is shared between calls
 * beyond the injected client and base URL.
 */
package calbelio.komposeauth.organization.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import calbelio.core.data.MessageResponse
import calbelio.core.data.catchErrorResponse
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.organization.domain.OrganizationsClient

class OrganizationsClientImpl(private val httpClient: HttpClient, val baseUrl: String) :
    OrganizationsClient {

    override suspend fun createOrUpdate(request: CreateOrUpdateOrganizationRequest): Result<MessageResponse> {
        return try {
            val response = httpClient.request {
                method = HttpMethod.Post
                url("$baseUrl/organizations")
                setBody(request)
            }
            // The check keeps only 2xx statuses for decoding, so 204 is decoded here while 404 or
            // 500 is handed to catchErrorResponse.
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else try {
                val messageResponse: MessageResponse = response.body()
                Result.Success(messageResponse)
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: Exception) {
            // On the JVM, coroutine cancellation throws this exception type, so rethrowing it lets
            // the calling coroutine cancel instead of being turned into an ordinary error result.
            if (e is CancellationException) throw e
            e.printStackTrace()
            // Exception messages can be null, so orEmpty makes the error text an empty string.
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

    override suspend fun get(): Result<List<OrganizationResponse>> {
        return try {
            val response = httpClient.request {
                method = HttpMethod.Get
                url("$baseUrl/organizations")
            }
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else try {
                // The whole body is decoded as a JSON list, so an empty array gives Success with
                // an empty list.
                val organizationResponse: List<OrganizationResponse> = response.body()
                Result.Success(organizationResponse)
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

    override suspend fun get(orgId: String): Result<OrganizationResponse> {
        return try {
            val response = httpClient.request {
                method = HttpMethod.Get
                // The id is part of the path here, so orgId "42" requests
                // "$baseUrl/organizations/42".
                url("$baseUrl/organizations/$orgId")
            }
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else try {
                val organizationResponse: OrganizationResponse = response.body()
                Result.Success(organizationResponse)
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }

    override suspend fun delete(orgId: String): Result<MessageResponse> {
        return try {
            val response = httpClient.request {
                method = HttpMethod.Delete
                url("$baseUrl/organizations")
                // Unlike get, delete sends the id as a query parameter, so orgId "42" requests
                // "$baseUrl/organizations?orgId=42".
                parameter("orgId", orgId)
            }
            if (response.status.value !in 200..299) {
                response.catchErrorResponse()
            } else try {
                val messageResponse: MessageResponse = response.body()
                Result.Success(messageResponse)
            } catch (e: JsonConvertException) {
                e.printStackTrace()
                response.catchErrorResponse()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.Error(InfoMessage.Error(e.message.orEmpty()))
        }
    }
}
