/*
 * Drives an ADB session that pairs with and connects to a device over the network, installs or
 * removes the store package, grants its permissions and app-ops, and can hand an auth session to
 * the installed app, sending each command and its output to the onLog callback. All device work
 * goes through one AdbClient, so its connection state carries over from connect to later calls
 * such as the no-argument readVehicleVin. installStore and uninstallStore both connect first, then
 * read the current Android user and act on that user and on the next user id, which the code calls
 * the passenger. prepareAdb, pair, connect, installStore and uninstallStore return null on success
 * or a user-facing error string; readVehicleVin returns the VIN or null.
 */
package store.stefano.lynkinstaller.adb

import java.io.File
import store.stefano.lynkinstaller.Strings
import store.stefano.lynkinstaller.auth.AuthSessionPayload
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

class LynkStoreInstaller(private val onLog: (String) -> Unit) {

    /**
     * The single client whose isConnected flag is read by connect, the host-taking readVehicleVin
     * and logConnectionReady.
     */
    private val adb = AdbClient()
    private val apkProvider = StoreApkProvider()

    /**
     * Returns null once the client is ready, or a message naming the ABI the SDK could not be set
     * up for.
     */
    fun prepareAdb(): String? =
        when (val result = adb.prepare()) {
            is AdbClient.PrepareResult.Ready -> {
                log("$ adb (Kadb SDK: ${result.path})")
                null
            }
            is AdbClient.PrepareResult.MissingBinary ->
                "ADB SDK could not be initialized (${result.abi})"
        }

    fun pair(host: String, pairPort: String, pairCode: String): String? {
        // A non-numeric pairing port fails at once with code 1, before the device is contacted.
        val port = pairPort.toIntOrNull()
            ?: return Strings.errorPairingFailed.format(1)
        // The pairing code is masked so it never reaches the log.
        log("$ adb pair $host:$pairPort ******")
        val result = adb.pair(host, port, pairCode)
        log(result.output)
        // Output containing "success" in any case counts as paired even when the result flag is
        // false.
        return if (result.success || result.output.contains("success", ignoreCase = true)) {
            null
        } else {
            Strings.errorPairingFailed.format(result.exitCode)
        }
    }

    /**
     * Tries the given port, then the default port, and succeeds as soon as isConnected accepts
     * either result. A non-numeric port such as "abc" falls back to DEFAULT_PORT but is still
     * logged as "host:abc".
     */
    fun connect(host: String, port: String = "5555"): String? {
        val adbPort = port.toIntOrNull() ?: AdbClient.DEFAULT_PORT
        val serial = deviceSerial(host, port)
        log("$ adb connect $serial")
        var connectResult = adb.connect(host, adbPort)
        log(connectResult.output)
        if (isConnected(connectResult)) {
            logConnectionReady(serial)
            return null
        }

        // Second attempt on AdbClient.DEFAULT_PORT; if the first port was already the default,
        // this repeats the same connection.
        log("$ adb connect $host")
        connectResult = adb.connect(host, AdbClient.DEFAULT_PORT)
        log(connectResult.output)
        if (isConnected(connectResult)) {
            logConnectionReady(host)
            return null
        }

        return Strings.errorAdbNotConnected.format(host)
    }

    fun installStore(
        host: String,
        port: String = "5555",
        authSession: AuthSessionPayload? = null,
    ): String? {
        // Any connect error is returned unchanged and nothing is downloaded.
        connect(host, port)?.let { return it }
        val serial = deviceSerial(host, port)

        log(Strings.logStoreDownloadStart)
        // The progress callback picks the format without a version when the label is null or
        // blank.
        when (val result = apkProvider.prepare { percent, versionLabel ->
            val line =
                if (versionLabel.isNullOrBlank()) Strings.logStoreDownloadProgress.format(percent)
                else Strings.logStoreDownloadProgressVersion.format(percent, versionLabel)
            log(line)
        }) {
            is StoreApkProvider.PrepareResult.Error ->
                return Strings.errorStoreApkDownload.format(result.message)
            is StoreApkProvider.PrepareResult.Ready -> {
                val apk = result.file
                // Whole MiB by integer division: 5,500,000 bytes / 1024 = 5371, then / 1024 = 5.
                log(Strings.logStoreDownloadDone.format(apk.length() / 1024 / 1024))
                logConnectionReady(serial)

                // The user id is needed for --user and for the per-user grants below; without it
                // the install stops.
                val user = getCurrentUser() ?: return Strings.errorAndroidUser
                log("$ adb install --user $user -r -g ${apk.absolutePath}")
                var installResult = adb.install(apk, "--user", user.toString(), "-r", "-g")
                log(installResult.output)
                // As with pair, output containing "Success" also counts. On failure the install is
                // retried without --user, and only a second failure returns an error with that
                // attempt's exit code.
                if (!installResult.success &&
                    !installResult.output.contains("Success", ignoreCase = true)
                ) {
                    log(Strings.logFallbackInstall)
                    installResult = adb.install(apk, "-r", "-g")
                    log(installResult.output)
                    if (!installResult.success &&
                        !installResult.output.contains("Success", ignoreCase = true)
                    ) {
                        return Strings.errorInstallFailed.format(installResult.exitCode)
                    }
                }

                // These steps only log. Grant failures, an unknown VIN and an empty pm path do not
                // change the result.
                grantStorePermissions(user, apk)
                readVehicleVin(logResult = true)
                verifyInstall()

                // Only when a session is supplied. A failed transfer returns the log string as the
                // error even though the package stays installed.
                if (authSession != null) {
                    if (!transferAuthSession(authSession, user)) {
                        return Strings.logAuthTransferFailed
                    }
                }
            }
        }

        return null
    }

    /**
     * Runs mkdir, push, chmod and an activity launch in that order. Failure of mkdir, push or
     * launch logs and returns false at once, so later steps are skipped.
     */
    private fun transferAuthSession(session: AuthSessionPayload, androidUserId: Int): Boolean {
        val json = AuthSessionTransfer.toJson(session)
        val dir = AuthSessionTransfer.remoteBootstrapDir(androidUserId)
        val path = AuthSessionTransfer.remoteBootstrapPath(androidUserId)

        log(Strings.logAuthTransferStart)
        log("$ adb shell mkdir -p $dir")
        val mkdir = adb.shell("mkdir", "-p", dir)
        if (!mkdir.success) {
            log(mkdir.output.ifBlank { Strings.logNoOutput })
            log(Strings.logAuthTransferFailed)
            return false
        }

        log("$ adb push $path")
        val push = adb.pushTextFile(path, json)
        log(push.output.ifBlank { Strings.logNoOutput })
        if (!push.success) {
            log(Strings.logAuthTransferFailed)
            return false
        }
        // The chmod result is neither logged nor checked.
        adb.shell("chmod", "664", path)

        // -W makes am start wait until the launch completes before the shell call returns.
        val launchCmd = arrayOf(
            "am",
            "start",
            "-W",
            "--user",
            androidUserId.toString(),
            "-n",
            "${StoreApkProvider.STORE_PACKAGE}/.LoginActivity",
        )
        // This log line is written separately from launchCmd, so both must be changed together.
        log("$ adb shell am start -W --user $androidUserId -n ${StoreApkProvider.STORE_PACKAGE}/.LoginActivity")
        val launch = adb.shell(*launchCmd)
        log(launch.output.ifBlank { Strings.logNoOutput })
        if (!launch.success) {
            log(Strings.logAuthTransferFailed)
            return false
        }
        log(Strings.logAuthTransferDone)
        return true
    }

    /**
     * Removes the package for the current user and, if present, for the passenger user. The final
     * check uses pm path without --user, and any remaining install returns error code 1.
     */
    fun uninstallStore(host: String, port: String = "5555"): String? {
        connect(host, port)?.let { return it }
        val serial = deviceSerial(host, port)
        logConnectionReady(serial)

        val user = getCurrentUser() ?: return Strings.errorAndroidUser
        val pkg = StoreApkProvider.STORE_PACKAGE
        uninstallForUserIfInstalled(user, pkg)

        // The passenger is the next user id, for example current user 10 gives passenger 11.
        val passenger = user + 1
        if (isPackageInstalledForUser(passenger, pkg)) {
            log(Strings.logUninstallPassenger.format(passenger))
            uninstallForUser(passenger, pkg)
        }

        verifyUninstall(pkg)
        if (isPackageInstalled(pkg)) {
            return Strings.errorUninstallFailed.format(1)
        }

        return null
    }

    /**
     * Connects only when the client is not already connected. A failed connect returns null, the
     * same value as an unreadable VIN.
     */
    fun readVehicleVin(host: String, port: String = "5555", logResult: Boolean = false): String? {
        if (!adb.isConnected) {
            connect(host, port)?.let { return null }
        }
        return readVehicleVin(logResult)
    }

    fun readVehicleVin(logResult: Boolean = false): String? {
        // The reader gets this class's log, so its own commands show up in the same stream.
        val vin = VehicleVinReader.readViaAdb(adb, ::log)
        if (vin != null) {
            if (logResult) log(Strings.logVin.format(vin))
            return vin
        }
        if (logResult) log(Strings.logVinUnknown)
        return null
    }

    /**
     * For output "10" or "Current user: 10", the digit run "10" gives 10. Output with no digits
     * gives null.
     */
    private fun getCurrentUser(): Int? {
        log("$ adb shell am get-current-user")
        val result = adb.shell("am", "get-current-user")
        log(result.output)
        // The user id is the first run of digits in the output.
        return result.output.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() }.toIntOrNull()
    }

    /**
     * The order is REQUEST_INSTALL_PACKAGES first, then every permission the APK requests, then
     * the remaining APP_OPS. filterNot keeps REQUEST_INSTALL_PACKAGES from being set twice.
     */
    private fun grantStorePermissions(userId: Int, apk: File) {
        val pkg = StoreApkProvider.STORE_PACKAGE
        val permissions = apkProvider.requestedPermissions(apk)
        log(Strings.logGrantPermissionsStart.format(permissions.size, userId))
        grantAppOp(userId, pkg, "REQUEST_INSTALL_PACKAGES")
        permissions.forEach { permission -> grantPermission(userId, pkg, permission) }
        StoreApkProvider.APP_OPS.filterNot { it == "REQUEST_INSTALL_PACKAGES" }
            .forEach { op -> grantAppOp(userId, pkg, op) }

        // The passenger user gets the same sequence, but only when the package is already
        // installed for that user.
        val passenger = userId + 1
        if (isPackageInstalledForUser(passenger, pkg)) {
            log(Strings.logGrantPermissionsPassenger.format(passenger))
            grantAppOp(passenger, pkg, "REQUEST_INSTALL_PACKAGES")
            permissions.forEach { permission -> grantPermission(passenger, pkg, permission) }
            StoreApkProvider.APP_OPS.filterNot { it == "REQUEST_INSTALL_PACKAGES" }
                .forEach { op -> grantAppOp(passenger, pkg, op) }
        }
    }

    private fun grantPermission(userId: Int, pkg: String, permission: String) {
        log("$ adb shell pm grant --user $userId $pkg $permission")
        val result =
            adb.shell("pm", "grant", "--user", userId.toString(), pkg, permission)
        val message = result.output.trim()
        // Blank output counts as success. Other output is logged unless isBenignGrantOutput
        // accepts it, and it never stops the remaining grants.
        if (message.isNotBlank() && !isBenignGrantOutput(message)) {
            log(Strings.logGrantFailed.format(permission, message))
        }
    }

    private fun grantAppOp(userId: Int, pkg: String, op: String) {
        log("$ adb shell cmd appops set --user $userId $pkg $op allow")
        val result =
            adb.shell("cmd", "appops", "set", "--user", userId.toString(), pkg, op, "allow")
        val message = result.output.trim()
        if (message.isNotBlank() && !isBenignGrantOutput(message)) {
            log(Strings.logAppopFailed.format(op, message))
        }
    }

    private fun isPackageInstalledForUser(userId: Int, pkg: String): Boolean {
        val result =
            adb.shell("pm", "path", "--user", userId.toString(), pkg)
        // Both exit code 0 and a "package:" line are required, so a zero exit with empty output
        // still means not installed.
        return result.exitCode == 0 && result.output.contains("package:")
    }

    /**
     * A plain case-insensitive substring test; for example "Permission already granted" matches on
     * both "already" and "granted".
     */
    private fun isBenignGrantOutput(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("granted") || lower.contains("already") || lower.contains("success")
    }

    /**
     * Logs the pm path output only; the install result does not depend on it.
     */
    private fun verifyInstall() {
        log("$ adb shell pm path ${StoreApkProvider.STORE_PACKAGE}")
        val verify = adb.shell("pm", "path", StoreApkProvider.STORE_PACKAGE)
        log(verify.output.ifBlank { Strings.logNoOutput })
    }

    /**
     * Logs a notice and skips pm uninstall when the package is absent for that user.
     */
    private fun uninstallForUserIfInstalled(userId: Int, pkg: String) {
        if (!isPackageInstalledForUser(userId, pkg)) {
            log(Strings.logUninstallNotInstalled.format(userId))
            return
        }
        log(Strings.logUninstallStart.format(pkg, userId))
        uninstallForUser(userId, pkg)
    }

    /**
     * The uninstall output is logged but not checked; success is judged later by
     * isPackageInstalled.
     */
    private fun uninstallForUser(userId: Int, pkg: String) {
        log("$ adb shell pm uninstall --user $userId $pkg")
        val result = adb.shell("pm", "uninstall", "--user", userId.toString(), pkg)
        log(result.output.ifBlank { Strings.logNoOutput })
    }

    private fun verifyUninstall(pkg: String) {
        log(Strings.logUninstallVerify)
        log("$ adb shell pm path $pkg")
        val verify = adb.shell("pm", "path", pkg)
        log(verify.output.ifBlank { Strings.logNoOutput })
    }

    /**
     * Unlike isPackageInstalledForUser, this passes no --user, so pm applies its own default user.
     */
    private fun isPackageInstalled(pkg: String): Boolean {
        val result = adb.shell("pm", "path", pkg)
        return result.exitCode == 0 && result.output.contains("package:")
    }

    /**
     * Logs the client's device label and warns when the client reports no live connection for the
     * serial.
     */
    private fun logConnectionReady(serial: String) {
        log("$ adb devices (connected: ${adb.deviceLabel()})")
        if (!adb.isConnected) {
            log(Strings.logDeviceNotListed.format(serial))
        }
    }

    /**
     * Any one of three signals is enough: the result flag, "connected" in the output, or the
     * client's own connection state.
     */
    private fun isConnected(result: AdbResult): Boolean =
        result.success || result.output.contains("connected", ignoreCase = true) || adb.isConnected

    /**
     * Built from the raw port text, for example "host:5555".
     */
    private fun deviceSerial(host: String, port: String): String = "$host:$port"

    private fun log(line: String) = onLog(line)
}
