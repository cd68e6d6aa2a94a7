// Stand-in for RootEncoder's onMainThread (com.pedro.common, Extensions.kt), whose library is not served.
package com.pedro.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [code] on the main dispatcher and returns when it has run. */
suspend fun onMainThread(code: () -> Unit) {
  withContext(Dispatchers.Main) { code() }
}
