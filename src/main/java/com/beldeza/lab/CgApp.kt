/*
 * Re-applies owner policy once per process start, before any activity, service or receiver runs.
 */
package com.beldeza.lab

import android.app.Application

class CgApp : Application() {
    override fun onCreate() {
        super.onCreate()
        OwnerPolicy.sync(this)
    }
}
