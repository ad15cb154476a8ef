package com.mirevia.mifitness.system

//--------------------------------------------------------------------------------------
//ConnectionType
//Enumeration - type of connection (WIFI or MOBILE)
//--------------------------------------------------------------------------------------
enum class ConnectionType {
    /**
     * Declaration order sets ordinals: Wifi is 0, Cellular is 1.
     */
    Wifi, Cellular
}
