package com.quabenex.device.uart

import com.quabenex.framework.ExceptionTracer

class ReaderThread (private var dataReader: IDataReader?): Thread() {
    /**
     * Each ReaderThread's own: a read that waits for data on one port holds up no other port.
     */
    var lock = Any()

    override fun run() {
        super.run()
        while(!this.isInterrupted){
            synchronized(lock) {
                tryRead(10)
            }
        }
    }

    /**
     * Exceptions are logged and the loop carries on; an interrupt during the pause restores the
     * flag that sleep clears, so the loop ends. The pause keeps the loop from spinning when no data
     * arrives.
     */
    private fun tryRead(delay:Long) {
        try {
            dataReader?.read()
            sleep(delay)
        }catch (ex:InterruptedException){
            interrupt()
        }catch (ex:Exception){
            ExceptionTracer.output(this, ex, 10)
        }
    }
}
