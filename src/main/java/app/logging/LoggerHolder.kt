package app.logging

import android.util.Log

/**
 * The SDK's logger. Info lines are written only when the host initialised the SDK as debuggable;
 * warnings and errors always are.
 */
class LoggerHolder private constructor() {
    companion object Logger {
        @Volatile
        private var debuggable = false

        @JvmStatic
        fun setDebuggable(value: Boolean) {
            debuggable = value
        }

        @JvmStatic
        fun isDebuggable(): Boolean = debuggable

        fun info(tag: String, msg: String) {
            if (debuggable) Log.i(tag, msg)
        }

        fun log(tag: String, msg: String) = info(tag, msg)

        fun warn(tag: String, msg: String, error: Throwable? = null) {
            Log.w(tag, msg, error)
        }

        fun error(tag: String, msg: String, error: Throwable?) {
            Log.e(tag, msg, error)
        }
    }
}
