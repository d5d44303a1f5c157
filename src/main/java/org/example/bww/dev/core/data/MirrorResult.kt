/*
 * Outcome of a legacy mirror refresh: nothing material to copy, or an encrypted copy written and
 * read back.
 */
package org.example.bww.dev.core.data

enum class MirrorResult { EMPTY, ENCRYPTED_COPY_VERIFIED }
