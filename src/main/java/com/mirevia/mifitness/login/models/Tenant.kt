/*
 * Holds one tenant's account, site, trial and single sign-on settings as plain immutable values,
 * with equality, copy and toString generated from every constructor property.
 */
package com.mirevia.mifitness.login.models

/**
 * Dates stay raw strings, and four properties are typed Any, so callers must check or cast them
 * before use.
 */
data class Tenant(
    val Active: Boolean,
    val ConnectionString: Any,
    val CreatedBy: Int,
    val CreatedDate: String,
    val DatabaseName: String,
    val Deleted: Boolean,
    val DomainName: String,
    val Email: String,
    val EndDate: String,
    val IsCustomDomain: Boolean,
    val IsGlobalInstance: Boolean,
    val IsTrial: Boolean,
    val IsWizardCompleted: Boolean,
    val LegislativeCode: String,
    val LogoImagePath: Any,
    val NoOfUsers: Int,
    val PaypalId: String,
    val Remarks: String,
    val SitePhysicalPath: Any,
    val SiteUrl: String,
    val SsoDelegatedGatewayUrl: Any,
    val SsoEnabled: Boolean,
    val SubDomainName: String,
    val SubDomainUrl: String,
    val TenantCodeName: String,
    val TenantId: Int,
    val TenantName: String,
    val TrialPeriod: Int,
    val Verified: Boolean
)
