package elnerix.cordova.plugin.VideoPlayer

import java.lang.reflect.Method

import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.kotlinFunction

suspend fun Method.invokeSuspend(obj: Any?, args: Array<Any?>): Any? {
    // Throws NullPointerException when this Method has no Kotlin function counterpart.
    val suspendFunction = kotlinFunction!!
    // Call + return result
    return suspendFunction.callSuspend(obj, *args)
}

@Throws(Exception::class)
fun <T> guard(value: T?, ifNull: (() -> Unit)): T {
    value?.let {
        return@guard it
    }

    // ifNull runs first, and the exception is still thrown after it returns.
    ifNull()
    throw Exception("Guarded from null!")
}
