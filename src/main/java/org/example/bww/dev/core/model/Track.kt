package org.example.bww.dev.core.model

/** Topic category (Track). */
enum class Track { GROWING, PREGNANCY, NEWBORN, NUTRITION, WASH, SAFETY }
