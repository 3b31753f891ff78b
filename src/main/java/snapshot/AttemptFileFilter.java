/*
 * Accepts files whose name starts with the prefix plus an underscore, with case counted. For
 * prefix "a1", "a1_x" passes but "a10" and "A1_x" do not.
 */
package snapshot;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AttemptFileFilter implements FileFilter {
    public final String prefix;

    public AttemptFileFilter(String prefix) {
        this.prefix = prefix;
    }

    public boolean accept(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringsKt.startsWith(name, this.prefix + "_", false);
    }
}
