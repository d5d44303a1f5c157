/*
 * Click handler that passes the bound lesson's id to openLesson, exactly as OpenLessonAction does.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.model.Lesson

internal class OpenLessonRowAction(private val openLesson: (String) -> Unit, private val lesson: Lesson) : (() -> Unit) {
    override operator fun invoke() = openLesson(lesson.id)
}
