// Stand-in for Lottie's AsyncUpdates under its R8 name (Lottie is not in the build).
package y6;

public enum a_2 {
    AUTOMATIC,
    ENABLED,
    DISABLED
}
