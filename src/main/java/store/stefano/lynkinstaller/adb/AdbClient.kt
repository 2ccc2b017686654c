package store.stefano.lynkinstaller.adb

import com.flyfishxu.kadb.Kadb
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking

/**
 * ADB client using the Kadb SDK.
 *
 * No native binaries required.
 */
class AdbClient {

    /**
     * Null whenever disconnected; every device call checks it first and returns exit code 127
     * without it.
     */
    private var connection: Kadb? = null
    private var connectedHost: String? = null
    private var connectedPort: Int = DEFAULT_PORT

    /** Whether an ADB connection is currently established. */
    val isConnected: Boolean get() = connection?.connectionCheck() == true

    /** Outcome of [prepare]. */
    sealed class PrepareResult {
        data class Ready(val path: String) : PrepareResult()
        data class MissingBinary(val abi: String) : PrepareResult()
    }

    /**
     * Prepares the ADB client. With the Kadb SDK there are no binaries to
     * extract, so this always succeeds immediately.
     */
    fun prepare(): PrepareResult = PrepareResult.Ready("Kadb SDK")

    /**
     * Pairs with a device using Android Wireless Debugging pairing.
     *
     * @return AdbResult with exitCode 0 on success, 1 on failure.
     */
    fun pair(
        host: String,
        port: Int,
        pairCode: String,
    ): AdbResult = try {
        // runBlocking holds the calling thread until pairing finishes.
        runBlocking { Kadb.pair(host, port, pairCode) }
        AdbResult(0, "Successfully paired to $host:$port")
    } catch (e: Exception) {
        AdbResult(1, e.message ?: "Pairing failed")
    }

    /**
     * Opens an ADB connection to the device.
     *
     * @return AdbResult with exitCode 0 on success, 1 on failure.
     */
    fun connect(
        host: String,
        port: Int = DEFAULT_PORT,
    ): AdbResult {
        // Drops any earlier connection first, so a failed connect leaves the client disconnected
        // rather than on the old host.
        disconnect()
        return try {
            connection = Kadb.create(host, port)
            // Recorded only after create succeeds, so deviceLabel never shows a host that failed
            // to connect.
            connectedHost = host
            connectedPort = port
            AdbResult(0, "connected to $host:$port")
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Connection failed")
        }
    }

    /** Closes the active ADB connection. */
    fun disconnect() {
        try {
            connection?.close()
        } catch (_: Exception) {}
        // Cleared even if close threw, so the client always reads as disconnected afterwards.
        connection = null
        // connectedPort is kept; deviceLabel ignores it once the host is null.
        connectedHost = null
    }

    /**
     * Executes a shell command on the connected device.
     *
     * Returns exit code 127 if not connected.
     */
    fun shell(vararg args: String): AdbResult {
        val adb = connection ?: return AdbResult(127, "ADB not connected")
        // Each argument is single-quoted (a ' inside becomes '\''), so the device shell passes it
        // on as one word, unchanged.
        val command = args.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
        return try {
            val response = adb.shell(command)
            val output = VehicleVinReader.cleanShellText(response.output)
                .replace("\n", "")
            AdbResult(response.exitCode, output)
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Shell failed")
        }
    }

    /**
     * Like [shell], but preserves line breaks in the device output.
     */
    fun shellRaw(vararg args: String): AdbResult {
        val adb = connection ?: return AdbResult(127, "ADB not connected")
        val command = args.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
        return try {
            val response = adb.shell(command)
            val output = response.output ?: ""
            // "a\r\nb\r\n" becomes "a\nb".
            AdbResult(response.exitCode, output.replace("\r", "").trimEnd())
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Shell failed")
        }
    }

    /**
     * Installs an APK file on the device.
     *
     * @param apk The APK file to install.
     */
    fun install(apk: File, vararg options: String): AdbResult {
        val adb = connection ?: return AdbResult(127, "ADB not connected")
        return try {
            // Any exception maps to exit code 1; 0 only means the call returned without throwing.
            adb.install(apk, *options)
            AdbResult(0, "Success")
        } catch (e: Exception) {
            AdbResult(1, e.message ?: "Install failed")
        }
    }

    /**
     * Writes file content to the device using base64 chunks via shell.
     *
     * Chunks are appended to a temporary file with `printf`, which is then
     * decoded with `base64 -d` (or `base64 --decode` as a fallback).
     */
    fun pushTextFile(remotePath: String, content: String): AdbResult {
        // Base64 output holds only letters, digits, +, / and =, so chunks can sit inside single
        // quotes without escaping; remotePath must not contain a single quote.
        val b64 = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
        val tmpPath = "$remotePath.b64"
        // Result ignored; the first chunk truncates the temp file with > anyway.
        shell("rm", "-f", tmpPath, remotePath)
        // A 3000-byte file encodes to 4000 characters and is sent in two commands. Empty content
        // yields no chunks, so no temp file exists and both decode attempts fail.
        b64.chunked(2000).forEachIndexed { index, chunk ->
            val append = if (index == 0) ">" else ">>"
            val result = shell(
                "sh", "-c",
                "printf '%s' '$chunk' $append '$tmpPath'",
            )
            // Stops at the first failed chunk, leaving a partial temp file on the device.
            if (!result.success) return result
        }
        // Decode, retrying with the long option form if the short one fails
        val decode = shell("sh", "-c", "base64 -d '$tmpPath' > '$remotePath' && rm -f '$tmpPath'")
        if (!decode.success) {
            // The failed first attempt may already have created the target file; this redirect
            // overwrites it.
            val decodeAlt = shell("sh", "-c", "base64 --decode '$tmpPath' > '$remotePath' && rm -f '$tmpPath'")
            if (!decodeAlt.success) return decodeAlt
        }
        return AdbResult(0, "pushed $remotePath")
    }

    /** Returns a display label for the connected device. */
    fun deviceLabel(): String = connectedHost?.let { "$it:$connectedPort" } ?: "unknown"

    companion object {
        const val DEFAULT_PORT = 5555
    }
}
