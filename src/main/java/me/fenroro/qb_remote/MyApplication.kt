/*
 * Keeps the running Application in a companion field once the process creates it.
 */
package me.fenroro.qb_remote

import android.app.Application

class MyApplication : Application() {
    companion object {
        lateinit var application: MyApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
