/*
 * Drives every AuthClient call against the shared stub server as alice, and each test starts from
 * signIn with a freshly stored pair. Success is unwrapped with data(), which fails the test on an
 * Error. So even a call whose result is thrown away must succeed.
 */
package calbelio.komposeauth.login.data

import io.ktor.client.call.body
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import calbelio.core.domain.Result
import calbelio.core.presentation.InfoMessage
import calbelio.komposeauth.appClient
import calbelio.komposeauth.core.data.OAuth2Response
import calbelio.komposeauth.core.data.RegisterPublicKeyRequest
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.data
import calbelio.komposeauth.kyc.data.DocumentInformation
import calbelio.komposeauth.kyc.data.PersonalInformation
import calbelio.komposeauth.kyc.data.UpdateAddressDetailsRequest
import calbelio.komposeauth.serverUrl
import calbelio.komposeauth.signIn
import calbelio.komposeauth.stub
import calbelio.komposeauth.user.data.Credential
import calbelio.komposeauth.user.data.SendOtpRequest
import calbelio.komposeauth.user.data.UpdateProfileRequest
import calbelio.komposeauth.user.data.VerifyOtpRequest

class AuthClientImplTest {
    private val alice = Credential("alice@example.com", "secret")

    @Test
    fun loginOptionsForThePlatform() = runTest {
        assertEquals(Platform.DESKTOP, signIn().fetchLoginConfig(Platform.DESKTOP).data().platform)
    }

    @Test
    fun loginInBothFormsThenProfile() = runTest {
        val client = signIn()
        // Logging in again while signed in returns a new token. It is not stored, so later calls
        // keep the pair that signIn stored.
        assertTrue(client.login(alice).data().accessToken.isNotEmpty())
        // The ResponseType form returns the raw response. Its body is read here as OAuth2Response
        // and must hold a refresh token.
        assertTrue(client.login(alice, ResponseType.TOKEN).data().body<OAuth2Response>().refreshToken!!.isNotEmpty())
        assertEquals("alice@example.com", client.fetchUserInfo().data().email)
    }

    @Test
    fun updateProfile() = runTest {
        val client = signIn()
        assertEquals("Alice", client.updateProfile(UpdateProfileRequest(givenName = "Alice")).data().givenName)
        // A separate call reads the change back, so the server kept it rather than only echoing
        // it.
        assertEquals("Alice", client.fetchUserInfo().data().givenName)
    }

    @Test
    fun phoneVerifiedWithTheSentCode() = runTest {
        val client = signIn()
        val phone = "+4915112345678"
        client.sendOtp(SendOtpRequest(phone)).data()
        // The stub server records each code it sends by phone number, and the test reads the code
        // from there.
        client.verifyOtp(VerifyOtpRequest(phone, stub.second.sentOtps.getValue(phone))).data()
        assertTrue(client.fetchUserInfo().data().phoneNumberVerified)
    }

    @Test
    fun kycIsNoneThenTheSubmittedParts() = runTest {
        val client = signIn()
        assertNull(client.fetchMyKyc().data())
        val personal = PersonalInformation("Alice Example", "1990-01-31", "DE")
        client.submitKycPersonalInfo(personal).data()
        client.submitKycDocuments(DocumentInformation("PASSPORT", "C01X00T47")).data()
        // After the third part, the reply equals what fetchMyKyc returns, so each submit gives the
        // whole record.
        val kyc = client.submitKycAddressDetails(UpdateAddressDetailsRequest("Hauptstr. 1", "Berlin", "DE")).data()
        assertEquals(kyc, client.fetchMyKyc().data())
        assertEquals(personal, kyc.personalInformation)
        // The third-factor URL is built on the server's own host and port, so it starts with
        // serverUrl.
        assertTrue(client.fetchThirdFactorKycUrl().data().url.startsWith(serverUrl))
    }

    @Test
    fun countries() = runTest {
        // DE with +49 must be in the list, so the dial code has to be decoded too.
        assertTrue(signIn().fetchCountries().data().any { it.code == "DE" && it.dialCode == "+49" })
    }

    @Test
    fun passkeyRegisteredForTheOfferedChallenge() = runTest {
        val client = signIn()
        val options = Json.parseToJsonElement(client.fetchWebAuthnRegistrationOptions().data()).jsonObject
        val challenge = options.getValue("challenge").jsonPrimitive.content
        client.registerPublicKey(RegisterPublicKeyRequest(challenge, "key-1", "cHVibGlj")).data()
        // The first registration used up the challenge, so a second one with the same challenge is
        // refused.
        assertTrue(client.registerPublicKey(RegisterPublicKeyRequest(challenge, "key-2", "cHVibGlj")) is Result.Error)
    }

    @Test
    fun logoutEndsTheSession() = runTest {
        val client = signIn()
        client.logout().data()
        // Logout ended both tokens of the session on the server, so the 401 cannot be cured by a
        // refresh either.
        assertTrue(client.fetchUserInfo() is Result.Error)
    }

    @Test
    fun failuresBecomeErrorsWithAMessage() = runTest {
        val client = signIn()
        // The 401 reply's message becomes the Error text unchanged.
        assertEquals(Result.Error(InfoMessage.Error("Invalid username or password")), client.login(Credential(alice.username, "wrong")))
        // A 2xx body of another shape: the login options where the country list is expected.
        val misdirected = AuthClientImpl(appClient(), "$serverUrl/login-options?platform=DESKTOP&path=")
        assertEquals(Result.Error(InfoMessage.Error("OK")), misdirected.fetchCountries())
        val unreachable = AuthClientImpl(appClient(), "http://127.0.0.1:1")
        // A refused connection on port 1 still becomes an Error with non-empty text. The exact
        // text is not checked.
        assertTrue(((unreachable.fetchUserInfo() as Result.Error).message.text).isNotEmpty())
    }
}
