package reflect

import java.lang.reflect.Method

/** Throwable.addSuppressed looked up by reflection, for platforms that may lack it (null then). */
object SuppressedMethodHolder {
    @JvmField
    val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
        it.name == "addSuppressed" && it.parameterTypes.contentEquals(arrayOf(Throwable::class.java))
    }
}
