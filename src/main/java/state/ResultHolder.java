package state;

/** Holds one result, set once it is known. */
public final class ResultHolder {
    public volatile Object result;
}
