/*
 * Turns the outcome of a call, passed in as a k_2, into a reply on a BasicMessageChannel, with the
 * handling chosen by the index fixed at construction. Field a of the k_2 holds the outcome, and a
 * non-null result of k_2.a on it is treated as the error. Indices 0 to 4 hand the stored reply and
 * the outcome to GoogleSignInApi.Companion statics. Every other index builds the reply inline,
 * sending either the error through ChannelHelpers.describeThrowable or the value wrapped by n_2.n,
 * never both.
 */
package io.flutter.plugins.googlesignin;

import al.j_2;
import al.k_2;
import kotlin.Unit;

import bl.n_2;

import app.util.coroutines.ChannelHelpers;

import codec.MenuItemPopup;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Sends the outcome of a call back over the channel: the wrapped error on failure,
 * otherwise the wrapped value (a failure marker is sent as null).
 */
public final class GoogleSignInReplyFunction implements Function1 {

    /**
     * Selects the branch in invoke; values from 5 to 12 pick a typed value branch, and anything
     * outside 0 to 12 takes the default, which never sends a value.
     */
    public final int index;

    /**
     * The one reply every branch writes to; the inline branches copy it into a local that shadows
     * this field.
     */
    public final BasicMessageChannel.Reply reply;

    public GoogleSignInReplyFunction(BasicMessageChannel.Reply obj, int i) {
        this.index = i;
        this.reply = obj;
    }

    @Override
    public final Object invoke (Object obj) {
        // Cases 0 to 4 pass the reply to companion methods. Cases 5 to 12 build the reply here and
        // always return Unit.INSTANCE.
        switch (index) {
            // These return whatever the companion static returns rather than Unit.INSTANCE.
            case 0:
                return GoogleSignInApi.Companion.l(reply, (k_2) obj);
            case 1:
                return GoogleSignInApi.Companion.j(reply, (k_2) obj);
            case 2:
                return GoogleSignInApi.Companion.k(reply, (k_2) obj);
            case 3:
                return GoogleSignInApi.Companion.d(reply, (k_2) obj);
            case 4:
                return GoogleSignInApi.Companion.a(reply, (k_2) obj);
            case 5:
                // A non-k_2 argument makes this cast throw ClassCastException; a null passes the
                // cast but the read of field a then throws NullPointerException, and in both cases
                // no reply is sent.
                k_2 failureResult = (k_2) obj;
                Throwable error = k_2.a(failureResult.a);
                BasicMessageChannel.Reply reply = this.reply;
                // The error check runs before the value is looked at, so an error outcome is sent
                // as its description and its value is never cast.
                if (error != null) {
                    reply.reply(ChannelHelpers.describeThrowable(error));
                } else {
                    Object value = failureResult.a;
                    // A j_2 in field a becomes null, so it never reaches the cast; any other value
                    // that is neither null nor a MenuItemPopup makes the cast throw
                    // ClassCastException before reply is called.
                    if (value instanceof j_2) {
                        value = null;
                    }
                    reply.reply(n_2.n((MenuItemPopup) value));
                }
                return Unit.INSTANCE;
            // Cases 6 and 7 repeat case 5 step for step, including the MenuItemPopup cast.
            case 6:
                k_2 failureResult2 = (k_2) obj;
                Throwable error2 = k_2.a(failureResult2.a);
                BasicMessageChannel.Reply reply2 = this.reply;
                if (error2 != null) {
                    reply2.reply(ChannelHelpers.describeThrowable(error2));
                } else {
                    Object value2 = failureResult2.a;
                    if (value2 instanceof j_2) {
                        value2 = null;
                    }
                    reply2.reply(n_2.n((MenuItemPopup) value2));
                }
                return Unit.INSTANCE;
            case 7:
                k_2 failureResult3 = (k_2) obj;
                Throwable error3 = k_2.a(failureResult3.a);
                BasicMessageChannel.Reply reply3 = this.reply;
                if (error3 != null) {
                    reply3.reply(ChannelHelpers.describeThrowable(error3));
                } else {
                    Object value3 = failureResult3.a;
                    if (value3 instanceof j_2) {
                        value3 = null;
                    }
                    reply3.reply(n_2.n((MenuItemPopup) value3));
                }
                return Unit.INSTANCE;
            // Cases 8, 10, 11 and 12 take the same steps with a Boolean cast: for example
            // Boolean.TRUE in field a is sent as n_2.n(Boolean.TRUE), and a j_2 as n_2.n(null).
            case 8:
                k_2 failureResult4 = (k_2) obj;
                Throwable error4 = k_2.a(failureResult4.a);
                BasicMessageChannel.Reply reply4 = this.reply;
                if (error4 != null) {
                    reply4.reply(ChannelHelpers.describeThrowable(error4));
                } else {
                    Object value4 = failureResult4.a;
                    if (value4 instanceof j_2) {
                        value4 = null;
                    }
                    reply4.reply(n_2.n((Boolean) value4));
                }
                return Unit.INSTANCE;
            // Case 9 expects a List; a value such as a String fails the cast, so neither reply
            // call runs for that message.
            case 9:
                k_2 failureResult5 = (k_2) obj;
                Throwable error5 = k_2.a(failureResult5.a);
                BasicMessageChannel.Reply reply5 = this.reply;
                if (error5 != null) {
                    reply5.reply(ChannelHelpers.describeThrowable(error5));
                } else {
                    Object value5 = failureResult5.a;
                    if (value5 instanceof j_2) {
                        value5 = null;
                    }
                    reply5.reply(n_2.n((List) value5));
                }
                return Unit.INSTANCE;
            case 10:
                k_2 failureResult6 = (k_2) obj;
                Throwable error6 = k_2.a(failureResult6.a);
                BasicMessageChannel.Reply reply6 = this.reply;
                if (error6 != null) {
                    reply6.reply(ChannelHelpers.describeThrowable(error6));
                } else {
                    Object value6 = failureResult6.a;
                    if (value6 instanceof j_2) {
                        value6 = null;
                    }
                    reply6.reply(n_2.n((Boolean) value6));
                }
                return Unit.INSTANCE;
            case 11:
                k_2 failureResult7 = (k_2) obj;
                Throwable error7 = k_2.a(failureResult7.a);
                BasicMessageChannel.Reply reply7 = this.reply;
                if (error7 != null) {
                    reply7.reply(ChannelHelpers.describeThrowable(error7));
                } else {
                    Object value7 = failureResult7.a;
                    if (value7 instanceof j_2) {
                        value7 = null;
                    }
                    reply7.reply(n_2.n((Boolean) value7));
                }
                return Unit.INSTANCE;
            case 12:
                k_2 failureResult8 = (k_2) obj;
                Throwable error8 = k_2.a(failureResult8.a);
                BasicMessageChannel.Reply reply8 = this.reply;
                if (error8 != null) {
                    reply8.reply(ChannelHelpers.describeThrowable(error8));
                } else {
                    Object value8 = failureResult8.a;
                    if (value8 instanceof j_2) {
                        value8 = null;
                    }
                    reply8.reply(n_2.n((Boolean) value8));
                }
                return Unit.INSTANCE;
            // Any index outside 0 to 12, negatives included, reports an error the same way but on
            // success ignores field a and sends n_2.n(null).
            default:
                Throwable error9 = k_2.a(((k_2) obj).a);
                BasicMessageChannel.Reply reply9 = this.reply;
                if (error9 != null) {
                    reply9.reply(ChannelHelpers.describeThrowable(error9));
                } else {
                    reply9.reply(n_2.n(null));
                }
                return Unit.INSTANCE;
        }
    }
}
