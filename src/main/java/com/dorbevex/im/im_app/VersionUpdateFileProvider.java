/*
 * Empty FileProvider subclass; being its own class lets it have its own provider entry.
 */
package com.dorbevex.im.im_app;

import androidx.core.content.FileProvider;

public final class VersionUpdateFileProvider extends FileProvider {
}
