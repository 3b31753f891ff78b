/*
 * Android helpers for calling a Flutter channel from any thread and for showing short toasts.
 */
package extensions

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import io.flutter.plugin.common.MethodChannel
import snapshot.ChannelResultHandler

/** Calls Dart from any thread: the call is posted to the main looper. */
fun MethodChannel.invokeMethodOnMainThread(method: String, arguments: Any?) {
    // A new Handler is built for each call. ChannelResultHandler, created with the method name,
    // receives Dart's reply.
    Handler(Looper.getMainLooper()).post {
        invokeMethod(method, arguments, ChannelResultHandler(method))
    }
}

fun Context.showToast(text: String) {
    // Toast.makeText needs a thread that has a looper, such as the main thread.
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
