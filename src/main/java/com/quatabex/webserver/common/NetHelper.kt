/*
 * Lists the IPv4 addresses of every network interface and chooses one of them as the LAN address
 * or as the loopback address. getLocalNetAddresses keeps only addresses whose text matches a
 * strict dotted-quad pattern. getFirstLanAddress sorts the non-loopback addresses as text, prefers
 * one containing "192.168." and then maps that string back to its InetAddress.
 */
package com.quatabex.webserver.common

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Enumeration
import java.util.regex.Pattern

object NetHelper {

    private val IPV4_PATTERN = Pattern.compile("^(" + "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" +
            "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])" + ")$")

    private fun isIPv4Address(input: String): Boolean {
        return IPV4_PATTERN.matcher(input).matches()
    }

    fun getFirstLanAddress(): InetAddress {
        val addresses = getLocalNetAddresses()
        val addressStrings = getIPAddresses(addresses).toMutableList()
        val worldAddress = getFirstLanAddress(addressStrings)

        for (address in addresses) {
            if (address.hostAddress == worldAddress) return address
        }

        // Only reached if no text matched; an empty list throws here.
        return addresses[0]
    }

    fun getLoopbackAddress(): InetAddress {
        val addresses = getLocalNetAddresses()
        for (address in addresses) {
            if (address.isLoopbackAddress) return address
        }
        // Thrown when no interface reports an IPv4 loopback address, including when listing
        // interfaces failed.
        throw Exception("Miss LoopbackAddress!")
    }

    private fun getIPAddresses(addresses: List<InetAddress>): List<String> {
        val hostAddresses = mutableListOf<String>()

        for (address in addresses) {
            if (!address.isLoopbackAddress) {
                val hostAddress = address.hostAddress
                hostAddresses.add(hostAddress!!)
            }
        }

        return hostAddresses
    }

    private fun getFirstLanAddress(addressStrings: MutableList<String>): String {
        Collections.sort(addressStrings)

        var firstLanAddress: String? = null

        for (address in addressStrings) {
            if (address.contains("192.168.")) {
                firstLanAddress = address
                break
            }
        }

        // With no match the smallest string wins; with no non-loopback address at all, indexing
        // [0] throws.
        return firstLanAddress ?: addressStrings[0]
    }

    fun getLocalNetAddresses(): List<InetAddress> {
        val addresses = mutableListOf<InetAddress>()
        var ifaces: Enumeration<NetworkInterface>? = null
        try {
            ifaces = NetworkInterface.getNetworkInterfaces()
        } catch (e: SocketException) {
            // A listing failure is only printed, so callers receive an empty list.
            e.printStackTrace()
        }

        if (ifaces != null) {
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    val hostAddress = addr.hostAddress

                    if (isIPv4Address(hostAddress!!)) addresses.add(addr)
                }
            }
        }
        return addresses
    }
}
