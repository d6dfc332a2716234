package com.braleto.meditorium.app.events

/**
 * Posted on Meditorium.bus when the free disk space changes; chapterDeleted is true when a
 * chapter's files were deleted.
 */
class DiskSpaceChangedEvent(val chapterDeleted: Boolean? = null)
