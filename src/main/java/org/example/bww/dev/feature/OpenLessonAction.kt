/*
 * Binds a lesson to an id-taking callback, so the click handler is one object that can be
 * remembered.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Lesson

// Opens the given lesson by its id.
internal class OpenLessonAction(private val openLesson: (String) -> Unit, private val lesson: Lesson) : (() -> Unit) {
    override operator fun invoke() = openLesson(lesson.id)
}
