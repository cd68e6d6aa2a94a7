package outcomes

import results.Result

/**
 * A Result that is just its kind and parameters (null when there are none).
 */
class BasicResult(
    @JvmField val kind: ResultKind,
    @JvmField val params: ResultParams?,
) : Result
