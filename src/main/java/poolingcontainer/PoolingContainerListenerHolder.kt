package poolingcontainer

/**
 * Stand-in: the listener list that androidx.customview's pooling container keeps in a view's
 * pooling_container_listener_holder_tag (its holder class is private in the library).
 */
class PoolingContainerListenerHolder {
    @JvmField
    val listeners = ArrayList<Any>()
}
