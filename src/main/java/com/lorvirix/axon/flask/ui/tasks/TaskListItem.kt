package com.lorvirix.axon.flask.ui.tasks

import com.lorvirix.axon.model.task.Task

interface OnItemClickListener {
    fun onClick(task: Task)
}

/**
 * A row of the task list: a section title, an available task (with its click listener) or a
 * completed task (without one).
 */
class TaskListItem private constructor(val isHeader: Boolean, val title: String?, val task: Task?, val listener: OnItemClickListener?) {
    constructor(isHeader: Boolean, title: String) : this(isHeader, title, null, null)
    constructor(task: Task, listener: OnItemClickListener) : this(false, null, task, listener)
    constructor(task: Task) : this(false, null, task, null)
}
