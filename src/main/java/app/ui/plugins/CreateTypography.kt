package app.ui.plugins

import androidx.compose.material3.Typography

/** The app's Material typography: Material's type scale in the platform's sans-serif. */
fun createTypography(): Typography = Typography()
