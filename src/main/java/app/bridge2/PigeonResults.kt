@file:JvmName("PigeonResults")

package app.bridge2

/** Boxes [value] as a successful kotlin.Result, which Java code can't construct itself. */
fun success(value: Any?): Any = Result.success(value)

/** Boxes [error] as a failed kotlin.Result. */
fun failure(error: Throwable): Any = Result.failure<Any?>(error)
