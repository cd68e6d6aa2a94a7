/*
 * Bundles protocol, phase and detail code with three optional fields that default to null.
 */
package com.pedro.common

/**
 * As a data class, equality compares all six fields.
 */
data class ConnectFailureDiagnostic(
  val protocol: String,
  val phase: String,
  val detailCode: String,
  val nativeErrorDomain: String? = null,
  val nativeErrorName: String? = null,
  val serverCode: String? = null
)
