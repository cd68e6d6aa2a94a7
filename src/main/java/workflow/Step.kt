package workflow

/** One step of a list held by a DelegatingAdapter; withStep appends it. */
interface Step
