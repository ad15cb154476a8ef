package com.mirevia.mifitness.system

//--------------------------------------------------------------------------------------
//MiAuth
//Data class - application user authentication object
//--------------------------------------------------------------------------------------
data class MiAuth(
    var isAuthenticated: Boolean,
    var refreshToken: String,
    var accessToken: String,
    var idToken: String,
    var tokenEndpoint: String
)
