// Stand-in for a google_sign_in_android Pigeon result record under its R8 name (codec.MenuItemPopup),
// a Flutter plugin that no registry serves; GoogleSignInReplyFunction only casts to it.
package codec

class MenuItemPopup
