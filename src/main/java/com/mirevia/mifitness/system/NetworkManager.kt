/*
 * Reports connectivity changes to the caller through the `result` callback, as a connected flag
 * plus a ConnectionType. On API 28 and above, register attaches a default-network callback to
 * ConnectivityManager; below that, it registers a broadcast receiver for connectivity-change
 * broadcasts. `result` must be assigned before register is called, and unregister takes the same
 * version branch to detach whichever listener register attached. The companion's getIPAddress is
 * independent of that state and returns the first matching local address.
 */
package com.mirevia.mifitness.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Class used to validate the network connectivity at background.
 *
 * */
class NetworkManager(context: Context) {

    /**
     * The same context is used to register and unregister the receiver, because a receiver can
     * only be unregistered from the context that registered it.
     */
    private var mContext: Context = context
    /**
     * Assigned only on the API 28+ path of register, so calling unregister on that path before
     * register throws UninitializedPropertyAccessException.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    /**
     * Receives (true, Wifi), (true, Cellular) or (false, null); it is lateinit, so any event that
     * arrives before it is assigned throws.
     */
    lateinit var result: (status: Boolean, type: ConnectionType?) -> Unit

    /**
     * Pre-API 28 path: every active network whose type is not Wi-Fi is reported as Cellular, and
     * having no active network is reported as (false, null).
     */
    private val networkChangeReceiver: BroadcastReceiver = object:BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                if(activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                    result(true, ConnectionType.Wifi)
                else{
                    result(true, ConnectionType.Cellular)
                }
            }else{
                result(false, null)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun register(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cm: ConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            // Only the case with no network is reported here; a current network is reported when
            // the callback below first fires.
            if(activeNetwork == null){
                result(false, null)
            }
            networkCallback = object : ConnectivityManager.NetworkCallback(){
                override fun onLost(network: Network) {
                    super.onLost(network)
                    result(false, null)
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    // Any network that has no Wi-Fi transport, Ethernet included, is reported as
                    // Cellular.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        result(true, ConnectionType.Wifi)
                    else
                        result(true, ConnectionType.Cellular)
                }
            }
            cm.registerDefaultNetworkCallback(networkCallback)
        }else {
            val filter = IntentFilter()
            // This is the value of ConnectivityManager.CONNECTIVITY_ACTION, written out as a
            // literal.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            mContext.registerReceiver(networkChangeReceiver, filter)
        }
    }

    fun unregister(){

        // Must match the version test in register, so that the same kind of listener is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cm: ConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(networkCallback)
            return
        }
        mContext.unregisterReceiver(networkChangeReceiver)

    }

    companion object{
        /**
         * Walks the interfaces and their addresses in enumeration order, skips loopback, and
         * returns the first address of the requested family. An address counts as IPv4 when it has
         * no ':'. For example, "fe80::1%wlan0" with useIPv4 false yields "FE80::1".
         */
        fun getIPAddress(useIPv4: Boolean): String {
            try {
                val interfaces: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs: List<InetAddress> =
                        Collections.list(intf.getInetAddresses())
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr: String = addr.getHostAddress()
                            val isIPv4 = sAddr.indexOf(':') < 0
                            if (useIPv4) {
                                if (isIPv4) return sAddr
                            } else {
                                if (!isIPv4) {
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0) sAddr.uppercase(Locale.getDefault()) else sAddr.substring(
                                        0,
                                        delim
                                    ).uppercase(Locale.getDefault())
                                }
                            }
                        }
                    }
                }
            } catch (exc: Exception) {
            }
            // Reached when no address matches or when enumeration throws.
            return ""
        }
    }
}
