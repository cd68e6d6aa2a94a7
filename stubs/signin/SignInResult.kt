// Stand-in for the sign-in result type of a Flutter sign-in plugin that no registry serves (package iq of the
// minified build); the app only hands it on to LongPairCRecord.handleResult.
package signin

class SignInResult
