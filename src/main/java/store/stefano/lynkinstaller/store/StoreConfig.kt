package store.stefano.lynkinstaller.store

import org.json.JSONObject

/**
 * URL base dell'API dello store: valore fissato in build oppure `store_api_url` letto da `store_config.json` nelle risorse.
 */
object StoreConfig {
    fun apiBase(): String {
        val fromBuild = System.getProperty("store.api.url", "https://catalog-api.example").trim()
        // A blank build value or one containing YOUR_WORKER falls through to store_config.json.
        if (fromBuild.isNotBlank() && !fromBuild.contains("YOUR_WORKER")) return fromBuild
        // A missing resource or malformed JSON returns "" instead of throwing.
        return try {
            val text = StoreConfig::class.java.classLoader
                ?.getResourceAsStream("store_config.json")
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: return ""
            JSONObject(text).optString("store_api_url", "").trim()
        } catch (_: Exception) {
            ""
        }
    }
}
