/*
 * Sends log messages both to Logcat and to a text file in the app's private storage, and formats
 * exceptions with a shortened stack trace. attach stores the Context that every file operation
 * uses. Each message goes from an output overload to Logcat, then output(msg) appends a
 * timestamped line to log.txt. After each append, a file larger than 1 MiB is copied to
 * log.txt.bak and deleted, so writing restarts on an empty file.
 */
package com.quabenex.framework

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.min

object ExceptionTracer {
    private const val FILENAME: String = "log.txt";
    private val tag = ExceptionTracer::class.simpleName ?: "";
    /**
     * output(msg) reads this outside its try when calling tryBackupOldLog, so logging before
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context;

    fun getTag(): String {
        return this.tag;
    }

    fun attach(context: Context) {
        this.context = context;
        output(tag, "attach context.\n", 'i');
    }

    private fun getErrorMessage(sender: Any, ex: Exception, traceStack: Int): String {
        var sb = getErrorMessage(sender, ex);
        sb += getStackTrace(ex, traceStack);
        return sb;
    }

    /**
     * A String sender is itself the tag; any other sender gives its simple class name, or "" when
     * it has none.
     */
    private fun getTag(sender: Any): String {
        if (sender is String) {
            return sender;
        }

        return sender::class.simpleName ?: "";
    }


    fun output(sender: Any, msg: String, log: Char) {
        val tag = getTag(sender);

        // tag is a String, so this call resolves to the String overload and does not recurse.
        output(tag, msg, log);
    }

    fun output(tag:String, msg: String, log: Char) {

        // The level letter is case-insensitive, and any other character logs at verbose level.
        when (log) {
            'V', 'v' -> Log.v(tag, msg);
            'D', 'd' -> Log.d(tag, msg);
            'I', 'i' -> Log.i(tag, msg);
            'W', 'w' -> Log.w(tag, msg);
            'E', 'e' -> Log.e(tag, msg);
            else -> {
                Log.v(tag, msg);
            }
        }

        // A newline is added only when msg contains none anywhere, giving file lines such as
        // "12:03:07\tMain\tstarted\n".
        output("${SimpleDateFormat("HH:mm:ss").format(Date())}\t${tag}\t${msg}${if(msg.contains("\n")) "" else "\n"}");

    }

    fun output(msg: String) {
        try {
            val contents = msg.toByteArray();
            context.openFileOutput(FILENAME, Context.MODE_APPEND).use { outputStream ->
                outputStream.write(contents, 0, contents.size);
                outputStream.flush();
            }
        } catch (ex: Exception) {
            Log.e(tag, "${ex.message}");
        }

        // The size check runs after every append, even when the write failed.
        tryBackupOldLog(context, FILENAME);
    }


    fun output(sender: Any, ex: Exception, traceStack: Int) {
        val tag = getTag(sender);
        val msg = getErrorMessage(sender, ex, traceStack);

        output(tag, msg, 'e');
    }

    fun readLogFile(): String {
        return readTextFile(FILENAME);
    }

    /**
     * A missing file or read error is logged to Logcat, and whatever was read so far is returned,
     * "" if the file could not be opened.
     */
    private fun readTextFile(filename:String): String {
        // Bytes are decoded once at the end, so a character split between chunks stays whole.
        val content = ByteArrayOutputStream();
        val bytes = ByteArray(1024);
        var stream: FileInputStream;
        try {
            stream = context.openFileInput(filename);
            while (true) {
                val len = stream.read(bytes);
                if (len > 0) content.write(bytes, 0, len);
                else break;
            }
            stream.close();
        } catch (ex: Exception) {
            Log.e(tag, ex.message ?: "");
        }
        return content.toString();
    }

    private fun tryBackupOldLog(context: Context, logFile: String) {
        try {
            val inputStream: FileInputStream = context.openFileInput(logFile);

            // On a freshly opened file, available() gives its size here, so the backup starts once
            // log.txt exceeds 1,048,576 bytes.
            if (inputStream.available() > 1 * 1024 * 1024) {
                // MODE_PRIVATE overwrites any earlier backup, so only the latest full log is kept
                // beside the current one.
                val outputStream = context.openFileOutput("${logFile}.bak", Context.MODE_PRIVATE);
                val inChannel = inputStream.channel;
                val outChannel = outputStream.channel;
                inChannel.transferTo(0, inChannel.size(), outChannel);
                inChannel.close();
                outChannel.close();
                outputStream.close();

                context.deleteFile(logFile);

            }
            inputStream.close();
        } catch (ex: Exception) {
            Log.e(tag, ex.message ?: "");
        }
    }

    fun getErrorMessage(sender: Any, ex: Exception): String {
        val sourceClassName: String
        if (ex.stackTrace.isNotEmpty()) {
            val source = ex.stackTrace[0];
            sourceClassName = simplify(source.className);
        } else sourceClassName = getTag(sender);

        // Gives for example "[ Error ] MainActivity - IllegalStateException boom\r\n", named from
        // the top frame's class or the sender when there are no frames; the line break stops
        // output adding another.
        return "[ Error ] ${sourceClassName} - ${ex::class.simpleName} ${ex.message}"+"\r\n";
    }

    private fun getOne(el: StackTraceElement): String {
        var clz = el.className

        // Each package segment is cut to its first letter: "com.quabenex.framework.ExceptionTracer"
        // becomes "c.q.f.ExceptionTracer".
        clz = clz.replace("\\b(\\w)\\w+?\\.".toRegex(), "$1.")

        // Produces a line such as "c.q.f.ExceptionTracer.output(ExceptionTracer.kt:186)".
        return "${clz}.${el.methodName}(${el.fileName}:${el.lineNumber})\n"
    }

    private fun getStackTrace(ex: Exception, lines: Int): String {
        val sb = StringBuilder()
        val lst = ex.stackTrace.asList()
        for (el in lst.subList(0, min(lst.size, lines))) {
            sb.append(getOne(el));
        }

        if (ex.stackTrace.size > lines) {
            sb.append("... ${ex.stackTrace.size - lines} More are omitted.\n")
        }
        return sb.toString()
    }

    private fun simplify(className: String): String {
        // With no dot, lastIndexOf returns -1, so the whole name is returned.
        val idx = className.lastIndexOf('.');
        return className.substring(idx + 1);
    }
}
