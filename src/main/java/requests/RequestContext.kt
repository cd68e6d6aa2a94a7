package requests

/** The context a ProviderTask is bound to (ServiceProvider's kinds outside 0 to 2). */
interface RequestContext
