/*
 * Compose dialogs for signing in, typing a VIN and confirming an uninstall, all drawn by the
 * private LynkDialog frame. Each public dialog keeps its typed text in remembered state and passes
 * it out only when the confirm button is pressed. Checking the input, setting errorMessage and
 * closing the dialog are left to the caller. A back press or a tap outside and the optional cancel
 * button all end in the same dismiss callback.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.stefano.lynkinstaller.Strings

/** Sign-in with username and password; the fields and the button are disabled while busy. */
@Composable
fun LoginDialog(
    isBusy: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onLogin: (username: String, password: String) -> Unit,
) {
    // remember keeps the text across recompositions, so after a failed sign-in the fields still
    // hold what was typed; once the dialog leaves composition and is shown again, both fields
    // start empty.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // confirmEnabled follows isBusy, so a second onLogin cannot be sent while one is running. No
    // cancelText is passed, so there is no cancel button; only a back press or a tap outside
    // dismisses the dialog.
    LynkDialog(
        title = Strings.loginTitle,
        message = Strings.loginSubtitle,
        errorMessage = errorMessage,
        onDismiss = onDismiss,
        confirmText = Strings.loginButton,
        confirmEnabled = !isBusy,
        onConfirm = { onLogin(username, password) },
    ) {
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
            label = { Text(Strings.loginUsernameHint) },
            singleLine = true,
            colors = lynkTextFieldColors(),
        )
        // PasswordVisualTransformation only masks what is drawn; the state and the value handed to
        // onLogin stay the raw, untrimmed text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
            label = { Text(Strings.loginPasswordHint) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = lynkTextFieldColors(),
        )
    }
}

/** Asks for the VIN when the vehicle gives none; the caller checks it and sets [errorMessage]. */
@Composable
fun VinDialog(
    errorMessage: String?,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The VIN is kept exactly as typed, with no trimming or upper-casing here, so the caller's
    // check sees the raw text.
    var vin by remember { mutableStateOf("") }
    // Confirm is always enabled here, so an empty VIN still reaches onConfirm. cancelText is
    // given, so a cancel button shows, and it calls onCancel just as dismissing does.
    LynkDialog(
        title = Strings.vinDialogTitle,
        message = Strings.vinDialogMessage,
        errorMessage = errorMessage,
        onDismiss = onCancel,
        confirmText = Strings.vinDialogConfirm,
        onConfirm = { onConfirm(vin) },
        cancelText = Strings.vinDialogCancel,
    ) {
        OutlinedTextField(
            value = vin,
            onValueChange = { vin = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = lynkTextFieldColors(),
        )
    }
}

/**
 * Has no fields and never shows an error; both the cancel button and a dismiss go to onCancel.
 */
@Composable
fun ConfirmUninstallDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    LynkDialog(
        title = Strings.dialogUninstallTitle,
        message = Strings.dialogUninstallMessage,
        errorMessage = null,
        onDismiss = onCancel,
        confirmText = Strings.dialogUninstallConfirm,
        onConfirm = onConfirm,
        cancelText = Strings.dialogUninstallCancel,
    )
}

/** The dialogs' shared frame in the LynkColors style; the cancel button shows when [cancelText] is given. */
@Composable
private fun LynkDialog(
    title: String,
    message: String,
    errorMessage: String?,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    cancelText: String? = null,
    fields: @Composable () -> Unit = {},
) {
    // onDismissRequest and the cancel button both call onDismiss, so callers cannot tell a tap
    // outside from a press on cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LynkColors.cardBackground,
        titleContentColor = LynkColors.labelPrimary,
        textContentColor = LynkColors.labelSecondary,
        shape = RoundedCornerShape(12.dp),
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(message, fontSize = 14.sp)
                // Fields sit between the message and the error, so an error always appears below
                // the inputs.
                fields()
                // A null or blank error draws nothing, so a caller clears it by passing either
                // null or an empty string.
                if (!errorMessage.isNullOrBlank()) {
                    Text(errorMessage, color = LynkColors.error, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = confirmEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = lynkPrimaryButtonColors(),
                contentPadding = LynkButtonPadding,
            ) {
                Text(confirmText)
            }
        },
        dismissButton = cancelText?.let {
            {
                // Built only when cancelText is not null; otherwise dismissButton is null and
                // AlertDialog shows the confirm button alone.
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(8.dp),
                    colors = lynkSecondaryButtonColors(),
                    border = BorderStroke(1.dp, LynkColors.brandTeal),
                ) {
                    Text(cancelText)
                }
            }
        },
    )
}
