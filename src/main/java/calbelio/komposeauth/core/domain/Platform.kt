package calbelio.komposeauth.core.domain

enum class Platform { DESKTOP }

/** How the login endpoint answers: TOKEN returns the token pair as JSON. */
enum class ResponseType { TOKEN }
