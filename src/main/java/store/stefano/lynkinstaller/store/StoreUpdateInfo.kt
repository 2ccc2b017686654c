/*
 * Builds an update record from a store JSON object, where missing keys become empty strings or
 * zero, and version fields may use snake_case or camelCase keys.
 */
package store.stefano.lynkinstaller.store

import org.json.JSONObject

data class StoreUpdateInfo(
    val apkFile: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val updatedAt: String,
) {
    companion object {
        /**
         * The camelCase versionName key is read only when version_name is absent.
         */
        fun fromJson(root: JSONObject): StoreUpdateInfo = StoreUpdateInfo(
            apkFile = root.optString("apk_file", ""),
            packageName = root.optString("package_name", ""),
            versionCode = root.optLongCompat("version_code", "versionCode"),
            versionName = root.optString("version_name", root.optString("versionName", "")).trim(),
            sizeBytes = root.optLong("size_bytes", 0L),
            updatedAt = root.optString("updated_at", ""),
        )

        /**
         * Checks names in order and returns the first one holding a number or numeric string, so "
         * 42" gives 42; any other value falls through to the next name, ending at 0.
         */
        private fun JSONObject.optLongCompat(vararg names: String): Long {
            for (name in names) {
                if (has(name)) {
                    val any = opt(name)
                    when (any) {
                        is Number -> return any.toLong()
                        is String -> any.trim().toLongOrNull()?.let { return it }
                        else -> Unit
                    }
                }
            }
            return 0L
        }
    }
}
