/*
 * Six named brand tones; declaration order fixes each enum ordinal.
 */
package org.example.bww.dev.core.design

enum class BrandTone { PINK, LIME, SAGE, LAVENDER, IVORY, CARD }
