/*
 * Wraps content in MaterialTheme with a dark or light colour scheme chosen from the system
 * dark-mode setting. Only primary, secondary and tertiary are taken from colour resources, so the
 * other colour roles keep the Material 3 defaults for that scheme.
 */
package com.newland.nlssetup.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.newland.nlssetup.R

/**
 * The app's Material 3 theme: the _80 colours in dark mode, the _40 colours in light mode.
 */
@Composable
fun NLSSetupTheme(content: @Composable () -> Unit) {
    // Read during composition, so a change of system theme recomposes with the other scheme.
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = colorResource(R.color.purple_80),
            secondary = colorResource(R.color.purple_grey_80),
            tertiary = colorResource(R.color.pink_80)
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_40),
            secondary = colorResource(R.color.purple_grey_40),
            tertiary = colorResource(R.color.pink_40)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
