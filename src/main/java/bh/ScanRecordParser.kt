package bh

/** Parses raw advertisement bytes into scan records; DelegatingHandler's scan record role takes one but keeps the platform record. */
class ScanRecordParser
