/*
 * Prints a PrintDocumentAdapter into a file without any system print UI. print calls onLayout with
 * the stored attributes, and only when layout finishes does it open the output file and ask
 * onWrite for all pages. The file descriptor is owned by the write callback and closed on success,
 * failure or cancel. If layout fails or the file cannot be opened, the failure is logged and
 * nothing is written.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** Drives a PrintDocumentAdapter straight into a file, without the system print dialog. */
public class PdfPrint {
    private static final String TAG = PdfPrint.class.getSimpleName();
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        // The old attributes, the cancellation signal and the extras bundle are passed as null, so
        // layout always runs against the new attributes alone.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // The file is opened only after layout succeeds, so a failed layout never creates
                // or truncates it.
                final ParcelFileDescriptor output = getOutputFile(path, fileName);
                // The open failure was already logged in getOutputFile; returning here means
                // onWrite is never called.
                if (output == null) return;
                // ALL_PAGES asks the adapter for every page it laid out, whatever the page count.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output,
                        new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // Each of the three write outcomes closes the descriptor exactly
                                // once.
                                close(output);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Log.e(TAG, "write failed: " + error);
                                close(output);
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(output);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "layout failed: " + error);
            }
        }, null);
    }

    /**
     * The result of mkdirs is ignored, and createNewFile returning false for an existing file is
     * harmless. MODE_TRUNCATE empties an old file so no leftover bytes remain past the new end.
     * Returns null when the file cannot be opened.
     */
    private static ParcelFileDescriptor getOutputFile(File path, String fileName) {
        if (!path.exists()) path.mkdirs();
        File file = new File(path, fileName);
        try {
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + file + ": " + e);
            return null;
        }
    }

    /**
     * An error while closing is ignored, since the write outcome has already been reported.
     */
    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
