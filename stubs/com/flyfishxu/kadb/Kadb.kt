// Stand-in for the Kadb ADB client library (com.flyfishxu.kadb), which the registry here does not
// serve. It has only the members AdbClient calls and hands the ADB work on to dadb; dadb cannot
// pair, so pair sends the code in plain text to the vehicle stand-in's pairing port.
package com.flyfishxu.kadb

import dadb.AdbKeyPair
import dadb.AdbShellResponse
import dadb.Dadb
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class Kadb private constructor(private val dadb: Dadb) : AutoCloseable {

    /** True while the ADB handshake holds; dadb connects again after a dropped socket. */
    fun connectionCheck(): Boolean = try {
        dadb.supportsFeature("shell_v2")
        true
    } catch (_: Exception) {
        false
    }

    fun shell(command: String): AdbShellResponse = dadb.shell(command)

    fun install(apk: File, vararg options: String) = dadb.install(apk, *options)

    override fun close() = dadb.close()

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5000

        /** Connects at once; throws when the device cannot be reached or refuses the handshake. */
        fun create(host: String, port: Int): Kadb {
            val dadb = Dadb.create(host, port, AdbKeyPair.readDefault(), CONNECT_TIMEOUT_MS)
            try {
                // dadb connects lazily; asking for a feature makes it open the connection now.
                dadb.supportsFeature("shell_v2")
            } catch (e: Exception) {
                dadb.close()
                throw IOException("Cannot connect to $host:$port: ${e.message ?: e.javaClass.simpleName}", e)
            }
            return Kadb(dadb)
        }

        fun pair(host: String, port: Int, pairingCode: String) {
            val reply = Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = CONNECT_TIMEOUT_MS
                socket.getOutputStream().write("$pairingCode\n".toByteArray())
                socket.getInputStream().bufferedReader().readLine()
            }
            if (reply != "OK") throw IOException("Pairing rejected by $host:$port")
        }
    }
}
