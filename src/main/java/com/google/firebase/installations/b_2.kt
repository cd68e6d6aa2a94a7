package com.google.firebase.installations

/** Holds the device id (b) that a connection-priority request is made for. */
class b_2(@JvmField var b: Any?)
