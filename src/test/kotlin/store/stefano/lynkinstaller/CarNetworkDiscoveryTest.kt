/*
 * Holds one CarNetworkDiscovery and calls its port probe and its gateway filter directly, with
 * fixed loopback addresses.
 */
package store.stefano.lynkinstaller

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import store.stefano.lynkinstaller.network.CarNetworkDiscovery
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.SubnetContext

/** The search's own steps, on loopback only: discover() itself probes real subnets and is run in stubs/start.sh. */
class CarNetworkDiscoveryTest {
    private val discovery = CarNetworkDiscovery()

    @Test
    fun `a probe sees an open ADB port and not a closed one`() {
        // ServerSocket(0) takes a free port. Once use closes the socket, that same port is known
        // to be closed.
        val port = ServerSocket(0).use { server ->
            assertTrue(discovery.isPortOpen("127.0.0.1", server.localPort))
            server.localPort
        }
        assertFalse(discovery.isPortOpen("127.0.0.1", port))
    }

    @Test
    fun `the gateway counts as a network device only on the local subnet and when it is not this machine`() {
        assertEquals(listOf("127.0.0.1"), discovery.collectNeighborIps(SubnetContext("127.0.0.9", "127.0.0.1")))
        assertEquals(emptyList<String>(), discovery.collectNeighborIps(SubnetContext("127.0.0.9", "127.0.0.9")))
        assertEquals(emptyList<String>(), discovery.collectNeighborIps(SubnetContext("127.0.0.9", "127.0.1.1")))
    }
}
