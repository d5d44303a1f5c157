/*
 * A single shared instance, so every use gets the same function object.
 */
package org.example.bww.dev.feature

// Default per-item value for the topic list: always null.
internal object TopicScreenNoKey : (Any?) -> Any?
{
    override operator fun invoke(item: Any?) = null
}
