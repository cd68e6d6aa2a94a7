package outcomes

/**
 * The parameters a Result carries with its kind.
 */
interface ResultParams
