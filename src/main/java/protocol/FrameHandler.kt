package protocol

/** The HTTP/2 frame handler; its class name names the logger the frame logs go to. */
class FrameHandler
