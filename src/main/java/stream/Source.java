package stream;

/** The source a transform.Transform maps a value of; the transforms read nothing from it. */
public interface Source {
}
