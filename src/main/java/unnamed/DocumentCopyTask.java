/*
 * Runs off the main thread and streams target.file into the picked document. It then posts to the
 * main thread to clear the export request and answer target.result with true or an export_failed
 * error.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the exported file into the document chosen in the picker, then answers on the main
 * thread.
 */
public final class DocumentCopyTask implements Runnable {
    public final ContentResolver resolver;
    public final Uri uri;
    public final FileTarget target;
    public final ExportRequest request;

    public DocumentCopyTask(ContentResolver resolver, Uri uri, FileTarget target, ExportRequest request, int flags) {
        this.resolver = resolver;
        this.uri = uri;
        this.target = target;
        this.request = request;
    }

    @Override
    public void run() {
        String failure = null;
        // Mode wt truncates the document, so an export shorter than the old content leaves no
        // stale tail.
        try (InputStream in = new FileInputStream(target.file); OutputStream out = resolver.openOutputStream(uri, "wt")) {
            // openOutputStream can return null; that is treated like a missing file.
            if (out == null) throw new FileNotFoundException("Cannot open " + uri);
            FileCopyTask.copy(in, out);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text null.
            failure = String.valueOf(e.getMessage());
        }
        final String error = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The request is cleared before answering so the next export can start.
            request.busy = false;
            request.target = null;
            if (error == null) {
                target.result.success(Boolean.TRUE);
            } else {
                target.result.error("export_failed", error, null);
            }
        });
    }
}
