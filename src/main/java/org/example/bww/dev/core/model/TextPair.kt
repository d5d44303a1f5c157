/*
 * Holds one text in Bengali and English, and text returns bn when passed true and en otherwise.
 */
package org.example.bww.dev.core.model

data class TextPair(val bn: String, val en: String) {
    fun text(bengali: Boolean) = if (bengali) bn else en
}
