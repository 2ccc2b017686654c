/*
 * Draws the installer's single desktop window: a header with the logo, connection and install
 * controls, and a scrolling log panel. The screen keeps no state of its own. The caller owns host,
 * port, status, log text and both flags, and receives every user action through the callbacks.
 * While busy is true, every text field and button is disabled, so no second action can start until
 * the caller clears it. The log follows new output on its own, and the logo is decoded from
 * resources once, with a text fallback.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.stefano.lynkinstaller.Strings

/**
 * Each call renders the values it is given, so edits to host or port only show up once the caller
 * feeds the new string back through host or port.
 */
@Composable
fun InstallScreen(
    host: String,
    port: String,
    status: String,
    logText: String,
    busy: Boolean,
    authenticated: Boolean,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onScan: () -> Unit,
    onConnect: () -> Unit,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    onLogout: () -> Unit,
) {
    // Null when logo.png cannot be loaded; the header then shows the app name as large text
    // instead of an image.
    val logo = rememberLogoPainter()
    val scrollState = rememberScrollState()

    // Keep the log scrolled to the newest output.
    LaunchedEffect(logText) {
        // The effect is keyed on logText, so each change restarts it and cancels any scroll still
        // animating from the previous text.
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(LynkColors.windowBackground)
                .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The weight lets this column take all width the logout button leaves, which pins that
            // button to the right edge.
            Column(Modifier.weight(1f)) {
                if (logo != null) {
                    Image(
                        painter = logo,
                        contentDescription = Strings.appName,
                        modifier = Modifier.size(120.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        Strings.appName,
                        color = LynkColors.labelPrimary,
                        fontSize = 28.sp,
                    )
                }
                Text(
                    Strings.installSubtitle,
                    modifier = Modifier.padding(top = 10.dp),
                    color = LynkColors.labelSecondary,
                    fontSize = 14.sp,
                )
            }
            // The logout button is only composed while authenticated, so the header layout shifts
            // when that flag changes.
            if (authenticated) {
                OutlinedButton(
                    onClick = onLogout,
                    enabled = !busy,
                    shape = RoundedCornerShape(8.dp),
                    colors = lynkSecondaryButtonColors(),
                    border = BorderStroke(1.dp, LynkColors.brandTeal),
                ) {
                    Text("Log out")
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .lynkCard()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The field takes whatever width remains after the fixed 8 dp spacer and the Scan
                // button.
                OutlinedTextField(
                    value = host,
                    onValueChange = onHostChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("Host (discovered IP will appear here)") },
                    singleLine = true,
                    colors = lynkTextFieldColors(),
                )
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = onScan,
                    enabled = !busy,
                    shape = RoundedCornerShape(8.dp),
                    colors = lynkSecondaryButtonColors(),
                    border = BorderStroke(1.dp, LynkColors.brandTeal),
                ) {
                    Text("Scan")
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The port field and the Connect button both use weight 1f, so they split the
                // row's width evenly.
                OutlinedTextField(
                    value = port,
                    onValueChange = onPortChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("Port (debug)") },
                    singleLine = true,
                    colors = lynkTextFieldColors(),
                )
                Button(
                    onClick = onConnect,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    shape = RoundedCornerShape(8.dp),
                    colors = lynkPrimaryButtonColors(),
                    contentPadding = LynkButtonPadding,
                ) {
                    Text("Connect debug")
                }
            }
            // Install and uninstall both span the card's full width so they stack as two
            // equal-width rows.
            Button(
                onClick = onInstall,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(8.dp),
                colors = lynkPrimaryButtonColors(),
                contentPadding = LynkButtonPadding,
            ) {
                Text("Install LynkStore...")
            }
            OutlinedButton(
                onClick = onUninstall,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(8.dp),
                colors = lynkSecondaryButtonColors(),
                border = BorderStroke(1.dp, LynkColors.brandTeal),
            ) {
                Text(Strings.btnUninstallStore)
            }
            // Status is drawn inside the card right under the buttons, apart from the log panel
            // below.
            Text(
                status,
                modifier = Modifier.padding(top = 4.dp),
                color = LynkColors.brandTeal,
                fontSize = 15.sp,
            )
        }

        Text(
            Strings.logTitle,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            color = LynkColors.labelSecondary,
            fontSize = 14.sp,
        )
        // Weight 1f gives this panel all the vertical space the outer column has left. Long logs
        // then scroll inside the panel instead of pushing the controls off screen.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .lynkLogPanel()
                    .padding(12.dp),
        ) {
            // The Text's verticalScroll and the scrollbar share one scrollState, which is also the
            // state the LaunchedEffect scrolls. The 12 dp end padding keeps text clear of the
            // scrollbar drawn over the right edge.
            Text(
                text = logText.ifBlank { " " },
                color = LynkColors.labelPrimary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(end = 12.dp),
            )
            // Aligned to CenterEnd inside the Box, the scrollbar overlays the text instead of
            // taking its own column in the layout.
            VerticalScrollbar(
                rememberScrollbarAdapter(scrollState),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/**
 * With no keys, remember loads the bitmap once and reuses it on every recomposition of
 * InstallScreen. Any exception while opening or decoding the resource becomes null, so a missing
 * or bad image never stops the screen from drawing.
 */
@Composable
private fun rememberLogoPainter(): Painter? =
    remember {
        try {
            // useResource opens the classpath resource, passes the stream to the block and closes
            // it after the block returns.
            useResource("logo.png") { stream ->
                BitmapPainter(loadImageBitmap(stream))
            }
        } catch (e: Exception) {
            null
        }
    }
