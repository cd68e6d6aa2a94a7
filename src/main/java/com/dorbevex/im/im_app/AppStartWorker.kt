package com.dorbevex.im.im_app

import android.app.job.JobScheduler
import android.content.Context

/**
 * The deferred app-start work kept in JobScheduler under [JOB_ID]; MainActivity cancels it when its
 * engine is cleaned up.
 */
object AppStartWorker {
    const val JOB_ID = 7302

    /** Drops the pending job; nothing happens when none is scheduled. */
    @JvmStatic
    fun cancel(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        scheduler.cancel(JOB_ID)
    }
}
