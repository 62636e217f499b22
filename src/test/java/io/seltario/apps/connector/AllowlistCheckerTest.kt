/*
 * Builds AllowlistChecker from entry strings and calls its suspending isAllowed once per host.
 * Plain entries match only the identical string, case-sensitive; CIDR entries compare prefix bits
 * within one address family; an empty list or an unreadable entry allows nothing.
 */
package io.seltario.apps.connector

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AllowlistCheckerTest {
    private fun allowed(entries: List<String>, vararg hosts: String) =
        hosts.map { runBlocking { AllowlistChecker(entries).isAllowed(it) } }

    @Test
    fun emptyListAndUnreadableEntriesAllowNothing() {
        assertEquals(listOf(false), allowed(emptyList(), "127.0.0.1"))
        assertEquals(listOf(false, false), allowed(listOf("127.0.0.0/x", "nicht da/24"), "127.0.0.1", "127.0.0.0/x"))
    }

    @Test
    fun plainEntriesMatchOnlyTheSameString() {
        assertEquals(listOf(true, false, false), allowed(listOf("hub.local", "127.0.0.1"), "hub.local", "HUB.LOCAL", "127.000.000.001"))
    }

    @Test
    fun cidrEntriesMatchThePrefixBitsOfTheSameAddressFamily() {
        assertEquals(listOf(true, true, false), allowed(listOf("192.0.2.0/24"), "192.0.2.1", "192.0.2.255", "192.0.3.1"))
        assertEquals(listOf(true, false), allowed(listOf("10.1.176.0/20"), "10.1.191.255", "10.1.192.0"))
        assertEquals(listOf(true, false), allowed(listOf("0.0.0.0/0", "::/0"), "198.51.100.7", "hub.invalid"))
        assertEquals(listOf(false, true), allowed(listOf("::1/128"), "127.0.0.1", "::1"))
        assertEquals(listOf(false), allowed(listOf("192.0.2.0/33"), "192.0.2.1"))
    }
}
