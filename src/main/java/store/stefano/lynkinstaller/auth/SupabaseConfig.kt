package store.stefano.lynkinstaller.auth

/**
 * The account service (a Supabase project), from the JVM system properties `supabase.url` and
 * `supabase.anon.key`. A blank value means the cloud is not configured.
 */
object SupabaseConfig {
    val url: String get() = System.getProperty("supabase.url", "").trim().trimEnd('/')
    val anonKey: String get() = System.getProperty("supabase.anon.key", "").trim()
    val isConfigured: Boolean get() = url.isNotBlank() && anonKey.isNotBlank()
}
