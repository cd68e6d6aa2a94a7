// Stand-in for Kotlin's Result under the R8 name (al.k_2) that the other authors' Flutter plugins were
// built against: Java code cannot unwrap a kotlin.Result, so the plugins' API stand-ins hand their
// callbacks this box. a holds the value, or a j_2 for a failure.
package al;

public final class k_2 {
    public final Object a;

    public k_2(Object a) {
        this.a = a;
    }

    /** The failure's exception, or null for a value. */
    public static Throwable a(Object value) {
        return value instanceof j_2 ? ((j_2) value).a : null;
    }
}
