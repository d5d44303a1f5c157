package org.example.bww.dev.feature

// Default per-item value for the topic list: none.
private val topicListNullKey = { _: Any -> null }
