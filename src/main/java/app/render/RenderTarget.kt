package app.render

/** A place video is drawn to ([render.RtcTarget]), as the call core names it. */
typealias RenderTarget = render.RtcTarget
