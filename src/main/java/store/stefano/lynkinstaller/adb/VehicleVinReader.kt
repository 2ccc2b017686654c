/*
 * Finds a vehicle VIN beginning with L6T by running adb shell commands, and checks VINs that are
 * typed in. Each piece of shell output goes through cleanShellText and then parseVin, which first
 * looks for a 17-character match inside the text and then retries after stripping every non-VIN
 * character. readViaAdb tries the property keys in order, then each settings key in the global,
 * system and secure namespaces, and finally a grep dump handed to parseVinFromDump. It returns at
 * the first hit and passes each command and any non-empty answer to onLog. The object holds no
 * mutable state.
 */
package store.stefano.lynkinstaller.adb

object VehicleVinReader {
    private const val REQUIRED_PREFIX = "L6T"

    val ADB_PROPERTY_KEYS = arrayOf(
        "persist.vehicle.vin",
        "persist.car.vin",
        "persist.vendor.vin",
        "persist.sys.vehicle.vin",
        "persist.vendor.vehicle.vin",
        "persist.geely.vehicle.vin",
        "persist.ecarx.vehicle.vin",
        "persist.sys.vin",
        "ro.vehicle.vin",
        "ro.car.vin",
        "ro.boot.vin",
        "ro.vendor.vehicle.vin",
        "sys.vehicle.vin",
        "vendor.vehicle.vin",
    )

    private val SETTINGS_KEYS = arrayOf(
        "geely_gpt_vin",
        "key_geely_gpt_ac_vin",
        "vin",
        "vehicle_vin",
        "car_vin",
    )

    /**
     * Matches L6T followed by 14 characters from the VIN alphabet, which leaves out I, O and Q,
     * for 17 characters in all.
     */
    private val VIN_REGEX = Regex("L6T[A-HJ-NPR-Z0-9]{14}")
    private val NON_VIN_CHARS = Regex("[^A-HJ-NPR-Z0-9]")

    fun cleanShellText(value: String?): String =
        value?.replace("\r", "")?.trim().orEmpty()

    fun looksLikeVin(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val upper = value.uppercase()
        // matches needs the whole string to fit, so "XL6T…" or a VIN with trailing text fails
        // here. The regex already implies the startsWith check.
        return upper.startsWith(REQUIRED_PREFIX) && VIN_REGEX.matches(upper)
    }

    /** The typed VIN, trimmed and upper-cased, or null unless it [looksLikeVin]. */
    fun normalize(raw: String?): String? = raw?.trim()?.uppercase()?.takeIf { looksLikeVin(it) }

    /** Extract the first exact L6T VIN from raw shell output (tolerant of shell noise). */
    fun parseVin(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val cleaned = cleanShellText(raw).uppercase()

        // find tolerates text around the VIN. For example, "[persist.vin]: [l6t…]" is upper-cased
        // first and yields only the 17-character VIN.
        VIN_REGEX.find(cleaned)?.let { return it.value }

        // Stripping joins characters that were split by separators, so "L6T-ABC…" can still pass,
        // but only when exactly 17 valid characters remain.
        val stripped = NON_VIN_CHARS.replace(cleaned, "")
        return if (looksLikeVin(stripped)) stripped else null
    }

    /**
     * Read the VIN through [adb] shell commands: system properties first, then
     * settings namespaces, and finally a grep over the whole property table.
     */
    fun readViaAdb(adb: AdbClient, onLog: (String) -> Unit = {}): String? {
        for (key in ADB_PROPERTY_KEYS) {
            onLog("$ adb shell getprop $key")
            // A missing property prints nothing, which cleans to "". parseVin then returns null
            // and the loop moves on to the next key.
            val cleaned = cleanShellText(adb.shell("getprop", key).output)
            if (cleaned.isNotEmpty()) {
                onLog(cleaned)
            }
            val vin = parseVin(cleaned)
            if (vin != null) return vin
        }

        for (key in SETTINGS_KEYS) {
            for (namespace in listOf("global", "system", "secure")) {
                onLog("$ adb shell settings get $namespace $key")
                val cleaned = cleanShellText(
                    adb.shell("settings", "get", namespace, key).output
                )
                // settings get prints "null" for an unset key. That answer is not logged, and
                // parseVin rejects it because it is not an L6T VIN.
                if (cleaned.isNotEmpty() && !cleaned.equals("null", true)) {
                    onLog(cleaned)
                }
                val vin = parseVin(cleaned)
                if (vin != null) return vin
            }
        }

        // Last resort: grep the full system property table for vin/l6t lines.
        onLog("$ adb shell getprop | grep -iE 'vin|l6t'")
        // Runs through sh -c so the pipe executes on the device. "|| true" keeps the exit status
        // at zero when grep matches nothing.
        val grepped = adb.shellRaw(
            "sh", "-c", "getprop 2>/dev/null | grep -iE 'vin|l6t' || true",
        )
        parseVinFromDump(grepped.output)?.let {
            onLog("VIN found via grep: $it")
            return it
        }
        return null
    }

    /**
     * Parse a VIN out of unstructured shell output, e.g.
     * `[persist.vehicle.vin]: [L6T...]` or `persist.vehicle.vin=L6T...`.
     */
    private fun parseVinFromDump(dump: String?): String? {
        if (dump.isNullOrBlank()) return null
        val lines = dump.replace("\r", "").split('\n')

        // Lines that mention vin or L6T in any case are tried before all the others.
        val preferred = lines.filter {
            it.contains("vin", true) || it.contains("L6T", true)
        }

        for (line in preferred) {
            parseVin(line)?.let { return it }

            // For "[persist.vehicle.vin]: [L6T…]", the text after the first ']' is ": [L6T…]",
            // after '[' it is "L6T…]", and before ']' it is just the VIN.
            val bracketValue = line.substringAfter(']', "").substringAfter('[', "").substringBefore(']')
            parseVin(bracketValue)?.let { return it }

            parseVin(line.substringAfter(':'))?.let { return it }
            parseVin(line.substringAfter('='))?.let { return it }
        }

        // Falls back to every line. The last step parses the whole dump, where stripping can merge
        // characters from several lines.
        for (line in lines) {
            parseVin(line)?.let { return it }
        }

        return parseVin(dump)
    }
}
