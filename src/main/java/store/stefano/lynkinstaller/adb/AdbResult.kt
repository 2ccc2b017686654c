package store.stefano.lynkinstaller.adb

/**
 * Result of an ADB shell command execution.
 */
data class AdbResult(
    val exitCode: Int,
    val output: String,
) {
    /**
     * Only exit code 0 counts as success; output text is never inspected.
     */
    val success: Boolean get() = exitCode == 0
}
