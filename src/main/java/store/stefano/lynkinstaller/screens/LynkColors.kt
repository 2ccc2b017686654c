/*
 * Holds the fixed colour palette shared by the screens and theme helpers. Each value is a packed
 * ARGB literal, so the label and button-text entries differ only in their alpha byte.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.ui.graphics.Color

object LynkColors {
    val windowBackground = Color(0xFF20272E)
    val cardBackground = Color(0xFF15191F)

    val brandBlue = Color(0xFF1368FB)
    val brandTeal = Color(0xFF1EF1C6)

    val labelPrimary = Color(0xF2FFFFFF)
    val labelSecondary = Color(0xB3FFFFFF)
    val labelTertiary = Color(0x80FFFFFF)

    val buttonText = Color(0xE6FFFFFF)

    val logBackground = Color(0xFF0D1014)
    val inputBackground = Color(0xFF2C343D)
    val inputBackgroundElevated = Color(0xFF3A4550)
    val inputStrokeIdle = Color(0xFF4F5D6B)

    val error = Color(0xFFFF6B6B)
}
