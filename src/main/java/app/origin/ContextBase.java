package app.origin;

import files.FileOptions;

import java.nio.charset.Charset;
import java.nio.file.OpenOption;

public abstract class ContextBase extends OriginHolder {

    static {
        // Makes sure the shared open options are loaded
        OpenOption[] options = FileOptions.openOptions;
    }

    public ContextBase() {
        Charset.defaultCharset();
        Charset.defaultCharset();
        // ContextHelper receives this before subclass constructors run, so subclass fields are
        // unset then.
        new ContextHelper(this);
    }
}
