package app.p2p

/**
 * Life cycle of the P2P call executor: work is accepted only while OPEN; releaseP2p moves it to
 * CLOSING once and finishClose ends in CLOSED.
 */
enum class P2pExecutorState {
    OPEN,
    CLOSING,
    CLOSED,
}
