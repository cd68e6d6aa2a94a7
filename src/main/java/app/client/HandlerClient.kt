package app.client

import app.handler.BaseHandler

/** A client whose work is posted to [handler]'s thread. */
class HandlerClient(val handler: BaseHandler)
