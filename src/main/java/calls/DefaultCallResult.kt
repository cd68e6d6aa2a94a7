package calls

/**
 * The result a CallableTask gives when it has nothing more specific to report.
 */
class DefaultCallResult : CallResult
