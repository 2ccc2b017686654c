/*
 * Runs a desktop Compose window that finds a car on the local network, connects to it over ADB,
 * and installs or removes a store app on it. The content lambda keeps all UI state in remembered
 * MutableState objects and passes those objects into private helpers. The helpers launch
 * coroutines in the composition scope, run blocking work on Dispatchers.IO, and report back
 * through setBusy and appendLog. Installing runs a fixed chain: login check, connect, VIN read or
 * manual entry, VIN binding, then the install itself. A failing step puts its error in the status
 * and ends the chain. Discovery fills the host field; it starts on its own after ADB preparation
 * succeeds, or when connect, install or uninstall is tried with an empty host.
 */
package store.stefano.lynkinstaller

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.adb.VehicleVinReader
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.network.CarNetworkDiscovery
import store.stefano.lynkinstaller.screens.ConfirmUninstallDialog
import store.stefano.lynkinstaller.screens.InstallScreen
import store.stefano.lynkinstaller.screens.LoginDialog
import store.stefano.lynkinstaller.screens.VinDialog

internal object LynkInstallerApp {
    /**
     * Writes the busy flag and the status text in one call, so each step of a task updates both
     * together. Long tasks call it with true before a step and with false plus a result or error
     * message when they stop.
     */
    private fun setBusy(
        busyState: androidx.compose.runtime.MutableState<Boolean>,
        statusState: androidx.compose.runtime.MutableState<String>,
        value: Boolean,
        newStatus: String
    ) {
        busyState.value = value
        statusState.value = newStatus
    }

    /**
     * Appends one line to the log, adding no leading newline while the log is blank. For example,
     * log "a" plus line "b" gives "a\nb", while a whitespace-only log plus "b" becomes just "b".
     * Callers include callbacks running on IO threads (discovery progress and the installer's
     * logger), so the write is posted to Dispatchers.Swing rather than done in place.
     */
    private fun appendLog(
        scope: kotlinx.coroutines.CoroutineScope,
        logTextState: androidx.compose.runtime.MutableState<String>,
        line: String
    ) {
        scope.launch(Dispatchers.Swing) {
            val current = logTextState.value
            logTextState.value = if (current.isBlank()) line else "$current\n$line"
        }
    }

    /**
     * Scans on an IO thread for a car answering on the ADB port. On success it writes the found
     * host into the host field and names the method that matched in the status. Progress lines
     * from the scan go to the log. With auto set, a failed scan only changes the status, which the
     * startup scan uses; a manual scan also logs the failure.
     */
    private fun runDiscover(
        scope: kotlinx.coroutines.CoroutineScope,
        portState: androidx.compose.runtime.MutableState<String>,
        busyState: androidx.compose.runtime.MutableState<Boolean>,
        statusState: androidx.compose.runtime.MutableState<String>,
        discovery: CarNetworkDiscovery,
        logTextState: androidx.compose.runtime.MutableState<String>,
        hostState: androidx.compose.runtime.MutableState<String>,
        auto: Boolean = false
    ) {
        // Blank port text falls back to "5555", and text that is not a number falls back to
        // DEFAULT_ADB_PORT. For example, " 5037 " gives 5037, while "abc" makes toIntOrNull return
        // null and the default is used.
        val adbPort = portState.value.trim().ifBlank { "5555" }.toIntOrNull() ?: CarNetworkDiscovery.DEFAULT_ADB_PORT
        scope.launch {
            setBusy(busyState, statusState, true, Strings.statusScanning)
            val result = withContext(Dispatchers.IO) {
                discovery.discover(adbPort) { appendLog(scope, logTextState, it) }
            }
            if (result != null) {
                hostState.value = result.host
                // The when has no else branch, so it must cover every discovery method; a new
                // method needs a new branch and status string here.
                val methodName = when (result.method) {
                    CarNetworkDiscovery.DiscoveryResult.Method.GATEWAY -> Strings.discoveryMethodGateway
                    CarNetworkDiscovery.DiscoveryResult.Method.NETWORK_NEIGHBORS -> Strings.discoveryMethodNeighbors
                    CarNetworkDiscovery.DiscoveryResult.Method.SUBNET_SCAN -> Strings.discoveryMethodSubnet
                }
                setBusy(busyState, statusState, false, Strings.statusCarFound.format("${result.host} ($methodName)"))
            } else {
                setBusy(busyState, statusState, false, Strings.statusCarNotFound)
                if (!auto) {
                    appendLog(scope, logTextState, Strings.statusCarNotFound)
                }
            }
        }
    }

    /**
     * Connects to the host and port in the fields and shows the outcome as the status. A non-null
     * result from connect is the error message to show, and null means success. The port is passed
     * on as trimmed text; unlike discovery, it is not parsed here.
     */
    private fun runConnect(
        scope: kotlinx.coroutines.CoroutineScope,
        hostState: androidx.compose.runtime.MutableState<String>,
        portState: androidx.compose.runtime.MutableState<String>,
        logTextState: androidx.compose.runtime.MutableState<String>,
        busyState: androidx.compose.runtime.MutableState<Boolean>,
        statusState: androidx.compose.runtime.MutableState<String>,
        discovery: CarNetworkDiscovery,
        installer: LynkStoreInstaller
    ) {
        val h = hostState.value.trim()
        val p = portState.value.trim().ifBlank { "5555" }

        // With no host there is nothing to connect to, so a scan starts instead and returns. The
        // user has to press connect again once the scan has filled the host field.
        if (h.isEmpty()) {
            appendLog(scope, logTextState, Strings.errorHostRequired)
            runDiscover(scope, portState, busyState, statusState, discovery, logTextState, hostState)
            return
        }

        scope.launch {
            setBusy(busyState, statusState, true, Strings.statusConnecting)
            val error = withContext(Dispatchers.IO) { installer.connect(h, p) }
            if (error != null) {
                setBusy(busyState, statusState, false, error)
            } else {
                setBusy(busyState, statusState, false, Strings.statusConnected.format(h, p))
            }
        }
    }

    // Reads the VIN from the vehicle; if that fails, suspends until the user enters it in the VIN dialog.
    private suspend fun resolveVin(
        installer: LynkStoreInstaller,
        vinErrorState: androidx.compose.runtime.MutableState<String?>,
        vinContinuationState: androidx.compose.runtime.MutableState<((String?) -> Unit)?>,
        showVinDialogState: androidx.compose.runtime.MutableState<Boolean>,
        h: String,
        p: String
    ): String? {
        val readVin = withContext(Dispatchers.IO) { installer.readVehicleVin(h, p, logResult = true) }
        // A null or blank reading counts as a failed read and falls through to manual entry.
        if (!readVin.isNullOrBlank()) {
            return readVin
        }
        // The coroutine stays suspended until the stored callback is invoked. The VIN dialog's
        // confirm passes a normalized VIN, and its cancel passes null, which makes resolveVin
        // return null.
        return suspendCancellableCoroutine { cont ->
            vinErrorState.value = null
            // The isActive check turns a second call, or a call after cancellation, into a no-op,
            // so the continuation is resumed at most once.
            vinContinuationState.value = { value -> if (cont.isActive) cont.resume(value) }
            showVinDialogState.value = true
            // If the waiting coroutine is cancelled, the dialog is hidden and the callback
            // dropped, so a later confirm finds no callback to invoke.
            cont.invokeOnCancellation {
                showVinDialogState.value = false
                vinContinuationState.value = null
            }
        }
    }

    /**
     * Runs the whole install chain for the host in the fields. Each step sets its own status, and
     * any failure stops the chain with that failure's message. Busy stays true from connecting
     * through installing, including while the VIN dialog waits for input.
     */
    private fun runInstall(
        auth: AuthManager,
        scope: kotlinx.coroutines.CoroutineScope,
        pendingInstallState: androidx.compose.runtime.MutableState<Boolean>,
        loginErrorState: androidx.compose.runtime.MutableState<String?>,
        showLoginState: androidx.compose.runtime.MutableState<Boolean>,
        hostState: androidx.compose.runtime.MutableState<String>,
        portState: androidx.compose.runtime.MutableState<String>,
        logTextState: androidx.compose.runtime.MutableState<String>,
        busyState: androidx.compose.runtime.MutableState<Boolean>,
        statusState: androidx.compose.runtime.MutableState<String>,
        discovery: CarNetworkDiscovery,
        installer: LynkStoreInstaller,
        vinErrorState: androidx.compose.runtime.MutableState<String?>,
        vinContinuationState: androidx.compose.runtime.MutableState<((String?) -> Unit)?>,
        showVinDialogState: androidx.compose.runtime.MutableState<Boolean>
    ) {
        // Without a session, the request is recorded in pendingInstallState and the login dialog
        // opens. The login success handler in content checks that flag and calls runInstall again.
        if (!auth.isAuthenticated()) {
            pendingInstallState.value = true
            loginErrorState.value = null
            showLoginState.value = true
            return
        }

        val h = hostState.value.trim()
        val p = portState.value.trim().ifBlank { "5555" }

        // Same empty-host fallback as runConnect: it starts a scan, and the install must be
        // started again afterwards.
        if (h.isEmpty()) {
            appendLog(scope, logTextState, Strings.errorHostRequired)
            runDiscover(scope, portState, busyState, statusState, discovery, logTextState, hostState)
            return
        }

        scope.launch {
            setBusy(busyState, statusState, true, Strings.statusConnecting)
            // Each install attempt connects first, even if an earlier connect succeeded, and stops
            // on a connect error.
            val connectError = withContext(Dispatchers.IO) { installer.connect(h, p) }
            if (connectError != null) {
                setBusy(busyState, statusState, false, connectError)
                return@launch
            }

            setBusy(busyState, statusState, true, Strings.statusReadingVin)
            val vin = resolveVin(
                installer,
                vinErrorState,
                vinContinuationState,
                showVinDialogState,
                h,
                p
            )
            // A null VIN means the user cancelled the dialog, so nothing is bound or installed.
            if (vin == null) {
                setBusy(busyState, statusState, false, Strings.statusVinRequired)
                return@launch
            }

            setBusy(busyState, statusState, true, Strings.statusBindingVin)
            // Only AuthResult.Error stops the chain here; any other result goes on to the install.
            val bindResult = withContext(Dispatchers.IO) { auth.bindVin(vin) }
            if (bindResult is AuthResult.Error) {
                setBusy(busyState, statusState, false, bindResult.message)
                return@launch
            }

            setBusy(busyState, statusState, true, Strings.statusInstalling)
            // The session payload is read after binding, so the installer gets whatever the auth
            // manager holds once the VIN has been bound.
            val error = withContext(Dispatchers.IO) { installer.installStore(h, p, auth.sessionPayload()) }
            if (error != null) {
                setBusy(busyState, statusState, false, error)
            } else {
                setBusy(busyState, statusState, false, Strings.statusInstallSuccess)
                appendLog(scope, logTextState, Strings.statusInstallDone)
            }
        }
    }

    /**
     * Removes the store app from the host in the fields. Unlike install, it needs no login or VIN.
     * It is reached only through the confirmation dialog, because onUninstall just shows that
     * dialog.
     */
    private fun runUninstall(
        scope: kotlinx.coroutines.CoroutineScope,
        hostState: androidx.compose.runtime.MutableState<String>,
        portState: androidx.compose.runtime.MutableState<String>,
        logTextState: androidx.compose.runtime.MutableState<String>,
        busyState: androidx.compose.runtime.MutableState<Boolean>,
        statusState: androidx.compose.runtime.MutableState<String>,
        discovery: CarNetworkDiscovery,
        installer: LynkStoreInstaller
    ) {
        val h = hostState.value.trim()
        val p = portState.value.trim().ifBlank { "5555" }

        if (h.isEmpty()) {
            appendLog(scope, logTextState, Strings.errorHostRequired)
            runDiscover(scope, portState, busyState, statusState, discovery, logTextState, hostState)
            return
        }

        scope.launch {
            setBusy(busyState, statusState, true, Strings.statusUninstalling)
            val error = withContext(Dispatchers.IO) { installer.uninstallStore(h, p) }
            if (error != null) {
                setBusy(busyState, statusState, false, error)
            } else {
                setBusy(busyState, statusState, false, Strings.statusUninstallSuccess)
                appendLog(scope, logTextState, Strings.statusUninstallDone)
            }
        }
    }

    /**
     * Root composable of the application. Each state is created once through remember, so values
     * survive recomposition. The helpers receive the MutableState objects themselves so they can
     * write results back. The login dialog starts open when no session exists at launch. The
     * installer is built with a logger that feeds appendLog, so its output lands in the same log
     * as discovery.
     */
    internal val content: @Composable ApplicationScope.() -> Unit = {
        val windowState = androidx.compose.ui.window.rememberWindowState(
            width = 920.dp,
            height = 780.dp
        )
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        val auth = androidx.compose.runtime.remember { AuthManager() }
        val discovery = androidx.compose.runtime.remember { CarNetworkDiscovery() }
        val hostState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
        val portState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("5555") }
        val statusState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(Strings.statusIdle) }
        val logTextState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
        val busyState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val authenticatedState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(auth.isAuthenticated()) }
        val showLoginState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(!auth.isAuthenticated()) }
        val loginBusyState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val loginErrorState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
        val pendingInstallState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val showVinDialogState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val vinErrorState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
        val vinContinuationState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<((String?) -> Unit)?>(null) }
        val showUninstallConfirmState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val installer = androidx.compose.runtime.remember { LynkStoreInstaller { appendLog(scope, logTextState, it) } }

        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Busy is held while ADB is checked. Discovery starts only when prepareAdb reports no
            // error; otherwise its message becomes the status.
            setBusy(busyState, statusState, true, Strings.statusIdle)
            val error = withContext(Dispatchers.IO) { installer.prepareAdb() }
            if (error != null) {
                setBusy(busyState, statusState, false, error)
            } else {
                runDiscover(scope, portState, busyState, statusState, discovery, logTextState, hostState, auto = true)
            }
        }

        androidx.compose.ui.window.Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = Strings.appName
        ) {
            // The screen only reads values and reports user actions. Scan, connect and install go
            // straight to the helpers, uninstall opens a confirmation first, and logout signs out,
            // clears the authenticated flag and reopens the login dialog.
            InstallScreen(
                host = hostState.value,
                port = portState.value,
                status = statusState.value,
                logText = logTextState.value,
                busy = busyState.value,
                authenticated = authenticatedState.value,
                onHostChange = { hostState.value = it },
                onPortChange = { portState.value = it },
                onScan = {
                    runDiscover(
                        scope = scope,
                        portState = portState,
                        busyState = busyState,
                        statusState = statusState,
                        discovery = discovery,
                        logTextState = logTextState,
                        hostState = hostState
                    )
                },
                onConnect = {
                    runConnect(
                        scope = scope,
                        hostState = hostState,
                        portState = portState,
                        logTextState = logTextState,
                        busyState = busyState,
                        statusState = statusState,
                        discovery = discovery,
                        installer = installer
                    )
                },
                onInstall = {
                    runInstall(
                        auth = auth,
                        scope = scope,
                        pendingInstallState = pendingInstallState,
                        loginErrorState = loginErrorState,
                        showLoginState = showLoginState,
                        hostState = hostState,
                        portState = portState,
                        logTextState = logTextState,
                        busyState = busyState,
                        statusState = statusState,
                        discovery = discovery,
                        installer = installer,
                        vinErrorState = vinErrorState,
                        vinContinuationState = vinContinuationState,
                        showVinDialogState = showVinDialogState
                    )
                },
                onUninstall = {
                    showUninstallConfirmState.value = true
                },
                onLogout = {
                    auth.signOut()
                    authenticatedState.value = false
                    showLoginState.value = true
                }
            )

            if (showLoginState.value) {
                LoginDialog(
                    isBusy = loginBusyState.value,
                    errorMessage = loginErrorState.value,
                    onDismiss = {
                        if (!pendingInstallState.value) {
                            showLoginState.value = false
                        }
                    },
                    onLogin = { u, p ->
                        scope.launch {
                            // Busy is set and the old error cleared before the sign-in call, and
                            // busy is reset before the result is checked, so both outcomes leave
                            // the dialog idle.
                            loginBusyState.value = true
                            loginErrorState.value = null
                            val result = withContext(Dispatchers.IO) { auth.signIn(u, p) }
                            loginBusyState.value = false
                            when (result) {
                                is AuthResult.Success -> {
                                    authenticatedState.value = true
                                    showLoginState.value = false
                                    // The pending flag is cleared before the retried install
                                    // starts. If runInstall still finds no session, it sets the
                                    // flag again and reopens the dialog.
                                    if (pendingInstallState.value) {
                                        pendingInstallState.value = false
                                        runInstall(
                                            auth = auth,
                                            scope = scope,
                                            pendingInstallState = pendingInstallState,
                                            loginErrorState = loginErrorState,
                                            showLoginState = showLoginState,
                                            hostState = hostState,
                                            portState = portState,
                                            logTextState = logTextState,
                                            busyState = busyState,
                                            statusState = statusState,
                                            discovery = discovery,
                                            installer = installer,
                                            vinErrorState = vinErrorState,
                                            vinContinuationState = vinContinuationState,
                                            showVinDialogState = showVinDialogState
                                        )
                                    }
                                }
                                is AuthResult.Error -> {
                                    // A failed login keeps the dialog open with the error message,
                                    // and any pending install stays pending.
                                    loginErrorState.value = result.message
                                }
                            }
                        }
                    }
                )
            }

            if (showVinDialogState.value) {
                VinDialog(
                    errorMessage = vinErrorState.value,
                    onConfirm = { raw ->
                        val normalized = VehicleVinReader.normalize(raw)
                        if (normalized == null) {
                            vinErrorState.value = Strings.loginErrorInvalidVin
                        } else {
                            // The dialog is hidden and the callback taken out of state before it
                            // is invoked, so the stored callback runs once and cannot be reused by
                            // a later click.
                            showVinDialogState.value = false
                            val cont = vinContinuationState.value
                            vinContinuationState.value = null
                            cont?.invoke(normalized)
                        }
                    },
                    onCancel = {
                        showVinDialogState.value = false
                        val cont = vinContinuationState.value
                        vinContinuationState.value = null
                        cont?.invoke(null)
                    }
                )
            }

            // The confirmation dialog closes before runUninstall starts, so a second confirm
            // cannot start another uninstall from the same dialog.
            if (showUninstallConfirmState.value) {
                ConfirmUninstallDialog(
                    onConfirm = {
                        showUninstallConfirmState.value = false
                        runUninstall(
                            scope = scope,
                            hostState = hostState,
                            portState = portState,
                            logTextState = logTextState,
                            busyState = busyState,
                            statusState = statusState,
                            discovery = discovery,
                            installer = installer
                        )
                    },
                    onCancel = {
                        showUninstallConfirmState.value = false
                    }
                )
            }
        }
    }
}
