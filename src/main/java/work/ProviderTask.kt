package work

import requests.RequestContext

/** What ServiceProvider builds for its kinds outside 0 to 2: a task bound to the context it was given. */
class ProviderTask(@JvmField val context: RequestContext)
