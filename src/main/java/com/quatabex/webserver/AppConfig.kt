/*
 * Supplies only multipart settings to the delegate that the framework passes to onConfig, placing
 * upload temp files in the context's cache folder.
 */
package com.quatabex.webserver

import android.content.Context
import com.yanzhenjie.andserver.framework.config.Multipart
import com.yanzhenjie.andserver.framework.config.WebConfig

/**
 * The web server's configuration: no website, request bodies spooled to the app's cache folder.
 */
class AppConfig : WebConfig {
    override fun onConfig(context: Context, delegate: WebConfig.Delegate) {
        delegate.setMultipart(Multipart.newBuilder().uploadTempDir(context.cacheDir).build())
    }
}
