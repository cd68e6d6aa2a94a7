/*
 * Builds Result objects, either empty or from a kind and optional parameters.
 */
package results

import outcomes.ResultKind
import outcomes.ResultParams

interface ResultFactory {
    fun createEmptyResult(): Result

    fun createWithParams(kind: ResultKind, params: ResultParams?): Result
}
