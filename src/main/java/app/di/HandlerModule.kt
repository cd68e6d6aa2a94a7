package app.di

import app.handler.BaseHandler
import app.inject.InstanceProvider

/** Provides the one [BaseHandler], made on first use. */
object HandlerModule {
    private val instance by lazy { BaseHandler() }

    @JvmField
    val baseHandler = object : InstanceProvider {
        override fun get(): Any = instance
    }
}
