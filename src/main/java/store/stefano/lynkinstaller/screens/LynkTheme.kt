/*
 * Turns the palette into reusable Compose styling: modifiers that paint card and log-panel
 * backgrounds, and Material 3 colour sets for primary, outlined and text-field controls. The
 * colour builders are @Composable because the ButtonDefaults and OutlinedTextFieldDefaults
 * factories they call are too, so they can only run inside composition.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val LynkButtonPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

/**
 * The shape is passed to background, so only the fill gets 12dp corners; child content is not
 * clipped by this modifier.
 */
fun Modifier.lynkCard(): Modifier =
    background(LynkColors.cardBackground, RoundedCornerShape(12.dp))

@Composable
fun lynkPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = LynkColors.brandBlue,
    contentColor = LynkColors.buttonText,
    disabledContainerColor = LynkColors.brandBlue.copy(alpha = 0.4f),
    disabledContentColor = LynkColors.buttonText.copy(alpha = 0.5f),
)

@Composable
fun lynkSecondaryButtonColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(
    contentColor = LynkColors.brandTeal,
    disabledContentColor = LynkColors.brandTeal.copy(alpha = 0.4f),
)

@Composable
fun lynkTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LynkColors.labelPrimary,
    unfocusedTextColor = LynkColors.labelPrimary,
    focusedContainerColor = LynkColors.inputBackground,
    unfocusedContainerColor = LynkColors.inputBackground,
    cursorColor = LynkColors.brandTeal,
    focusedBorderColor = LynkColors.brandBlue,
    unfocusedBorderColor = LynkColors.inputStrokeIdle,
    focusedLabelColor = LynkColors.labelSecondary,
    unfocusedLabelColor = LynkColors.labelTertiary,
    focusedPlaceholderColor = LynkColors.labelTertiary,
    unfocusedPlaceholderColor = LynkColors.labelTertiary,
)

/**
 * The border comes after the background and uses the same 8dp shape, so the outline traces the
 * filled corners. The stroke is the idle input colour at 40% alpha.
 */
fun Modifier.lynkLogPanel(): Modifier =
    background(LynkColors.logBackground, RoundedCornerShape(8.dp))
        .border(1.dp, LynkColors.inputStrokeIdle.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
