package org.example.bww.dev.feature

// Default per-item value for the topic list: none.
private val nullItemKeyB = { _: Any -> null }
