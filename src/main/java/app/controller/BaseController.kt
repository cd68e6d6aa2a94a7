package app.controller

/** Base of the controllers that own a main-thread dispatcher (app.core.AsyncQueryHelper). */
abstract class BaseController
