package com.example.vfcashgateway.network

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

object RetryScheduler {
    /**
     * One fixed job id, so scheduling again at every start replaces the job rather than adding one.
     */
    const val JOB_ID = 4101
    private val INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, RetryJobService::class.java))
            .setPeriodic(INTERVAL_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(job)
    }
}
