package com.zalrino.doc2mp3

// `data class`:
// - val = немутабельные поля.
// - автоматически: equals/hashCode (сравнение по значению), copy(), component1..n (деструктуризация).
// - `?` = возможно отсутствует (nullable).
data class VoiceChoice(
    val engine: String?,   // движок синтеза
    val voice:  String?,   // имя голоса
    val title:  String?,   // отображаемое имя
    val lang:   String?,   // язык
)
