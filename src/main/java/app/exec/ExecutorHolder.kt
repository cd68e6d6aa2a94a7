package app.exec

/** The callback a query helper hands its result to (app.core.AsyncQueryHelper keeps one). */
abstract class ExecutorHolder
