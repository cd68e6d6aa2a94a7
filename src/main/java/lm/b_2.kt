package lm

/** Second argument of DispatchLambda's kind-13 constructor; it is not read. */
interface b_2
