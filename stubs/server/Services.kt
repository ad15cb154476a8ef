// Stand-in for the identity server, tenant lookup, global configuration and service API that can't be had here.
package com.mirevia.mifitness.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.Period

/** Tenant lookup, global configuration, and each tenant's service API, mobile API and content. */
internal object Services {

    /** GET /api/user/GetTenant?username=EMAIL with a client-credentials token: the tenant code as plain text. */
    fun getTenant(call: Call, issuer: String) {
        if (call.path != "/api/user/GetTenant") notFound()
        call.only("GET")
        verify(call.bearer)?.takeIf { it.str("iss") == issuer && "identityapi" in scopes(it) }
            ?: fail(401, "invalid_token", "needs an unexpired identityapi token from $issuer")
        val username = call.q("username") ?: fail(400, "invalid_request", "username is required")
        val u = user(username) ?: fail(404, "not_found", "no user $username")
        call.send(200, u.tenant.toByteArray(), "text/plain; charset=utf-8")
    }

    /** GET /account/get?tenantCode=CODE&api-version=3.0 (web service provider) or 4.0 (mobile provider). */
    fun globalConfig(call: Call) {
        if (call.path != "/account/get") notFound()
        call.only("GET")
        val t = tenant(call.q("tenantCode")) ?: fail(404, "not_found", "no tenant ${call.q("tenantCode")}")
        val provider = when (call.q("api-version")) {
            "3.0" -> t.ServiceProvider
            "4.0" -> t.MobileServiceProvider
            else -> fail(400, "invalid_request", "api-version must be 3.0 or 4.0")
        }
        val data = mapOf("AcrConfigs" to t.AcrConfigs, "ContentProvider" to t.ContentProvider,
            "IdentityProvider" to t.IdentityProvider, "ServiceProvider" to provider)
        call.json(mapOf("Data" to data, "Error" to null, "Status" to 200, "TimeStamp" to Instant.now().toString()))
    }

    /** Requests to a tenant's service provider, mobile provider or content provider. */
    fun tenantHosts(call: Call) {
        for (t in data.tenants) {
            call.under(t.ServiceProvider)?.let { return serviceApi(call, t, it) }
            call.under(t.MobileServiceProvider)?.let { return mobileApi(call, t, it) }
        }
        content(call)
    }

    /** The path below [base] when the request is for base's host and under its path. */
    private fun Call.under(base: String): String? {
        val uri = URI(base)
        return if (host == uri.host && path.startsWith(uri.path + "/")) path.substring(uri.path.length) else null
    }

    /** The user whose access token came with the request, who must belong to tenant [t]. */
    private fun Call.tenantUser(t: TenantEntry): UserEntry {
        val claims = verify(bearer)?.takeIf { it.str("iss") in ISSUERS && it.str("aud") == "webapi" && "webapi" in scopes(it) }
            ?: fail(401, "invalid_token", "needs an unexpired user access token")
        val u = user(claims.str("sub")) ?: fail(401, "invalid_token", "the token is not a user's")
        if (!u.tenant.equals(t.code, ignoreCase = true)) fail(401, "invalid_token", "${u.email} is not in tenant ${t.code}")
        return u
    }

    private fun serviceApi(call: Call, t: TenantEntry, rest: String) = when (rest) {
        "/account/sysusers" -> {
            val u = call.only("GET").tenantUser(t)
            val userName = call.q("userName")
            if (call.q("osType").isNullOrBlank() || userName.isNullOrBlank() || !call.hasQ("ipAddress")) {
                fail(400, "invalid_request", "osType, userName and ipAddress are required")
            }
            if (!userName.equals(u.preferred_username, true) && !userName.equals(u.email, true)) {
                fail(403, "forbidden", "userName $userName is not the token's user")
            }
            call.json(loginConfiguration(t, u))
        }
        "/HealthAndWellbeing/FitnessReport/SaveReport" -> {
            val u = call.only("POST").tenantUser(t)
            val items = parse(call.body).takeIf { it.isJsonArray }?.asJsonArray
                ?: fail(400, "invalid_request", "the body must be a JSON array of measurements")
            val reports = items.map { e ->
                val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "invalid_request", "each measurement must be an object")
                val name = o.str("MeasurementName")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_request", "MeasurementName is required")
                val value = o.int("MeasurementValue") ?: fail(400, "invalid_request", "MeasurementValue must be an integer")
                val date = o.str("ReportDate")?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
                    ?: fail(400, "invalid_request", "ReportDate must be yyyy-MM-dd")
                Report(u.email, t.code, name, value, date)
            }
            StubServer.keepReports(reports)
            call.json(mapOf("Status" to 200, "Saved" to reports.size))
        }
        "/Common/PushNotification/Post" -> {
            val u = call.only("POST").tenantUser(t)
            val o = parse(call.body).takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "invalid_request", "the body must be a JSON object")
            val token = o.str("deviceToken")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_request", "deviceToken is required")
            if (o.int("userId") == null) fail(400, "invalid_request", "userId must be an integer")
            if (o.has("platform") && !o["platform"].isJsonNull && o.str("platform") == null) fail(400, "invalid_request", "platform must be a string")
            StubServer.keepDeviceToken(u.email, token)
            call.json(mapOf("Status" to 200))
        }
        else -> notFound()
    }

    private fun mobileApi(call: Call, t: TenantEntry, rest: String) {
        if (rest != "/profile") notFound()
        val u = call.only("GET").tenantUser(t)
        call.json(mapOf("data" to mapOf("personalInfo" to personalInfo(u))))
    }

    /** GET {ContentProvider}{imageUrl}/{encryptDbSchemaCode}: the user's avatar. */
    private fun content(call: Call) {
        val known = data.users.any { u ->
            val t = tenant(u.tenant)
            t != null && URI(t.ContentProvider).host == call.host && call.path == "${u.imageUrl}/${t.encryptDbSchemaCode}"
        }
        if (!known) notFound()
        call.only("GET").send(200, avatar, "image/png") // one placeholder picture for everyone
    }

    private fun loginConfiguration(t: TenantEntry, u: UserEntry): Map<String, Any> {
        val joined = "${u.dateOfAppointment}T00:00:00"
        val tenantRecord = data.tenantDefaults.deepCopy().apply { t.tenant.entrySet().forEach { (k, v) -> add(k, v) } }
        return mapOf(
            "encryptDbSchemaCode" to t.encryptDbSchemaCode,
            "permissionStr" to t.permissionStr,
            "sysUser" to mapOf("ActivationCode" to "", "Admin" to ("Admin" in u.roles), "Blocked" to false,
                "DateCreated" to joined, "DbSchemaCode" to t.code.lowercase(), "Deleted" to false,
                "DesignationName" to u.designation, "EmployeeCode" to u.employeeCode, "FirstLogon" to false,
                "FirstName" to u.name.substringBefore(' '), "ImagePath" to u.imageUrl, "IsTrialAccount" to false,
                "Password" to "", "SeccureAnswer" to "", "SecureQuestion" to "", "UserCode" to u.employeeCode,
                "UserName" to u.preferred_username, "UserType" to 1),
            "tenant" to tenantRecord,
            "userConfiguration" to mapOf("CreatedBy" to 1, "CreatedDate" to joined, "EmployeeCode" to u.employeeCode,
                "LanguageCode" to "en", "SysCulture" to "en-GB", "TimeZoneId" to 0, "UpdatedBy" to 1,
                "UpdatedDate" to joined, "UserConfigId" to u.employeeCode)
        )
    }

    private fun personalInfo(u: UserEntry): Map<String, Any> {
        val today = LocalDate.now()
        val levels = listOf("Company", "Division", "Department")
        return mapOf(
            "age" to Period.between(LocalDate.parse(u.dateOfBirth), today).years,
            "dateOfAppointment" to u.dateOfAppointment, "dateOfBirth" to u.dateOfBirth, "designation" to u.designation,
            "employeeId" to u.employeeCode.toString(), "employeeName" to u.name, "imageUrl" to u.imageUrl, "number" to u.phone,
            "orgLevels" to levels.indices.associate { "level${it + 1}" to mapOf("levelName" to levels[it], "orgEntity" to u.orgLevels[it]) },
            "serviceYears" to Period.between(LocalDate.parse(u.dateOfAppointment), today).years
        )
    }

    private fun parse(body: String) = runCatching { JsonParser.parseString(body) }.getOrNull()
        ?: fail(400, "invalid_request", "the body is not JSON")

    /** An integer-valued member, or null when missing or not an integer. */
    private fun JsonObject.int(name: String): Int? = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        ?.let { runCatching { it.asBigDecimal.intValueExact() }.getOrNull() }
}
