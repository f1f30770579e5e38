package com.example.vfcashgateway

import android.app.Application
import com.example.vfcashgateway.network.RetryScheduler
import com.example.vfcashgateway.network.UpdateManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Scheduling runs on every process start, so the retry job is set up again after each
        // launch, not only on first install.
        RetryScheduler.schedule(this)
        UpdateManager.init(this)
    }
}
