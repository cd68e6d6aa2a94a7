package calls

/**
 * What a CallableTask returns.
 */
interface CallResult
