// Stand-in for the sign-in SDK's result type.
package com.dradalin.api.network.serialization

sealed class ClerkResult<out T> {
    class Success<out T>(val value: T) : ClerkResult<T>()
    class Failure(val throwable: Throwable) : ClerkResult<Nothing>()
}
