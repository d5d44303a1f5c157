package org.example.bww.dev.feature

/**
 * Content-type function that returns null for every item, whatever it receives.
 */
object TopicScreenNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
