// A plain stand-in of the auth server that the library signs in to: the real sign-in service is not
// rebuilt. It keeps users, sessions and their state in memory, issues unsigned JWT-shaped tokens and
// serves the paths the clients call. Start: StubAuthServerKt PORT EMAIL:PASSWORD [EMAIL:PASSWORD …]
package calbelio.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import calbelio.core.data.MessageResponse
import calbelio.komposeauth.core.data.LoginOptionsResponse
import calbelio.komposeauth.core.data.OAuth2Response
import calbelio.komposeauth.core.data.REFRESH_TOKEN_PATH
import calbelio.komposeauth.core.data.RegisterPublicKeyRequest
import calbelio.komposeauth.core.domain.AuthUser
import calbelio.komposeauth.core.domain.Platform
import calbelio.komposeauth.core.domain.ResponseType
import calbelio.komposeauth.kyc.data.DocumentInformation
import calbelio.komposeauth.kyc.data.KycResponse
import calbelio.komposeauth.kyc.data.PersonalInformation
import calbelio.komposeauth.kyc.data.UpdateAddressDetailsRequest
import calbelio.komposeauth.kyc.data.UrlResponse
import calbelio.komposeauth.organization.data.CreateOrUpdateOrganizationRequest
import calbelio.komposeauth.organization.data.OrganizationResponse
import calbelio.komposeauth.user.data.Credential
import calbelio.komposeauth.user.data.ProfileResponse
import calbelio.komposeauth.user.data.SendOtpRequest
import calbelio.komposeauth.user.data.UpdateProfileRequest
import calbelio.komposeauth.user.data.VerifyOtpRequest

class StubUser(val email: String, val password: String) {
    val id: String = UUID.randomUUID().toString()
    var givenName: String? = null
    var familyName: String? = null
    var picture: String? = null
    var phoneNumber: String? = null
    var phoneNumberVerified = false
    var pendingOtp: VerifyOtpRequest? = null
    var personalInformation: PersonalInformation? = null
    var documentInformation: DocumentInformation? = null
    var addressDetails: UpdateAddressDetailsRequest? = null
    var passkeyChallenge: String? = null
    val passkeys = mutableListOf<RegisterPublicKeyRequest>()
    val organizations = LinkedHashMap<String, OrganizationResponse>()

    val kyc get() = if (personalInformation == null && documentInformation == null && addressDetails == null) null else
        KycResponse(if (kycVerified) "SUBMITTED" else "PENDING", personalInformation, documentInformation, addressDetails)
    val kycVerified get() = personalInformation != null && documentInformation != null && addressDetails != null

    fun profile() = ProfileResponse(id, email, givenName, familyName, picture, phoneNumber, listOf("USER"), kycVerified, phoneNumberVerified)
}

private class Session(val user: StubUser, val accessToken: String, val refreshToken: String)

private class HttpError(val status: HttpStatusCode, message: String) : Exception(message)

/** Users are given as EMAIL:PASSWORD. */
class StubAuthServer(users: List<String>) {
    private val users = users.map { it.split(":", limit = 2) }.associate { (email, password) -> email to StubUser(email, password) }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }
    private val countries = StubAuthServer::class.java.getResource("/countries.json")!!.readText()

    /** The one-time codes sent, by phone number, as printed to the console. */
    val sentOtps = ConcurrentHashMap<String, String>()

    private fun randomText() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun newSession(user: StubUser): OAuth2Response {
        val payload = json.encodeToString(AuthUser(user.id, user.email, user.givenName, user.familyName, user.picture.orEmpty(),
            listOf("ROLE_USER"), user.kycVerified, user.phoneNumberVerified))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val accessToken = listOf("""{"alg":"none","typ":"JWT"}""", payload).joinToString(".") { encoder.encodeToString(it.toByteArray()) } + "." + randomText()
        val session = Session(user, accessToken, randomText())
        sessions[accessToken] = session
        sessions[session.refreshToken] = session
        return OAuth2Response(accessToken, session.refreshToken)
    }

    private fun endSession(session: Session) {
        sessions.remove(session.accessToken)
        sessions.remove(session.refreshToken)
    }

    private fun ApplicationCall.session(): Session {
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        return token?.let { sessions[it] }?.takeIf { it.accessToken == token } ?: throw HttpError(HttpStatusCode.Unauthorized, "Sign in first")
    }

    private suspend inline fun <reified T> ApplicationCall.body(): T = try {
        json.decodeFromString<T>(receiveText())
    } catch (e: IllegalArgumentException) {
        throw HttpError(HttpStatusCode.BadRequest, "Unreadable request: ${e.message?.lineSequence()?.first()}")
    }

    private suspend inline fun <reified T> RoutingContext.reply(block: ApplicationCall.() -> T) {
        val (status, text) = try {
            HttpStatusCode.OK to json.encodeToString(call.block())
        } catch (e: HttpError) {
            if (e.status == HttpStatusCode.Unauthorized) call.response.header(HttpHeaders.WWWAuthenticate, "Bearer")
            e.status to json.encodeToString(MessageResponse(e.message!!))
        }
        call.respondText(text, ContentType.Application.Json, status)
    }

    /** The user's organization, or 404. */
    private fun StubUser.organization(id: String?) = organizations[id] ?: throw HttpError(HttpStatusCode.NotFound, "No organization $id")

    fun start(port: Int) = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            get("/login-options") {
                reply {
                    val platform = Platform.entries.find { it.name == request.queryParameters["platform"] }
                        ?: throw HttpError(HttpStatusCode.BadRequest, "Unknown platform ${request.queryParameters["platform"]}")
                    LoginOptionsResponse(platform, listOf("password", "passkey"))
                }
            }
            post("/login") {
                reply {
                    val credential = body<Credential>()
                    if (request.queryParameters["responseType"] != ResponseType.TOKEN.name) {
                        throw HttpError(HttpStatusCode.BadRequest, "Unsupported responseType ${request.queryParameters["responseType"]}")
                    }
                    val user = users[credential.username]?.takeIf { it.password == credential.password }
                        ?: throw HttpError(HttpStatusCode.Unauthorized, "Invalid username or password")
                    newSession(user)
                }
            }
            post(REFRESH_TOKEN_PATH) {
                reply {
                    val refreshToken = body<Map<String, String>>()["refreshToken"]
                    val session = refreshToken?.let { sessions[it] }?.takeIf { it.refreshToken == refreshToken }
                        ?: throw HttpError(HttpStatusCode.Unauthorized, "Invalid refresh token")
                    endSession(session)
                    newSession(session.user)
                }
            }
            get("/me") { reply { session().user.profile() } }
            post("/update-profile") {
                reply {
                    val request = body<UpdateProfileRequest>()
                    val user = session().user
                    request.givenName?.let { user.givenName = it }
                    request.familyName?.let { user.familyName = it }
                    request.picture?.let { user.picture = it }
                    user.profile()
                }
            }
            post("/send-otp") {
                reply {
                    val user = session().user
                    val phone = body<SendOtpRequest>().phoneNumber
                    if (!phone.matches(Regex("\\+[0-9]{6,15}"))) throw HttpError(HttpStatusCode.BadRequest, "Invalid phone number $phone")
                    val otp = (random.nextInt(900_000) + 100_000).toString()
                    user.pendingOtp = VerifyOtpRequest(phone, otp)
                    sentOtps[phone] = otp
                    println("One-time code for $phone: $otp")
                    MessageResponse("Code sent to $phone")
                }
            }
            post("/verify-otp") {
                reply {
                    val user = session().user
                    if (user.pendingOtp == null || user.pendingOtp != body<VerifyOtpRequest>()) {
                        throw HttpError(HttpStatusCode.BadRequest, "Wrong or expired code")
                    }
                    user.phoneNumber = user.pendingOtp!!.phoneNumber
                    user.phoneNumberVerified = true
                    user.pendingOtp = null
                    MessageResponse("Phone number ${user.phoneNumber} verified")
                }
            }
            get("/kyc") { reply { session().user.kyc ?: throw HttpError(HttpStatusCode.NotFound, "No KYC submitted") } }
            post("/kyc/personal-info") {
                reply { session().user.apply { personalInformation = body<PersonalInformation>() }.kyc!! }
            }
            post("/kyc/documents") {
                reply { session().user.apply { documentInformation = body<DocumentInformation>() }.kyc!! }
            }
            post("/kyc/address") {
                reply { session().user.apply { addressDetails = body<UpdateAddressDetailsRequest>() }.kyc!! }
            }
            get("/third-factor-kyc") {
                reply { UrlResponse("http://${request.host()}:${request.port()}/third-factor-kyc/${session().user.id}?session=${randomText()}") }
            }
            get("/countries.json") { call.respondText(countries, ContentType.Application.Json) }
            post("/webauthn/register/options") {
                reply {
                    val user = session().user
                    val challenge = randomText().also { user.passkeyChallenge = it }
                    json.parseToJsonElement("""{"challenge":"$challenge","rp":{"id":"${request.host()}"},"user":{"id":"${user.id}","name":"${user.email}"}}""")
                }
            }
            post("/webauthn/register") {
                reply {
                    val user = session().user
                    val request = body<RegisterPublicKeyRequest>()
                    if (user.passkeyChallenge == null || request.challenge != user.passkeyChallenge) {
                        throw HttpError(HttpStatusCode.BadRequest, "Unknown challenge")
                    }
                    user.passkeyChallenge = null
                    user.passkeys += request
                    MessageResponse("Passkey ${request.credentialId} registered")
                }
            }
            get("/logout") { reply { endSession(session()); MessageResponse("Signed out") } }
            post("/organizations") {
                reply {
                    val r = body<CreateOrUpdateOrganizationRequest>()
                    val user = session().user
                    val id = r.id?.also { user.organization(it) } ?: UUID.randomUUID().toString()
                    user.organizations[id] = OrganizationResponse(id, r.name)
                    MessageResponse("Organization $id ${if (r.id == null) "created" else "updated"}")
                }
            }
            get("/organizations") { reply { session().user.organizations.values.toList() } }
            get("/organizations/{id}") { reply { session().user.organization(parameters["id"]) } }
            delete("/organizations") {
                reply {
                    val user = session().user
                    val id = request.queryParameters["orgId"]
                    user.organization(id)
                    user.organizations.remove(id)
                    MessageResponse("Organization $id deleted")
                }
            }
        }
    }.start(wait = false)
}

/** Starts the stand-in on 127.0.0.1 and a free port; returns its URL and the server. */
fun startStubAuthServer(vararg users: String): Pair<String, StubAuthServer> {
    val stub = StubAuthServer(users.toList())
    val port = runBlocking { stub.start(0).engine.resolvedConnectors().first().port }
    return "http://127.0.0.1:$port" to stub
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: StubAuthServerKt PORT EMAIL:PASSWORD [EMAIL:PASSWORD …]" }
    StubAuthServer(args.drop(1)).start(args[0].toInt())
    println("Auth server stand-in on http://127.0.0.1:${args[0]}")
    Thread.currentThread().join()
}
