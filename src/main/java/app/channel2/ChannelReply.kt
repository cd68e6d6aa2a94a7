/*
 * Turns the raw reply of a Flutter BasicMessageChannel into a Kotlin Result<Unit> and hands it to
 * a stored callback. ChannelReply is passed where the platform expects a
 * BasicMessageChannel.Reply, and the channel calls reply when the other side answers. The index
 * given at construction only decides which error type wraps a failure: indices 0, 1 and 2 use
 * ChannelReplyError, and every other value uses ChannelError. The success and failure rules are
 * the same in every branch.
 */
package app.channel2

import io.flutter.plugin.common.BasicMessageChannel

/**
 * The callback receives the Result boxed as Any?, and its return value is ignored. channelName
 * appears only in the connection-failure message, and index only selects the error type, so any
 * two indices outside 0 to 2 give identical results for the same reply.
 */
class ChannelReply(private val callback: (Any?) -> Any?, val channelName: String, val index: Int) : BasicMessageChannel.Reply<Any?> {

    /**
     * Any reply that is not a List, null included, is reported as a failed connection with code
     * "channel-error" and an empty details string. An empty or one-element list reports success.
     */
    override fun reply(reply: Any?) {

        // A list reply with more than one element carries an error (code, message, details);
        // a shorter list means success. Either way the callback receives the Result.
        when (index) {
            // Branches 3 through 13 match the else branch line for line. An edit made to one of
            // them carries over neither to the others nor to unlisted indices, which keep the old
            // behaviour through else.
            3 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        // The list elements are read as code, message and details. Elements 0 and
                        // 1 are cast to String and element 2 to String?, so a null details entry
                        // stays null. For example, listOf("bad-arg", "Missing id", null) yields
                        // Result.failure(ChannelError("bad-arg", "Missing id", null)).
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        // Only the size test decides success, so a one-element list gives
                        // Result.success(Unit) whatever that element holds, listOf(null) included,
                        // because the element is never inspected.
                        callback(Result.success(Unit))
                    }
                } else {
                    // channelName is placed in single quotes, so for channelName "app.sync" the
                    // message reads "Unable to establish connection on channel: 'app.sync'."
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            4 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            5 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            6 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            7 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            8 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            9 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            10 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            11 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            12 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            13 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            // Indices 0, 1 and 2 are the only ones whose failures are wrapped in
            // ChannelReplyError. These branches come after 3 to 13 in the when, but each index
            // matches exactly one branch, so the order has no effect.
            0 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        // The elements are read the same way as in the ChannelError branches. For
                        // example, index 0 with listOf("e", "m", "d") gives
                        // Result.failure(ChannelReplyError("e", "m", "d")).
                        callback(Result.failure<Unit>(ChannelReplyError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    // Both error types are passed to Result.failure, which accepts only a
                    // Throwable, so ChannelReplyError and ChannelError must each extend Throwable.
                    callback(Result.failure<Unit>(ChannelReplyError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            1 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelReplyError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelReplyError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            2 -> {
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelReplyError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        // As in every other branch, the success value carries Unit, so the
                        // callback learns only that the call succeeded, not what the list
                        // contained.
                        callback(Result.success(Unit))
                    }
                } else {
                    callback(Result.failure<Unit>(ChannelReplyError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
            else -> {
                // Any index not listed above falls through to this branch, negative values and
                // values from 14 upward included, and its failures are wrapped in ChannelError.
                // For example, index 14 with listOf("x", "y", "z") gives
                // Result.failure(ChannelError("x", "y", "z")).
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        callback(Result.failure<Unit>(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?)))
                    } else {
                        callback(Result.success(Unit))
                    }
                } else {
                    // This path reads nothing from reply, so any non-list value, such as a Map or
                    // a String, ends here with the same fixed code, the channel-name message and
                    // empty details.
                    callback(Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
                }
            }
        }

    }

}
