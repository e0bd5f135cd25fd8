/*
 * Declares the calls an app makes to the auth server: sign-in, profile, phone verification by
 * one-time code, KYC in three parts, countries, passkey registration and logout. Every call
 * returns Result, so failures arrive as Result.Error with a message instead of an exception.
 * AuthClientImplTest shows a wrong password, a 2xx body of the wrong shape and an unreachable
 * server each becoming an Error.
 */
package calbelio.komposeauth.login.domain

import io.ktor.client.statement.HttpResponse
import calbelio.core.domain.Result
import calbelio.komposeauth.core.data.CountryResponse
import calbelio.komposeauth.core.data.LoginOptionsResponse
import calbelio.komposeauth.core.data.OAuth2Response
import calbelio.komposeauth.core.data.RegisterPublicKeyRequest
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.kyc.data.DocumentInformation
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.kyc.data.PersonalInformation
import calbelio.komposeauth.kyc.data.UpdateAddressDetailsRequest
import calbelio.komposeauth.kyc.data.UrlResponse
import calbelio.komposeauth.user.data.Credential
import calbelio.komposeauth.user.data.ProfileResponse
import calbelio.komposeauth.user.data.SendOtpRequest
import calbelio.komposeauth.user.data.UpdateProfileRequest
import calbelio.komposeauth.user.data.VerifyOtpRequest

interface AuthClient {
    suspend fun fetchLoginConfig(platform: Platform): Result<LoginOptionsResponse>

    /**
     * This form decodes the token pair. The other form hands back the raw response for the caller
     * to read.
     */
    suspend fun login(credential: Credential): Result<OAuth2Response>

    suspend fun login(credential: Credential, responseType: ResponseType): Result<HttpResponse>

    suspend fun fetchUserInfo(): Result<ProfileResponse>

    suspend fun updateProfile(request: UpdateProfileRequest): Result<ProfileResponse>

    suspend fun sendOtp(request: SendOtpRequest): Result<HttpResponse>

    /**
     * This takes the number that sendOtp was given and the code sent to it. Afterwards,
     * fetchUserInfo reports phoneNumberVerified.
     */
    suspend fun verifyOtp(req: VerifyOtpRequest): Result<HttpResponse>

    /** Success(null) while no KYC has been submitted. */
    suspend fun fetchMyKyc(): Result<KycResponse?>

    /**
     * Each submit replies with the whole KYC record so far, not just the part sent.
     */
    suspend fun submitKycPersonalInfo(body: PersonalInformation): Result<KycResponse>

    suspend fun submitKycDocuments(body: DocumentInformation): Result<KycResponse>

    suspend fun submitKycAddressDetails(body: UpdateAddressDetailsRequest): Result<KycResponse>

    suspend fun fetchThirdFactorKycUrl(): Result<UrlResponse>

    suspend fun fetchCountries(): Result<List<CountryResponse>>

    /** The server's registration options, as the JSON text it sent. */
    suspend fun fetchWebAuthnRegistrationOptions(): Result<String>

    /**
     * The challenge must come from fetchWebAuthnRegistrationOptions. A second registration with
     * the same challenge fails.
     */
    suspend fun registerPublicKey(request: RegisterPublicKeyRequest): Result<HttpResponse>

    /**
     * After this succeeds, the old session's calls such as fetchUserInfo fail.
     */
    suspend fun logout(): Result<HttpResponse>
}
