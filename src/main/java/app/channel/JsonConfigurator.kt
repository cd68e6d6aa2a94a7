package app.channel

import kotlin.jvm.internal.Lambda
import kotlinx.serialization.json.JsonBuilder

// Json builder settings shared by the channel bridges; both variants apply the same options.
class JsonConfigurator(
    arity: Int,
    val variant: Int,
) : Lambda<Unit>(arity), Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.classDiscriminator = "kind"
        // Which two switches the minified a and b stood for is a guess.
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
    }

    companion object {
        /**
         * Arity 1 matches the single builder argument taken by invoke.
         */
        val DEFAULT = JsonConfigurator(1, 0)
        val ALTERNATE = JsonConfigurator(1, 1)
    }
}
