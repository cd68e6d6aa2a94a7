package crypto

import android.content.Context
import android.view.View
import com.apparence.camerawesome.cameraX.AnalysisImageWrapper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.util.ViewUtils
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import org.webrtc.EglThread

/**
 * Each interface method branches on `kind`, so one instance serves a single role; which role
 * depends on the `kind` it was built with.
 */
class MultiHandler(val kind: Int) : EglThread.ReleaseMonitor, xj.c_2, xj.e_2, td.x_2,
    BasicMessageChannel.MessageHandler<Any?>, com.google.common.base.Function<Any?, Any?>, ViewUtils.ViewVisitor, e3.g_2 {

    /**
     * `owner` is ignored; only `kind` is stored.
     */
    constructor(owner: Any?, kind: Int) : this(kind)

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * Kind 0 builds `l7.c_2`. Any other kind builds `SecondaryKeyCipher`.
     */
    override fun a(context: Context): l7.c_2 {
        return when (kind) {
            0 -> l7.c_2(context)
            else -> SecondaryKeyCipher(context)
        }
    }

    override fun accept(t: Any?) {
        when (kind) {
            6 -> {
                // Kind 6 needs a `ch.c_2`. Other kinds need a `y3.d1_2`. A wrong type throws
                // `ClassCastException`.
                val throwable = t as ch.c_2
                ug.g_2.c("%s", throwable)
            }
            else -> {
                (t as y3.d1_2).b.javaClass
            }
        }
    }

    override fun apply(m: Any?): Any? {
        return when (kind) {
            17 -> be.i0_2.v((m as z3.i_2).a)
            19 -> (m as g4.q_2).javaClass.simpleName
            // The nested `MultiHandler(22)` takes the else branch of `apply`, reading `c` from
            // each `b3.x0_2`.
            20 -> be.i0_2.q(be.r_2.u((m as y3.f0).p().b, MultiHandler(22)))
            else -> (m as b3.x0_2).c
        }
    }

    @Throws(Exception::class)
    override fun b(context: Context, keyCipher: l7.c_2): oe.i_2 {
        return when (kind) {
            2 -> oe.i_2(context, keyCipher)
            else -> SecondaryStorageCipher(context, keyCipher)
        }
    }

    /**
     * Every branch calls `reply.reply` exactly once. Errors are wrapped by `p7.b_2.c` rather than
     * thrown to the channel.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            11 -> {
                val args = message as List<Any?>
                val image = args[0] as AnalysisImageWrapper
                // The number may arrive as `Int` or `Long`, so it is widened to `Long`. Any other
                // type throws `ClassCastException`.
                val quality = args[1].let { if (it is Int) it.toLong() else it as Long }
                val error = Result.failure<Any?>(Exception("BGRA 8888 conversion not implemented on Android")).exceptionOrNull()
                if (error != null) {
                    reply.reply(p7.b_2.c(error))
                } else {
                    reply.reply(listOf(null))
                }
            }
            12 -> {
                val args = message as List<Any?>
                val values = args[0] as List<String>
                try {
                    throw Exception("Not implemented on Android")
                } catch (e: Throwable) {
                    reply.reply(p7.b_2.c(e))
                }
            }
            13 -> {
                val wrapped = try {
                    listOf(null)
                } catch (e: Throwable) {
                    p7.b_2.c(e)
                }
                reply.reply(wrapped)
            }
            14, 15 -> {
                try {
                    throw NotImplementedError()
                } catch (e: Throwable) {
                    reply.reply(p7.b_2.c(e))
                }
            }
            else -> {
                val wrapped = try {
                    listOf(true)
                } catch (e: Throwable) {
                    p7.b_2.c(e)
                }
                reply.reply(wrapped)
            }
        }
    }

    override fun test(t: Any?): Boolean {
        // Returns true for every value except `sg.i_2.c`.
        return (t as sg.i_2) != sg.i_2.c
    }

    override fun run(view: View?): Boolean {
        // A null view throws `NullPointerException`.
        return view!!.hasFocus()
    }

    override fun onRelease(thread: EglThread): Boolean {
        return EglThread.b(thread)
    }
}
