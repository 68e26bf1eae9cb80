package com.garbebex.app

import androidx.compose.ui.graphics.Color

/**
 * Палитра цветов экрана.
 */
data class LinqPalette(
    val bg: Color,        // фон экрана
    val onBg: Color,      // основной текст
    val subtle: Color,    // вторичный текст
    val pillBg: Color,    // фон плашек
    val offButton: Color, // кнопка «выкл»
    val shield: Color,    // щит
)
