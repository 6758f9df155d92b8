package android.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Renders an HTML string in an off-screen WebView and saves it as an A4 PDF. Lives in
 * android.print so PdfPrint can build the print callbacks, whose constructors are package-private.
 */
public class PdfConverter {
    private static final String TAG = PdfConverter.class.getSimpleName();
    private static PdfConverter sInstance;

    // Held so the WebView is not collected while it loads and prints.
    private WebView mWebView;

    private PdfConverter() {
    }

    /**
     * Synchronized so two threads calling it first cannot create two instances.
     */
    public static synchronized PdfConverter getInstance() {
        if (sInstance == null) sInstance = new PdfConverter();
        return sInstance;
    }

    /**
     * May be called from any thread. The WebView is created and used on the main thread, and the
     * call returns before the PDF exists.
     */
    public void convert(final Context context, final String html, final File file) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final WebView webView = new WebView(context);
                // A later call replaces this reference with its own WebView.
                mWebView = webView;
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Full A4 page at 600 dpi with no minimum margins.
                        PrintAttributes attributes = new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                .build();
                        // The file name serves as the document name and as the name of the output
                        // file inside the parent folder.
                        new PdfPrint(attributes).print(
                                view.createPrintDocumentAdapter(file.getName()),
                                file.getParentFile(), file.getName());
                        // Logged when printing starts, not when the file is complete.
                        Log.i(TAG, "printing to " + file.getPath());
                    }
                });
                // Loaded with no base URL, so only inline content in the HTML is available.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }
}
