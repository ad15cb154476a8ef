// Stand-in for the identity server, tenant lookup, global configuration and service API that can't be had here.
package com.mirevia.mifitness.stubserver

import java.util.concurrent.ConcurrentHashMap

/** The two OpenID Connect issuers: discovery, sign-in page, token, userinfo and end session. */
internal object Identity {
    private const val CODE_SECONDS = 120L
    private const val REFRESH_SECONDS = 30L * 24 * 3600
    private val USER_SCOPES = StubServer.APP_SCOPE.split(' ').toSet()
    /** Parameters of the authorization request the sign-in form carries along as hidden fields. */
    private val HIDDEN = listOf("client_id", "redirect_uri", "response_type", "scope", "state", "nonce",
        "code_challenge", "code_challenge_method", "acr_values")

    /** An authorization code or refresh token: who it was issued to and for what. */
    private class Grant(
        val issuer: String, val clientId: String, val email: String, val scope: String, val expiresAt: Long,
        val redirectUri: String = "", val challenge: String = "", val nonce: String? = null
    )

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()

    fun handle(call: Call, issuer: String) = when (call.path) {
        "/.well-known/openid-configuration" -> call.only("GET").json(discovery(issuer))
        "/connect/authorize" -> authorize(call.only("GET", "POST"), issuer)
        "/connect/token" -> token(call.only("POST"), issuer)
        "/connect/userinfo" -> userinfo(call.only("GET"), issuer)
        "/connect/endsession" -> endSession(call.only("GET"), issuer)
        else -> notFound()
    }

    private fun discovery(iss: String) = mapOf(
        "issuer" to iss,
        "authorization_endpoint" to "$iss/connect/authorize",
        "token_endpoint" to "$iss/connect/token",
        "userinfo_endpoint" to "$iss/connect/userinfo",
        "end_session_endpoint" to "$iss/connect/endsession",
        "jwks_uri" to "$iss/.well-known/openid-configuration/jwks",
        "scopes_supported" to USER_SCOPES + "identityapi",
        "response_types_supported" to listOf("code"),
        "grant_types_supported" to listOf("authorization_code", "refresh_token", "client_credentials"),
        "subject_types_supported" to listOf("public"),
        "id_token_signing_alg_values_supported" to listOf("HS256"),
        "code_challenge_methods_supported" to listOf("S256"),
        "token_endpoint_auth_methods_supported" to listOf("client_secret_post", "none")
    )

    /** GET shows the sign-in page; POST (the page's form) checks the password and redirects with a code. */
    private fun authorize(call: Call, issuer: String) {
        val post = call.method == "POST"
        val p: (String) -> String? = if (post) call::f else call::q // first value: AppAuth's own nonce
        val client = client(p("client_id")) ?: page(400, "Unknown client_id.")
        val redirect = p("redirect_uri")
        if (redirect == null || redirect !in client.redirectUris) page(400, "redirect_uri is not registered for this client.")
        if (p("response_type") != "code") page(400, "Only response_type=code is supported.")
        val scope = p("scope").orEmpty().split(' ').filter { it.isNotEmpty() }
        if ("openid" !in scope || !USER_SCOPES.containsAll(scope)) page(400, "The scope must include openid and only: $USER_SCOPES.")
        val challenge = p("code_challenge")
        if (challenge.isNullOrEmpty() || p("code_challenge_method") != "S256") page(400, "PKCE with S256 is required.")
        val hidden = HIDDEN.mapNotNull { name -> p(name)?.let { name to it } }
        if (!post) return call.html(200, signInPage(call.path, hidden, p("login_hint").orEmpty(), null))

        val email = p("email").orEmpty()
        val user = user(email)
        val acr = p("acr_values").orEmpty().split(' ').filter { ':' in it }
            .associate { it.substringBefore(':') to it.substringAfter(':') }
        val error = when {
            user == null || user.password != p("password") -> "Wrong email or password."
            acr["tenant"] != null && !acr["tenant"].equals(user.tenant, ignoreCase = true) ->
                "This account does not belong to tenant ${acr["tenant"]}."
            acr["idp"] != null && acr["idp"] != tenant(user.tenant)?.AcrConfigs?.get("Idp")?.asString ->
                "This account cannot sign in through ${acr["idp"]}."
            else -> null
        }
        if (error != null || user == null) return call.html(200, signInPage(call.path, hidden, email, error))
        val code = randomToken()
        codes[code] = Grant(issuer, client.id, user.email, scope.joinToString(" "), now() + CODE_SECONDS, redirect, challenge, p("nonce"))
        call.redirect(withQuery(redirect, "code" to code, "state" to p("state")))
    }

    private fun signInPage(action: String, hidden: List<Pair<String, String>>, email: String, error: String?) = buildString {
        append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n<h1>Sign in</h1>\n")
        if (error != null) append("<p class=\"error\">${esc(error)}</p>\n")
        append("<form method=\"post\" action=\"${esc(action)}\">\n")
        hidden.forEach { (name, value) -> append("<input type=\"hidden\" name=\"$name\" value=\"${esc(value)}\">\n") }
        append("<label>Email <input type=\"email\" name=\"email\" value=\"${esc(email)}\"></label>\n")
        append("<label>Password <input type=\"password\" name=\"password\"></label>\n")
        append("<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n")
    }

    private fun token(call: Call, issuer: String) {
        val client = client(call.f("client_id")) ?: fail(400, "invalid_client", "unknown client_id")
        val secret = call.f("client_secret")
        if (secret != null && secret != client.secret) fail(400, "invalid_client", "wrong client_secret")
        val result: Map<String, Any> = when (call.f("grant_type")) {
            "client_credentials" -> {
                if (secret == null) fail(400, "invalid_client", "client_credentials needs the client_secret")
                val scope = call.f("scope") ?: "identityapi"
                if (scope.split(' ').any { it != "identityapi" }) fail(400, "invalid_scope", "only identityapi can be asked for")
                val iat = now()
                val access = sign(mapOf("iss" to issuer, "sub" to client.id, "aud" to "identityapi", "client_id" to client.id,
                    "iat" to iat, "exp" to iat + StubServer.ACCESS_TOKEN_SECONDS, "scope" to scope))
                mapOf("access_token" to access, "expires_in" to StubServer.ACCESS_TOKEN_SECONDS, "scope" to scope, "token_type" to "Bearer")
            }
            "authorization_code" -> {
                val grant = codes.remove(call.f("code").orEmpty()) ?: fail(400, "invalid_grant", "unknown or already used code")
                when {
                    grant.expiresAt < now() -> "the code has expired"
                    grant.issuer != issuer || grant.clientId != client.id -> "the code was issued to another client"
                    grant.redirectUri != call.f("redirect_uri") -> "redirect_uri does not match the authorization request"
                    s256(call.f("code_verifier").orEmpty()) != grant.challenge -> "code_verifier does not match the code_challenge"
                    else -> null
                }?.let { fail(400, "invalid_grant", it) }
                issue(issuer, client.id, user(grant.email) ?: fail(400, "invalid_grant", "user is gone"), grant.scope, grant.nonce)
            }
            "refresh_token" -> {
                val token = call.f("refresh_token").orEmpty()
                val grant = refreshTokens[token] ?: fail(400, "invalid_grant", "unknown, used or revoked refresh token")
                if (grant.issuer != issuer || grant.clientId != client.id) fail(400, "invalid_grant", "the refresh token was issued to another client")
                if (grant.expiresAt < now() || !refreshTokens.remove(token, grant)) fail(400, "invalid_grant", "the refresh token has expired or was used")
                issue(issuer, client.id, user(grant.email) ?: fail(400, "invalid_grant", "user is gone"), grant.scope, null)
            }
            else -> fail(400, "unsupported_grant_type", "grant_type ${call.f("grant_type")} is not supported")
        }
        call.json(result)
    }

    /** A user's token response; the access token expires ACCESS_TOKEN_SECONDS after [iat] (epoch seconds). */
    fun issue(issuer: String, clientId: String, user: UserEntry, scope: String, nonce: String?, iat: Long = now()): Map<String, Any> {
        val exp = iat + StubServer.ACCESS_TOKEN_SECONDS
        val scopes = scope.split(' ')
        val out = linkedMapOf<String, Any>()
        out["access_token"] = sign(mapOf("iss" to issuer, "sub" to user.email, "aud" to "webapi", "client_id" to clientId,
            "iat" to iat, "exp" to exp, "scope" to scope, "tenant_code" to user.tenant))
        if ("openid" in scopes) out["id_token"] = sign(mapOf("iss" to issuer, "sub" to user.email, "aud" to listOf(clientId),
            "iat" to iat, "exp" to exp, "nonce" to nonce, "name" to user.name, "preferred_username" to user.preferred_username,
            "tenant_code" to user.tenant, "employee_code" to user.employeeCode.toString()))
        if ("offline_access" in scopes) out["refresh_token"] = randomToken().also {
            refreshTokens[it] = Grant(issuer, clientId, user.email, scope, iat + REFRESH_SECONDS)
        }
        out["expires_in"] = StubServer.ACCESS_TOKEN_SECONDS
        out["token_type"] = "Bearer"
        out["scope"] = scope
        return out
    }

    private fun userinfo(call: Call, issuer: String) {
        val claims = verify(call.bearer)?.takeIf { it.str("iss") == issuer && "openid" in scopes(it) }
            ?: fail(401, "invalid_token", "needs an unexpired openid access token from $issuer")
        val u = user(claims.str("sub")) ?: fail(401, "invalid_token", "the token is not a user's")
        call.json(mapOf("employee_code" to u.employeeCode.toString(), "name" to u.name, "preferred_username" to u.preferred_username,
            "role" to u.roles, "sub" to u.email, "tenant_code" to u.tenant))
    }

    /** Revokes the user's refresh tokens at this issuer and returns to the app. */
    private fun endSession(call: Call, issuer: String) {
        val claims = verify(call.q("id_token_hint"), checkExpiry = false)?.takeIf { it.str("iss") == issuer }
            ?: page(400, "id_token_hint is missing or was not issued here.")
        val aud = claims["aud"].let { if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString else it.asString }
        val target = call.q("post_logout_redirect_uri")
        if (target != null && target !in (client(aud)?.postLogoutRedirectUris ?: emptyList())) {
            page(400, "post_logout_redirect_uri is not registered for this client.")
        }
        val email = claims.str("sub").orEmpty()
        refreshTokens.entries.removeIf { it.value.issuer == issuer && it.value.email.equals(email, ignoreCase = true) }
        if (target == null) call.html(200, "<!DOCTYPE html>\n<html><body><p>You are signed out.</p></body></html>\n")
        else call.redirect(withQuery(target, "state" to call.q("state")))
    }
}
