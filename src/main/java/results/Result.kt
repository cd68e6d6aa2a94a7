package results

/**
 * A result built by a ResultFactory.
 */
interface Result
