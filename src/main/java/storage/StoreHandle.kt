package storage

/** Handle to the store a kind 23 TaggedHandler works on. */
class StoreHandle
