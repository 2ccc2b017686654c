/*
 * Holds the installer's user-visible text as compile-time constants, grouped for the login screen,
 * the install screen, status lines, errors, discovery labels and installer log lines. Constants
 * containing %s or %d are format patterns that need arguments of matching kind and order when
 * formatted. With String.format, a %d given a String or Double throws
 * IllegalFormatConversionException, while %s accepts any object.
 */
package store.stefano.lynkinstaller

/**
 * Centralized UI strings.
 */
object Strings {
    // General
    const val appName = "LynkStore Installer"

    // Login screen
    const val loginTitle = "Sign in"
    const val loginSubtitle = "Sign in with your LynkStore account."
    const val loginUsernameHint = "Username"
    const val loginPasswordHint = "Password"
    const val loginButton = "Sign in"

    // Install screen
    const val installSubtitle = "Vehicle IP is discovered automatically on Wi‑Fi (gateway + network scan)."
    const val carHostHint = "Vehicle IP (auto-detected)"
    /**
     * The stated default must stay in step with AdbClient.DEFAULT_PORT, which is 5555.
     */
    const val carPortHint = "ADB port (default 5555)"
    const val btnConnect = "Connect"
    const val btnScan = "Find vehicle"
    const val btnInstallStore = "Install LynkStore"
    const val btnUninstallStore = "Uninstall LynkStore"
    const val btnLogout = "Sign out"
    const val logTitle = "Log"

    // Status messages
    const val statusIdle = "Ready"
    const val statusScanning = "Searching for vehicle on network…"
    /**
     * Takes one argument, the found host, so "carhost" gives "Vehicle found: carhost".
     */
    const val statusCarFound = "Vehicle found: %s"
    const val statusCarNotFound = "No vehicle with open ADB port found"
    const val statusConnecting = "Connecting…"
    const val statusReadingVin = "Reading vehicle VIN…"
    /**
     * Takes host then port, both as %s, so the port can be given as an Int or a String: "carhost"
     * and 5555 give "Connected to carhost:5555".
     */
    const val statusConnected = "Connected to %s:%s"
    const val statusInstalling = "Installing LynkStore…"
    const val statusInstallSuccess = "LynkStore installed"
    const val statusInstallDone = "Installation complete"
    const val statusUninstalling = "Uninstalling LynkStore…"
    const val statusUninstallSuccess = "LynkStore uninstalled"
    const val statusUninstallDone = "Uninstall complete"
    const val statusBindingVin = "Binding vehicle VIN…"
    const val statusVinRequired = "Installation cancelled — VIN is required."
    const val dialogUninstallTitle = "Uninstall LynkStore?"
    const val dialogUninstallMessage = "LynkStore will be fully removed from the vehicle. Continue?"
    const val dialogUninstallConfirm = "Uninstall"
    const val dialogUninstallCancel = "Cancel"

    // Error messages
    const val errorEmptyCredentials = "Please enter username and password."
    const val errorSupabaseNotConfigured = "Cloud is not configured."
    const val loginErrorNoToken = "No access token received from Supabase."
    /**
     * Takes the status code as an integer: 401 gives "Login failed (401)".
     */
    const val loginErrorFailed = "Login failed (%d)"
    const val loginErrorNetwork = "Network error: %s"
    /**
     * This is only message text and checks nothing. The 17 characters it states must match the
     * count given in vinDialogMessage.
     */
    const val loginErrorInvalidVin = "Invalid vehicle VIN. Must be 17 characters and start with L6T."
    /**
     * Takes an integer code, unlike loginErrorBindVinNetwork, which takes a text message through
     * %s.
     */
    const val loginErrorBindVin = "VIN bind failed (%d)"
    const val loginErrorBindVinNetwork = "VIN bind failed: %s"
    const val errorSessionExpired = "Session expired. Please sign in again."
    const val errorStoreApkDownload = "Store download failed: %s"
    const val errorHostRequired = "Please enter vehicle IP or tap Find vehicle."
    const val errorLoginRequired = "Sign in to install LynkStore on the vehicle."
    const val vinDialogTitle = "Vehicle VIN required"
    const val vinDialogMessage = "The VIN could not be read from the vehicle. Enter the 17-character VIN to continue with installation."
    const val vinDialogConfirm = "Continue"
    const val vinDialogCancel = "Cancel"
    /**
     * Takes one %s, such as the label returned by AdbClient.deviceLabel().
     */
    const val errorAdbNotConnected = "ADB not connected to %s"
    const val errorAndroidUser = "Could not determine Android user"
    /**
     * The %d here and in the next two errors takes an integer code, such as an AdbResult.exitCode.
     */
    const val errorInstallFailed = "Installation failed (code %d)"
    const val errorUninstallFailed = "Uninstall failed (code %d)"
    const val errorPairingFailed = "Pairing failed (code %d)"

    // Discovery method labels
    const val discoveryMethodGateway = "Gateway"
    const val discoveryMethodNeighbors = "Network devices"
    const val discoveryMethodSubnet = "Network scan"

    // Logs for installer
    const val logNetworkCheckStart = "Checking devices on the same network…"
    const val logNetworkSubnet = "Local network: %s"
    /**
     * Takes two integers, the device count and then the port: 3 and 5555 give "Probing 3 device(s)
     * on the network for ADB :5555…".
     */
    const val logNetworkNeighbors = "Probing %d device(s) on the network for ADB :%d…"
    const val logNetworkNeighbor = "Device: %s"
    const val logNetworkNoNeighbors = "No other devices visible yet – running full scan…"
    /**
     * Takes host as %s and port as %d, in that order, as do logAdbReachable,
     * logGatewayUnreachable, logVehicleFoundScan and logOpenAdbPort.
     */
    const val logVehicleFoundNeighbors = "Vehicle found on network device: %s:%d"
    const val logNeighborsNoAdb = "No network device with open ADB port %d."
    const val logGatewayFound = "Gateway found: %s"
    const val logAdbReachable = "ADB reachable on %s:%d"
    const val logGatewayUnreachable = "Gateway %s:%d not reachable."
    const val logNoLocalIp = "No local IPv4 – connect to vehicle Wi‑Fi."
    const val logScanSubnet = "Local IP: %s – scanning subnet for ADB :%d…"
    const val logVehicleFoundScan = "Vehicle found by scan: %s:%d"
    const val logOpenAdbPort = "Open ADB port: %s:%d"
    const val logVin = "VIN: %s"
    const val logVinUnknown = "VIN: not detected"
    const val logNoOutput = "(no output)"
    const val logDeviceNotListed = "Note: target %s not listed in adb devices."
    const val logFallbackInstall = "Fallback: install -r -g"
    const val logStoreDownloadStart = "Downloading LynkStore …"
    /**
     * The doubled %% prints one literal percent sign, so 42 gives "Store download 42%".
     */
    const val logStoreDownloadProgress = "Store download %d%%"
    /**
     * Takes the percentage as an integer first and the version text second.
     */
    const val logStoreDownloadProgressVersion = "Store download %d%% — version %s"
    /**
     * The size must be passed as a whole number because %d rejects a Double.
     */
    const val logStoreDownloadDone = "Store APK ready (%d MB)"
    /**
     * Takes the permission count first and the Android user id second, both integers.
     */
    const val logGrantPermissionsStart = "Granting %d permissions for user %d…"
    const val logGrantPermissionsPassenger = "Also granting permissions for passenger user %d…"
    /**
     * Takes the permission name first and the failure text second, as logAppopFailed does.
     */
    const val logGrantFailed = "Permission %s: %s"
    const val logAppopFailed = "AppOp %s: %s"
    /**
     * Takes the package name as %s and the user id as %d.
     */
    const val logUninstallStart = "Uninstalling %s for user %d…"
    const val logUninstallPassenger = "Also uninstalling for passenger user %d…"
    const val logUninstallNotInstalled = "Package not installed for user %d"
    const val logUninstallVerify = "Verifying uninstall…"
    const val logAuthTransferStart = "Transferring login session to LynkStore…"
    /**
     * Reports that the install itself stays in place even though the login session transfer
     * failed.
     */
    const val logAuthTransferFailed = "Login session transfer failed (store still installed)."
    const val logAuthTransferDone = "Login session transferred to LynkStore."
}
