/*
 * Turns an arbitrary error value into an SDK exception. A DravoriaSdkCommonException is mapped by
 * its type to the matching exception subclass, and any other value becomes a plain
 * DravoriaSdkException. The parse function is an extension on an empty class, so callers reach it
 * through an instance of that class. Any Exception raised while mapping is printed and replaced
 * with a generic DravoriaSdkException instead of being thrown to the caller.
 */
@file:JvmName("DravoriaSdkCommonExceptionParserKt")

package dravoria.sdk.common.util

import dravoria.sdk.common.exception.DravoriaSdkCommonException
import dravoria.sdk.common.exception.DravoriaSdkCommonExceptionType
import dravoria.sdk.common.exceptions.DravoriaSdkAuthenticationRequiredException
import dravoria.sdk.common.exceptions.DravoriaSdkConnectivityRequiredException
import dravoria.sdk.common.exceptions.DravoriaSdkException
import dravoria.sdk.common.exceptions.DravoriaSdkFailReachServerException
import dravoria.sdk.common.exceptions.DravoriaSdkNotInitializedException
import dravoria.sdk.common.exceptions.DravoriaSdkUnauthorizedRequestException

/**
 * Has no members of its own; parse is declared as an extension on it.
 */
class DravoriaSdkCommonExceptionParser

/**
 * Parse a common exception into the matching SDK exception.
 *
 * @param exception The error to parse.
 * @return [DravoriaSdkException] The matching SDK exception, or a generic one
 */
internal fun DravoriaSdkCommonExceptionParser.parse(exception: Any): DravoriaSdkException {
    try {
        // Anything that is not a DravoriaSdkCommonException maps to a plain DravoriaSdkException
        // and drops its message.
        return when (exception) {
            is DravoriaSdkCommonException -> {
                // This when has no else branch, so as an expression it must cover every value of
                // the type to compile.
                when (exception.type) {
                    DravoriaSdkCommonExceptionType.AuthenticationRequired -> {
                        DravoriaSdkAuthenticationRequiredException()
                    }

                    DravoriaSdkCommonExceptionType.UnauthorizedRequest -> {
                        DravoriaSdkUnauthorizedRequestException()
                    }

                    DravoriaSdkCommonExceptionType.ConnectivityRequired -> {
                        DravoriaSdkConnectivityRequiredException()
                    }

                    DravoriaSdkCommonExceptionType.NotInitialized -> {
                        DravoriaSdkNotInitializedException()
                    }

                    DravoriaSdkCommonExceptionType.Generic -> {
                        // Generic is the only branch that keeps the original message; every other
                        // type maps to an exception built without arguments.
                        DravoriaSdkException(exception.message)
                    }

                    DravoriaSdkCommonExceptionType.FailReachServer -> {
                        DravoriaSdkFailReachServerException()
                    }
                }
            }

            else -> {
                DravoriaSdkException()
            }
        }
    } catch (error: Exception) {
        // Writes the trace to standard error, then falls back to a generic exception with no
        // message.
        error.printStackTrace()
        return DravoriaSdkException()
    }
}
