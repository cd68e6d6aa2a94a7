package app.channel

import kotlin.jvm.internal.Lambda
import um.h_2

// Json builder settings shared by the channel bridges; both variants apply the same options.
class JsonConfigurator(
    arity: Int,
    val variant: Int,
) : Lambda<Unit>(arity), Function1<h_2, Unit> {
    override fun invoke(builder: h_2) {
        builder.c = "kind"
        builder.a = true
        builder.b = true
    }

    companion object {
        /**
         * Arity 1 matches the single builder argument taken by invoke.
         */
        val DEFAULT = JsonConfigurator(1, 0)
        val ALTERNATE = JsonConfigurator(1, 1)
    }
}
