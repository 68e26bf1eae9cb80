/*
 * Defines the app's dark colours as top-level values read by name, plus a six-colour LinqPalette
 * exposed through a composition local. LinqTheme wraps content in both that palette and a Material
 * 3 dark colour scheme. There is no light variant.
 */
package com.garbebex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ===== Палитра тёмной темы =====
val AccentOff = Color(0xFF5E656E)           // выключено
val AccentConnecting = Color(0xFFC9CCD1)    // соединение
val AccentConnected = Color(0xFFD4D8DE)     // подключено
val AccentReconnecting = Color(0xFFE0890B)  // переподключение
val BrandColor = Color(0xFFFAFAFA)          // фирменный цвет
val CaptionConnect = Color(0xFFC9CCD1)      // подпись подключения
val StatusActive = Color(0xFF56C39A)        // активный статус
val PrimaryBtn = Color(0xFFC2C6CC)          // основная кнопка
val PrimaryInk = Color(0xFF15161A)          // текст на PrimaryBtn

// ===== Палитра ================================================================
private val DarkPalette = LinqPalette(
    Color(0xFF0A0A0A),
    Color(0xFFFAFAFA),
    Color(0xFFA1A1A1),
    Color(0xFF1A1A1A),
    Color(0xFF1A1A1A),
    Color(0xFFFAFAFA),
)

/**
 * Defaults to DarkPalette, so reads outside LinqTheme still get the same colours. Being static,
 * any change to the provided value would recompose the whole subtree.
 */
val LocalLinqPalette = staticCompositionLocalOf { DarkPalette }

@Composable
fun LinqTheme(content: @Composable () -> Unit) {
    // Always provides DarkPalette, so the palette here never differs from the default.
    CompositionLocalProvider(LocalLinqPalette provides DarkPalette) {
        // Тёмная тема принудительно.
        MaterialTheme(colorScheme = darkColorScheme(), content = content)
    }
}
