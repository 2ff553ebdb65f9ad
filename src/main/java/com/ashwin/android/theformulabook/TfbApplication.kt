/*
 * Stores the application context in a companion field during onCreate, for code without a Context.
 */
package com.ashwin.android.theformulabook

import android.app.Application
import android.content.Context

class TfbApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        var appContext: Context? = null
    }
}
