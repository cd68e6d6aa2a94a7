/*
 * Groups the detail code, native error domain and native error name chosen for one throwable.
 */
package com.pedro.rtmp.rtmp

internal data class FailureParts(
  val detailCode: String,
  val domain: String,
  val name: String,
)
