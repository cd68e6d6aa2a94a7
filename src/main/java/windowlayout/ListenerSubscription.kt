package windowlayout

import java.lang.reflect.Method

/** A listener proxy registered on [component]; [dispose] unregisters it through [removeMethod]. */
class ListenerSubscription(private val removeMethod: Method, private val component: Any, private val proxy: Any) {
    fun dispose() {
        removeMethod.invoke(component, proxy)
    }
}
