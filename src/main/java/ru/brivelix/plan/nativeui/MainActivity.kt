/*
 * Launches the app as one Compose screen drawn edge to edge, styling the system bars before
 * PlanApp is set as content.
 */
package ru.brivelix.plan.nativeui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        // False requests light-coloured status bar icons; it comes after enableEdgeToEdge so this
        // choice overrides the one that call makes.
        ic.isAppearanceLightStatusBars = false
        window.navigationBarColor = C.bg.toArgb()
        setContent { PlanApp() }
    }
}
