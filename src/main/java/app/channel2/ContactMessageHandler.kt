/*
 * Handles contact-storage messages from a Flutter basic message channel, with the operation picked
 * by the kind given at construction. Kinds 0 and 1 pass a decoded contact, or a list of contacts,
 * to the target's upsert methods. Kind 2 and the fallback branch skip the API and reach the
 * ContactDatabase behind a DelegatingAdapter, then delete rows from the "contacts" table directly.
 * Success replies with a one-element list holding null. Any Throwable replies with its simple
 * class name, toString, and a string of its cause and stack trace.
 */
package app.channel2

import android.util.Log
import app.bridge2.DelegatingAdapter
import app.contacts.ContactDatabase
import io.flutter.plugin.common.BasicMessageChannel

class ContactMessageHandler(val target: ContactHostApi, val kind: Int) : BasicMessageChannel.MessageHandler<Any> {
    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any>
    ) {
        when (kind) {
            1 -> {
                val argsArray = message as List<*>
                // Because of generic type erasure, this cast does not check each element, so an
                // element of the wrong type only fails once the target reads it.
                val contacts = argsArray[0] as List<ContactDto>
                var wrapped: List<Any?>
                try {
                    target.upsertContacts(contacts)
                    wrapped = listOf<Any?>(null)
                } catch (exception: Throwable) {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                    )
                }
                reply.reply(wrapped)
            }
            2 -> {
                val argsArray = message as List<*>
                val userId = argsArray[0] as String
                var wrapped: List<Any?>
                try {
                    // If the target is not a DelegatingAdapter, or its delegate is not a
                    // ContactDatabase, the ClassCastException is caught and sent back as an error
                    // reply.
                    val helper = (target as DelegatingAdapter).delegate as ContactDatabase
                    // Locking on the helper instance makes this delete wait for, and run apart
                    // from, any other code that synchronizes on the same ContactDatabase object.
                    synchronized(helper) {
                        // Removes every row whose userId equals the argument, bound through the
                        // placeholder. If no rows match, the call still succeeds.
                        helper.writableDatabase.delete("contacts", "userId = ?", arrayOf(userId))
                    }
                    wrapped = listOf<Any?>(null)
                } catch (exception: Throwable) {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                    )
                }
                reply.reply(wrapped)
            }
            0 -> {
                val argsArray = message as List<*>
                val contact = argsArray[0] as ContactDto
                var wrapped: List<Any?>
                try {
                    target.upsertContact(contact)
                    wrapped = listOf<Any?>(null)
                } catch (exception: Throwable) {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                    )
                }
                reply.reply(wrapped)
            }
            else -> {
                var wrapped: List<Any?>
                try {
                    val helper = (target as DelegatingAdapter).delegate as ContactDatabase
                    synchronized(helper) {
                        // A null where clause deletes all rows in the table.
                        helper.writableDatabase.delete("contacts", null, null)
                    }
                    wrapped = listOf<Any?>(null)
                } catch (exception: Throwable) {
                    wrapped = listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                    )
                }
                reply.reply(wrapped)
            }
        }
    }
}
