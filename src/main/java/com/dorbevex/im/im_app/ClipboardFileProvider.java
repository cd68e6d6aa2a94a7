package com.dorbevex.im.im_app;

import androidx.core.content.FileProvider;

/** [FileProvider] subclass for clipboard files. */
public final class ClipboardFileProvider extends FileProvider {}
