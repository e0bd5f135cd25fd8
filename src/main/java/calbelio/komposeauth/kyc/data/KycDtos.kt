package calbelio.komposeauth.kyc.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonalInformation(val fullName: String, val dateOfBirth: String, val nationality: String)

@Serializable
data class DocumentInformation(val documentType: String, val documentNumber: String)

@Serializable
data class UpdateAddressDetailsRequest(val address: String, val city: String, val countryCode: String)

/** The parts submitted so far; status is "PENDING" until all three are in, then "SUBMITTED". */
@Serializable
data class KycResponse(
    val status: String,
    val personalInformation: PersonalInformation? = null,
    val documentInformation: DocumentInformation? = null,
    val addressDetails: UpdateAddressDetailsRequest? = null,
)

@Serializable
data class UrlResponse(val url: String)
