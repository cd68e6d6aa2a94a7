// Stand-in for Kotlin's Result.Failure under the R8 name (al.j_2) of the other authors' Flutter
// plugins; see k_2.
package al;

public final class j_2 {
    public final Throwable a;

    public j_2(Throwable a) {
        this.a = a;
    }
}
