/*
 * Runs one device-setting exchange on its own thread, stepping DataSender.state through a
 * handshake with the hub until it reaches FINISHED or the timeout runs out. Each poll acts only
 * when the state is REQUEST_ACCEPTED, RECEIVED or FINISH_ACCEPTED; otherwise it waits and polls
 * again about every 10 ms. On timeout it still sends the finish-and-restore package. At the end it
 * clears the state and the sending flag.
 */
package com.quatabex.webserver.device

import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.enums.DeviceSetterStateEnum
import com.quatabex.webserver.device.packing.DataPacker

/**
 * 设置设备参数专用线程.
 */
class DeviceSetterThread: Thread {
    companion object {
        /**
         * Synchronizing on this constant locks the boxed value true, one object shared by all
         * threads, so setter threads run their exchanges one after another.
         */
        const val locker:Boolean = true
    }

    private var setter: DeviceSetter
    private var timeout: Long

    constructor(setter: DeviceSetter, timeout: Long) {
        this.setter = setter
        this.timeout = timeout
    }

    override fun run() {
        super.run()
        kotlin.synchronized(locker) {
            DataSender.sending = true
            DataSender.state = DeviceSetterStateEnum.REQUEST_CREATED
            ExceptionTracer.output(this, " #1 state := REQUEST_CREATED, lock.", 'i')
            val start = System.currentTimeMillis()
            // The loop ends on interruption, on FINISHED, or once timeout milliseconds have passed
            // since the lock was taken; a timeout of 0 or less skips straight to the timeout
            // handling.
            while (!isInterrupted &&
                DataSender.state != DeviceSetterStateEnum.FINISHED &&
                System.currentTimeMillis() - start < timeout) {
                trySendDataAndChangeState(setter.dataPackage!!)
            }
            if (DataSender.state != DeviceSetterStateEnum.FINISHED) {
                handleTimeout()
            }
            // Resetting state and sending lets DataSender start the next setter thread.
            DataSender.state = DeviceSetterStateEnum.NONE
            ExceptionTracer.output(this, " #9 state := NONE, unlock.", 'i')
            DataSender.sending = false
        }
    }

    private fun handleTimeout() {
        // The send result only changes the log text; the state is reset afterwards either way.
        var msg = if (DataSender.instance!!.send(DataPacker.PKG_FINISH_AND_RESTORE))
            "" else "[Failed]"
        ExceptionTracer.output(this, " #8 $msg Timeout and send(PKG_FINISH_AND_RESTORE)", 'i')
    }

    private fun tryUpdateDB() {
        try {
            // A failed update or an exception is only logged; the caller still goes on to send the
            // finish command.
            val retUpdate = setter.update()
            ExceptionTracer.output(this, " tryUpdateDB() Result=$retUpdate ", 'i')
        } catch (e: Exception) {
            ExceptionTracer.output(this, e, 12)
        }
    }

    private fun trySendDataAndChangeState(data: ByteArray) {
        try {
            sendDataAndChangeState(data)
            // This pause sets the polling rate; it is skipped when the step throws.
            sleep(10)
        } catch (e: Exception) {
            ExceptionTracer.output(this, e, 12)
        }
    }

    /*
     根据DataSender.state推进设置流程：
     REQUEST_ACCEPTED时发送数据包，state := SENT；
     RECEIVED时更新数据库并发送结束命令(PKG_FINISH_AND_RESTORE)，state := FINISH_SENT；
     FINISH_ACCEPTED时，state := FINISHED。
     */
    private fun sendDataAndChangeState(data: ByteArray) {
        when (DataSender.state) {
            DeviceSetterStateEnum.REQUEST_ACCEPTED -> {
                // The state moves on before the send: the hub's answer can arrive before send returns.
                DataSender.state = DeviceSetterStateEnum.SENT
                if (DataSender.instance!!.send(data)) {
                    ExceptionTracer.output(this, " #4 send(data), state := SENT", 'i')
                } else {
                    // Going back lets the next poll retry the send.
                    DataSender.state = DeviceSetterStateEnum.REQUEST_ACCEPTED
                    ExceptionTracer.output(this, " #4 [Failed] on send(data) !", 'i')
                }
            }

            DeviceSetterStateEnum.RECEIVED -> {
                // The database is updated before the finish command. If that send fails, state
                // goes back to RECEIVED, so the next poll updates again and resends.
                tryUpdateDB()
                DataSender.state = DeviceSetterStateEnum.FINISH_SENT
                val sendResult = DataSender.instance!!.send(DataPacker.PKG_FINISH_AND_RESTORE)
                if (sendResult) {
                    ExceptionTracer.output(this, " #6 send(PKG_FINISH_AND_RESTORE), state := FINISH_SENT", 'i')
                } else {
                    DataSender.state = DeviceSetterStateEnum.RECEIVED
                    ExceptionTracer.output(this, " #6 [Failed] on send(PKG_FINISH_AND_RESTORE) !", 'i')
                }
            }

            DeviceSetterStateEnum.FINISH_ACCEPTED -> {
                DataSender.state = DeviceSetterStateEnum.FINISHED
                ExceptionTracer.output(this, " #7 FINISH_ACCEPTED, state := FINISHED", 'i')
            }

            else -> {}
        }
    }
}
