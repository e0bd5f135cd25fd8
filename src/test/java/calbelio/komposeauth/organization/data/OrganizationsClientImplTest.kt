/*
 * Walks one organization through create, list, update, get and delete against the stub server,
 * then checks the error texts for a missing organization and an unknown path.
 */
package calbelio.komposeauth.organization.data

import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.appClient
import calbelio.komposeauth.data
import calbelio.komposeauth.serverUrl
import calbelio.komposeauth.signIn

class OrganizationsClientImplTest {
    @Test
    fun createListGetUpdateDelete() = runTest {
        signIn()
        val client = OrganizationsClientImpl(appClient(), serverUrl)
        client.createOrUpdate(CreateOrUpdateOrganizationRequest("Acme")).data()
        // The create reply holds only a message, so the new id comes from the list. single fails
        // unless exactly one organization is named Acme.
        val created = client.get().data().single { it.name == "Acme" }
        client.createOrUpdate(CreateOrUpdateOrganizationRequest("Acme Ltd", created.id)).data()
        assertEquals(OrganizationResponse(created.id, "Acme Ltd"), client.get(created.id).data())
        client.delete(created.id).data()
        assertEquals(Result.Error(InfoMessage.Error("No organization ${created.id}")), client.get(created.id))
        // An error reply without a message body gives the status text.
        assertEquals(Result.Error(InfoMessage.Error("Not Found")), OrganizationsClientImpl(appClient(), "$serverUrl/none").get())
    }
}
