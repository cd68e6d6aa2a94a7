package app.chunk;

import app.loading.ErrorThrower;
import java.io.IOException;

/** A media source's loading state: its manifest loader and the fatal error that stopped it, if any. */
public class LoadingSource {
    public ErrorThrower loader;
    public IOException fatalError;
}
