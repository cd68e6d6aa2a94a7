package session

/** Makes the layers of a session and takes the holder it dispatches through. */
interface GroupSession {
    fun createLayer(id: Int, type: Int): LayerKind

    fun setDispatchHolder(holder: DispatchHolder)
}
