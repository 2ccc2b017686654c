package store.stefano.lynkinstaller

import androidx.compose.ui.window.application

fun main() = application(content = `ComposableSingletons$MainKt`.`lambda$1783495311`)
