/*
 * Decides whether a host is permitted, either by exact match against plain entries or by a prefix
 * comparison against CIDR entries parsed once at construction. Malformed CIDR entries are dropped
 * without error. isAllowed runs on the IO dispatcher because resolving the host may block.
 */
package io.seltario.apps.connector

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prüft, ob ein Host in der Allowlist steht.
 *
 * Erlaubte Einträge:
 *  * Hostname oder Adresse (exakter Vergleich)
 *  * CIDR-Bereich (z.B. 192.0.2.0/24) – Vergleich der Adressbytes über die
 *    Präfixlänge
 *
 * Eine leere Liste erlaubt nichts.
 */
class AllowlistChecker(entries: List<String>) {
    private data class Subnet(val base: ByteArray, val prefixLen: Int)
    private val plainHosts: Set<String> = entries.filterNot { it.contains("/") }.toSet()
    private val subnets: List<Subnet> = entries
        .filter { it.contains("/") }
        .mapNotNull { entry ->
            val parts = entry.split("/", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            runCatching {
                // Any failure, including a non-numeric prefix that makes toInt throw, is caught by
                // runCatching and drops the entry.
                val addr = InetAddress.getByName(parts[0]).address
                Subnet(addr, parts[1].toInt())
            }.getOrNull()
        }
    private val isEmpty: Boolean = entries.isEmpty()

    suspend fun isAllowed(host: String): Boolean = withContext(Dispatchers.IO) {
        if (isEmpty) return@withContext false
        if (host in plainHosts) return@withContext true
        val target = runCatching { InetAddress.getByName(host).address }.getOrNull()
            ?: return@withContext false
        subnets.any { matchesSubnet(target, it) }
    }

    private fun matchesSubnet(addr: ByteArray, subnet: Subnet): Boolean {
        // An IPv4 address never matches an IPv6 subnet, or the reverse, because their byte lengths
        // differ.
        if (addr.size != subnet.base.size) return false
        // Präfixlänge außerhalb der Adressbreite passt nie
        if (subnet.prefixLen !in 0..addr.size * 8) return false
        val full = subnet.prefixLen / 8
        val rem = subnet.prefixLen % 8
        for (i in 0 until full) if (addr[i] != subnet.base[i]) return false
        if (rem > 0) {
            // Example: /20 gives full=2 and rem=4, so the mask is 0xF0. Two whole bytes are
            // compared, then the top four bits of the third.
            val mask = (0xFF shl (8 - rem)) and 0xFF
            if ((addr[full].toInt() and mask) != (subnet.base[full].toInt() and mask)) return false
        }
        return true
    }
}
