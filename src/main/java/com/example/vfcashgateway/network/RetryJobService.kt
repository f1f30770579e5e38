package com.example.vfcashgateway.network

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/**
 * The periodic job that RetryScheduler sets up: one delivery pass off the main thread, then the job
 * is finished. A failed pass (an unreadable outbox) waits for the next period.
 */
class RetryJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "outbox-retry") {
            runCatching { OutboxDelivery.flush(this) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
