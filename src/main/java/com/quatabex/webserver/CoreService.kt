/*
 * Runs two AndServer web servers on port 8080 as a sticky foreground service, one bound to the
 * first LAN address and one to loopback. onCreate builds both servers and registers a minute-tick
 * receiver. Each onStartCommand starts whichever server is not yet running and posts the
 * foreground notification. Server start, stop and error events reach the UI as
 * ServiceBroadcastSender broadcasts and are logged with record. Companion fields hold the current
 * service and both servers, so the nested tick receiver and other code can reach them.
 */
package com.quatabex.webserver

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.common.AppLifeCycleEnum
import com.quatabex.webserver.common.NetHelper
import com.quatabex.webserver.common.record
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class CoreService : Service() {

    private val port = 8080
    /**
     * Both addresses are resolved once, when the service object is constructed, so a network
     * change after that is only seen once a new service object is created.
     */
    private var address: InetAddress = NetHelper.getFirstLanAddress()
    private var localHost: InetAddress = NetHelper.getLoopbackAddress()
    private val timeTickReceiver = InnerBroadcastReceiver()

    /**
     * Returns true when this app appears to be active. On API 21 and up it queries daily usage
     * stats over the last 60 seconds and matches package names by substring in either direction.
     * Below 21 it scans the running services for this class. Without usage access the stats list
     * comes back empty, so the result is false.
     */
    private fun checkServiceState(): Boolean {
        // For checking the app's usage, usage access permission has to be granted
        var isRunning = false
        //android 当前版本
        val currentApiVersion = Build.VERSION.SDK_INT
        //当前版本大于等于21
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            //监听指定时间内的使用情况
            val usageStatsManager = this.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            var time = System.currentTimeMillis()
            //获取60秒之内的应用数据
            val stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60,
                time
            )
            for (usageStats in stats) {
                // The match works both ways: with packageName "com.quatabex.webserver", a stats
                // entry for "com.quatabex.webserver.debug" also counts as running.
                if (usageStats.packageName.contains(packageName)
                    || packageName.contains(usageStats.packageName)
                ) {
                    isRunning = true
                    break
                }
            }
        } else {
            //5.0以下使用这种方法判断,检查本服务是否在运行,true正在运行  false 未运行
            val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                // This matches when a running service's class name is a substring of
                // "com.quatabex.webserver.CoreService", which includes an exact match of this
                // class.
                if (CoreService::class.qualifiedName!!.contains(service.service.className)) {
                    isRunning = true
                    break
                }
            }
        }
        return isRunning
    }

    /**
     * Both servers are only built here and are started later in onStartCommand. They share port
     * 8080 but bind different addresses, and each gets its own Listener.
     */
    override fun onCreate() {
        record(this, AppLifeCycleEnum.SERVICE_CREATE)
        instance = this

        server = AndServer.webServer(this)
            .inetAddress(address)
            .port(port)
            .timeout(10, TimeUnit.SECONDS)
            .listener(Listener())
            .build()

        loopbackServer = AndServer.webServer(this)
            .inetAddress(localHost)
            .port(port)
            .timeout(10, TimeUnit.SECONDS)
            .listener(Listener())
            .build()

        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    /**
     * The service can receive several start commands, so startupAndServer skips servers that are
     * already running. A failure to go foreground is traced but still lets the service return
     * START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startupAndServer()
        try {
            startForegroundService(startId)
        } catch (e: Exception) {
            ExceptionTracer.output(this, e, 10)
        }
        return START_STICKY
    }

    private fun startupAndServer() {
        var hostAddress = ""
        // The local copy of the mutable companion var lets the null and isRunning checks
        // smart-cast.
        val server = server
        if (server == null || !server.isRunning) {
            server?.startup()
        } else {
            hostAddress = "" + server.inetAddress.hostAddress
        }

        val loopbackServer = loopbackServer
        if (loopbackServer == null || !loopbackServer.isRunning) {
            loopbackServer?.startup()
        } else {
            hostAddress += "," + loopbackServer.inetAddress.hostAddress
        }
        if (hostAddress != "") ServiceBroadcastSender.send(
            this,
            ServiceBroadcastSender.CMD_START, hostAddress
        )
    }

    /**
     * One string resource serves as the channel's id, name and description.
     */
    private fun startForegroundService(startId: Int) {
        val channelID = resources.getString(R.string.notification_channel)
        tryCreateNotificationChannel(
            channelID, channelID,
            channelID
        )
        // startId doubles as the notification id, and Android rejects an id of 0 for
        // startForeground.
        startForeground(startId, buildNotification(channelID))
    }

    private fun tryCreateNotificationChannel(
        channelId: String,
        channelName: String,
        description: String
    ) {
        // Notification channels exist only from API 26. Creating a channel again with an existing
        // id does not reset its other settings, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.description = description
            // Configure the notification channel.
            channel.enableLights(true)
            //设置提示灯颜色
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            //设置是否震动
            channel.vibrationPattern =
                longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 100)
            //设置震动频率
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping the notification opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
     * instance at the top of the task instead of stacking a new one.
     */
    private fun buildNotification(channelId: String): Notification {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(
                applicationContext,
                channelId
            ) else Notification.Builder(applicationContext)
        val nfIntent =
            Intent(this, MainActivity::class.java)
        nfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return builder.setContentTitle(resources.getString(R.string.app_name) + "  正在后台运行...")
            .setContentText(resources.getString(R.string.app_name) + "  正在后台运行...")
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    this.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    nfIntent, 0
                )
            )
            .setAutoCancel(true).build()
    }

    /**
     * The servers are shut down first, so their listeners can still broadcast CMD_STOP. After that
     * the tick receiver is removed, and stopForeground(true) also removes the notification.
     */
    override fun onDestroy() {

        server?.shutdown()
        loopbackServer?.shutdown()
        unregisterReceiver(timeTickReceiver)

        stopForeground(true)
        super.onDestroy()
        record(this, AppLifeCycleEnum.SERVICE_DESTROY)
    }

    /**
     * One Listener instance is attached to each server, so onStarted fires once per server, and
     * each call broadcasts both addresses.
     */
    inner class Listener : Server.ServerListener {
        override fun onStarted() {
            ServiceBroadcastSender.send(
                this@CoreService,
                ServiceBroadcastSender.CMD_START, address.hostAddress + "," + localHost.hostAddress
            )
            record(
                this@CoreService::class.simpleName + "." + this::class.simpleName,
                stage = AppLifeCycleEnum.SERVICE_STARTED
            )
        }

        override fun onStopped() {
            ServiceBroadcastSender.send(this@CoreService, ServiceBroadcastSender.CMD_STOP)
            record(
                this@CoreService::class.simpleName + "." + this::class.simpleName,
                stage = AppLifeCycleEnum.SERVICE_STOPPED
            )
        }

        /**
         * ex.message may be null, and it is passed on as the MESSAGE extra, so the receiver can
         * get a null text for CMD_ERROR.
         */
        override fun onException(ex: Exception) {
            ServiceBroadcastSender.send(
                this@CoreService,
                ServiceBroadcastSender.CMD_ERROR, ex.message
            )
            record(
                this@CoreService::class.simpleName + "." + this::class.simpleName,
                stage = AppLifeCycleEnum.SERVICE_EXCEPTION
            )
        }
    }

    /**
     * Binding returns no interface, so clients can only start this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        record(this, AppLifeCycleEnum.SERVICE_BIND)
        return null
    }

    /**
     * The receiver is a nested class, not an inner one, so it reaches the service through the
     * companion instance. On each minute tick it logs only when the check returns false or no
     * instance exists.
     */
    private class InnerBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_TIME_TICK) {

                (instance?.checkServiceState() ?: false).run {
                    if (!this) {
                        ExceptionTracer.output(this@InnerBroadcastReceiver, " * checkServiceState() ${this} ", 'i')
                    }
                }
            }
        }
    }

    companion object {
        var instance: CoreService? = null
        var server: Server? = null
        var loopbackServer: Server? = null
    }
}
