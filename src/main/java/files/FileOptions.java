/*
 * An empty array, so NIO open calls apply their default options.
 */
package files;

import java.nio.file.OpenOption;

/** Shared file open options. */
public final class FileOptions {
    public static final OpenOption[] openOptions = {};
}
