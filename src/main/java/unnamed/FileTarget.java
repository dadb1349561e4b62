/*
 * Pairs the file to export with the result answered once its copy ends.
 */
package unnamed;

import java.io.File;

public final class FileTarget {
    public final File file;
    public final MethodResult result;

    public FileTarget(File file, MethodResult result) {
        this.file = file;
        this.result = result;
    }
}
