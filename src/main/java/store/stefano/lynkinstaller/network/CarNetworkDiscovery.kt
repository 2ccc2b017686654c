package store.stefano.lynkinstaller.network

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections

import store.stefano.lynkinstaller.Strings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Finds the vehicle with an open ADB port on the local network. */
class CarNetworkDiscovery {

    data class DiscoveryResult(
        val host: String,
        val method: Method,
    ) {
        enum class Method { GATEWAY, NETWORK_NEIGHBORS, SUBNET_SCAN }
    }

    /**
     * Discovery order:
     * 1. Host device on the subnet (gateway)
     * 2. Other devices on the vehicle network (ARP neighbors)
     * 3. Full subnet scan (last resort)
     * Only a vehicle with an open ADB port is accepted – not the phone itself.
     */
    suspend fun discover(
        adbPort: Int = DEFAULT_ADB_PORT,
        onLog: (String) -> Unit,
    ): DiscoveryResult? = withContext(Dispatchers.IO) {
        onLog(Strings.logNetworkCheckStart)

        val subnets = collectSubnetContexts()
        if (subnets.isEmpty()) {
            onLog(Strings.logNoLocalIp)
            return@withContext null
        }

        // Subnets are tried in turn; the first hit returns and a miss falls through to the next
        // subnet.
        for (ctx in subnets) {
            onLog(Strings.logNetworkSubnet.format(ctx.localIp))

            val gateway = ctx.gateway
            if (gateway != null) {
                onLog(Strings.logGatewayFound.format(gateway))
                if (isPortOpen(gateway, adbPort)) {
                    onLog(Strings.logAdbReachable.format(gateway, adbPort))
                    return@withContext DiscoveryResult(gateway, DiscoveryResult.Method.GATEWAY)
                }
                onLog(Strings.logGatewayUnreachable.format(gateway, adbPort))
            }

            // Connect attempts here can add hosts to the ARP table that collectNeighborIps reads
            // next, so this must run first.
            wakeNeighbors(ctx, adbPort)

            val neighbors = collectNeighborIps(ctx)
            if (neighbors.isNotEmpty()) {
                onLog(Strings.logNetworkNeighbors.format(neighbors.size, adbPort))
                neighbors.forEach { onLog(Strings.logNetworkNeighbor.format(it)) }

                probeHosts(neighbors, adbPort, onLog).firstOrNull()?.let { host ->
                    onLog(Strings.logVehicleFoundNeighbors.format(host, adbPort))
                    return@withContext DiscoveryResult(host, DiscoveryResult.Method.NETWORK_NEIGHBORS)
                }
                onLog(Strings.logNeighborsNoAdb.format(adbPort))
            } else {
                onLog(Strings.logNetworkNoNeighbors)
            }

            onLog(Strings.logScanSubnet.format(ctx.localIp, adbPort))
            scanSubnet(ctx, adbPort, onLog).firstOrNull()?.let { host ->
                onLog(Strings.logVehicleFoundScan.format(host, adbPort))
                return@withContext DiscoveryResult(host, DiscoveryResult.Method.SUBNET_SCAN)
            }
        }

        null
    }

    internal data class SubnetContext(
        val localIp: String,
        val gateway: String? = null,
    )

    internal fun collectSubnetContexts(): List<SubnetContext> {
        val byPrefix = mutableMapOf<String, SubnetContext>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                    val ip = addr.hostAddress ?: continue
                    // Link-local addresses are skipped.
                    if (ip.startsWith("169.254.")) continue
                    val prefix = subnetPrefix(ip) ?: continue
                    // Only the first address per /24 prefix is kept, so guessGateway runs once per
                    // subnet.
                    byPrefix.getOrPut(prefix) {
                        SubnetContext(
                            localIp = ip,
                            gateway = guessGateway(ip),
                        )
                    }
                }
            }
        } catch (_: Exception) {
        }

        return byPrefix.values.toList()
    }

    private fun guessGateway(localIp: String): String? {
        val prefix = subnetPrefix(localIp) ?: return null
        // Prefers whichever of .1 and .254 answers on port 80 or ADB within 80 ms, otherwise falls
        // back to .1, so the result is null only for a malformed address.
        return listOf("$prefix.1", "$prefix.254").firstOrNull { gw ->
            isPortOpen(gw, 80, 80) || isPortOpen(gw, DEFAULT_ADB_PORT, 80)
        } ?: listOf("$prefix.1", "$prefix.254").first()
    }

    internal fun collectNeighborIps(ctx: SubnetContext): List<String> {
        val ips = LinkedHashSet<String>()

        ctx.gateway?.let { gw ->
            if (isSameSubnet(gw, ctx.localIp) && gw != ctx.localIp) ips.add(gw)
        }

        readArpTable()
            .filter { isSameSubnet(it, ctx.localIp) && it != ctx.localIp }
            .forEach { ips.add(it) }

        // Sorts numerically by last octet, so .9 comes before .10; a non-numeric octet sorts as 0.
        return ips.sortedBy { it.split('.').last().toIntOrNull() ?: 0 }
    }

    private fun readArpTable(): List<String> {
        val ips = LinkedHashSet<String>()
        try {
            val os = System.getProperty("os.name").lowercase()
            val cmd = if (os.contains("win")) {
                arrayOf("arp", "-a")
            } else {
                arrayOf("arp", "-an")
            }
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // Output is read fully before waitFor so a full pipe cannot stall the process.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()

            val ipRegex = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
            for (match in ipRegex.findAll(output)) {
                val ip = match.value
                // Any dotted quad in the output is taken, including the local address;
                // collectNeighborIps removes that one.
                if (ip.startsWith("224.") || ip.endsWith(".255") || ip == "0.0.0.0") continue
                ips.add(ip)
            }
        } catch (_: Exception) {
        }
        return ips.toList()
    }

    internal suspend fun wakeNeighbors(ctx: SubnetContext, adbPort: Int) {
        coroutineScope {
            val prefix = subnetPrefix(ctx.localIp) ?: return@coroutineScope
            val own = ctx.localIp.substringAfterLast('.').toIntOrNull() ?: return@coroutineScope
            val targets = LinkedHashSet<String>()
            ctx.gateway?.let { targets.add(it) }
            for (host in 1..WAKE_HOST_RANGE) {
                if (host == own) continue
                targets.add("$prefix.$host")
            }
            // Results are ignored and up to 64 hosts are contacted at once, with no permit limit.
            targets.map { ip ->
                async(Dispatchers.IO) {
                    isPortOpen(ip, adbPort, WAKE_TIMEOUT_MS)
                    isPortOpen(ip, 80, WAKE_TIMEOUT_MS)
                }
            }.awaitAll()
        }
    }

    private suspend fun probeHosts(
        hosts: List<String>,
        port: Int,
        onLog: (String) -> Unit,
    ): List<String> = coroutineScope {
        // With 48 permits and a 400 ms timeout, a 253-host scan takes at most about 6 rounds,
        // roughly 2.4 s.
        val semaphore = Semaphore(MAX_PARALLEL_PROBES)
        val found = Collections.synchronizedList(mutableListOf<String>())

        hosts.map { host ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    if (isPortOpen(host, port)) {
                        // onLog is called from several IO threads at once.
                        onLog(Strings.logOpenAdbPort.format(host, port))
                        found.add(host)
                    }
                }
            }
        }.awaitAll()

        // Completion order varies, so sorting gives a stable lowest-octet-first result.
        found.distinct().sortedBy { it.split('.').last().toIntOrNull() ?: 0 }
    }

    private suspend fun scanSubnet(
        ctx: SubnetContext,
        port: Int,
        onLog: (String) -> Unit,
    ): List<String> = coroutineScope {
        val prefix = subnetPrefix(ctx.localIp) ?: return@coroutineScope emptyList()
        val own = ctx.localIp.substringAfterLast('.').toIntOrNull() ?: return@coroutineScope emptyList()
        // Hosts .1 to .254 except the local one, 253 addresses.
        val ips = (1..254).filter { it != own }.map { "$prefix.$it" }
        probeHosts(ips, port, onLog)
    }

    private fun subnetPrefix(ip: String): String? {
        val parts = ip.split('.')
        // Every address is treated as a /24, whatever the interface's real netmask.
        if (parts.size != 4) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}"
    }

    private fun isSameSubnet(ip: String, localIp: String): Boolean {
        val prefix = subnetPrefix(localIp) ?: return false
        // The trailing dot keeps 192.168.1.x from matching 192.168.10.x.
        return ip.startsWith("$prefix.")
    }

    internal fun isPortOpen(host: String, port: Int, timeoutMs: Int = PORT_TIMEOUT_MS): Boolean {
        // Refusal, timeout or an unresolvable host all count as closed; use always closes the
        // socket.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        const val DEFAULT_ADB_PORT = 5555
        private const val PORT_TIMEOUT_MS = 400
        private const val WAKE_TIMEOUT_MS = 120
        private const val WAKE_HOST_RANGE = 64
        private const val MAX_PARALLEL_PROBES = 48
    }
}
