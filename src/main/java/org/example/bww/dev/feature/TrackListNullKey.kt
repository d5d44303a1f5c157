package org.example.bww.dev.feature

// Default per-item value for the track list: none.
private val trackListNullKey = { _: Any -> null }
