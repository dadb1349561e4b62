/*
 * Runs off the main thread and copies the document at uri into a uniquely named temp file,
 * deleting that file on failure. It then posts the outcome to the main thread, which clears the
 * import request and answers result.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an imported document into a new file under tempDir, then answers the file's path on the
 * main thread.
 */
public final class FileCopyTask implements Runnable {
    public final File tempDir;
    public final ContentResolver resolver;
    public final Uri uri;
    public final ImportRequest request;
    public final MethodResult result;

    public FileCopyTask(File tempDir, ContentResolver resolver, Uri uri, ImportRequest request, MethodResult result, int flags) {
        this.tempDir = tempDir;
        this.resolver = resolver;
        this.uri = uri;
        this.request = request;
        this.result = result;
    }

    @Override
    public void run() {
        File file = null;
        String path = null;
        String failure = null;
        try {
            // The mkdirs result is not checked; if the folder still cannot be made, createTempFile
            // throws and the import fails.
            tempDir.mkdirs();
            file = File.createTempFile("import-", ".backup", tempDir);
            // The inner try closes both streams before the path is taken, so the file is complete
            // when reported.
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                // openInputStream can return null; that counts as a missing document.
                if (in == null) throw new FileNotFoundException("Cannot open " + uri);
                copy(in, out);
            }
            path = file.getPath();
        } catch (IOException | RuntimeException e) {
            // A partial copy is removed so no broken backup is left behind.
            if (file != null) file.delete();
            failure = String.valueOf(e.getMessage());
        }
        final String copied = path;
        final String error = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Clearing the request before answering lets the next import begin.
            request.busy = false;
            request.pendingResult = null;
            if (error == null) {
                result.success(copied);
            } else {
                result.error("import_failed", error, null);
            }
        });
    }

    /**
     * Copies 8192 bytes at a time until read returns -1, writing only the count read, so 20000
     * bytes go as 8192, 8192 and 3616; neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
