/*
 * Starts the Compose desktop application, which shows the installer window and its dialogs.
 */
package store.stefano.lynkinstaller

import androidx.compose.ui.window.application

fun main() = application(content = LynkInstallerApp.content)
