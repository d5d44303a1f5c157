package org.example.bww.dev.feature

// Default content type for directory choice items: every item has none.
internal val directoryChoiceDefaultContentType: (String) -> Any? = { null }
