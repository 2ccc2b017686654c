// Part of the stand-ins in stubs/, not of the program: reads the plain-text AndroidManifest.xml
// entry of the store APK that stubs/start.sh makes (a real APK holds binary XML), for the catalog
// stand-in's entry and for what the vehicle stand-in installs, grants and starts.
package standin

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

data class ApkManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val permissions: Set<String>,
    /** Fully qualified activity class names. */
    val activities: Set<String>,
) {
    companion object {
        fun read(apk: ByteArray): ApkManifest {
            val xml = ZipInputStream(ByteArrayInputStream(apk)).use { zip ->
                generateSequence { zip.nextEntry }.firstOrNull { it.name == "AndroidManifest.xml" }
                    ?: throw IllegalArgumentException("no AndroidManifest.xml in the APK")
                zip.readBytes().decodeToString()
            }
            fun attribute(name: String) = Regex("""\b$name="([^"]*)"""").find(xml)?.groupValues?.get(1)
            val packageName = attribute("package") ?: throw IllegalArgumentException("manifest names no package")
            fun names(tag: String) = Regex("""<$tag\b[^>]*android:name="([^"]+)"""").findAll(xml)
                .map { it.groupValues[1] }.toSet()
            return ApkManifest(
                packageName = packageName,
                versionCode = attribute("android:versionCode")?.toLongOrNull() ?: 0,
                versionName = attribute("android:versionName").orEmpty(),
                permissions = names("uses-permission"),
                activities = names("activity").map { if (it.startsWith(".")) packageName + it else it }.toSet(),
            )
        }
    }
}
