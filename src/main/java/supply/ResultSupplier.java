package supply;

/** Supplies a result each time get() is called. */
public interface ResultSupplier {
    Object get();
}
