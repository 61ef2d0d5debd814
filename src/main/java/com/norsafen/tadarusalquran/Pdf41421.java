package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

public class Pdf41421 {


    /**
     * Creates a base intent configuration partially, which
     * will be reused for different flows.
     *
     * @param uri the uri to use
     * @return the intent with action_view and category default settings
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setData below clears the type set here, so this intent is matched by URI alone.
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        return intent;
    }

    /**
     * Creates intent configuration.
     *
     * @param uri the uri to use
     * @return the intent with action view and category and data/type
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType keeps both the URI and the MIME type, unlike calling setType and then
        // setData.
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true if at least one pdf reader is
     * detected on the device.
     *
     * @param context the context associated, may give null
     * @param uri     the uri which will be used
     * @return true if at least one pdf reader found
     */
    boolean isPdfReaderInstalled(Context context, Uri uri) {
        boolean result = false;
        // A null context returns false without asking the package manager.
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            /*
             * Ask the package manager, which can resolve the specific intent
             * If any handler found, than resolve info has some components.
             * Otherwise the package list is empty.
             */
            final List<ResolveInfo> pdfViewerList = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // A null or empty result counts as no reader, so the caller falls back to Adobe
            // Reader.
            if (pdfViewerList != null && (!pdfViewerList.isEmpty())) {
                /*
                 * At least one pdf reader found.
                 */
                result = true;
            }

        }
        return result;
    }

    /**
     * Try to open a pdf using Adobe Reader.
     *
     * @param context the context associated.
     * @param uri     the uri to use
     */
    void openUsingAdobe(Context context, Uri uri) {
        // Preconditions for a try
        if (context != null && uri != null) {
            Intent intent = getBasePDFIntent(uri);
            // Limiting the intent to this package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which leads to the install
            // prompt.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setMessage(R.string.ask_to_install_adobe_reader)
                            .setCancelable(true).setPositiveButton(android.R.string.yes,
                            new AdobeInstallConfirmListener(this, context)).setNegativeButton(android.R.string.no,
                            new AdobeInstallCancelListener(this));
                    AlertDialog dia = builder.create();
                    if (dia != null) {
                        dia.show(); // shows the explanation dialog
                    }
                } catch (ActivityNotFoundException e1) {
                    /*
                     * If asking for the install fails -> show toast
                     */
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            uri.toString();
        }
    }

    /**
     * Opens a pdf with a generic viewer. If this fails, retry using
     * Adobe Reader.
     *
     * @param context the context associated
     * @param uri     the uri itself
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        // Preconditions for activity
        if (context != null && uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Fall back to Adobe PDF reader.
                openUsingAdobe(context, uri);
            }
        }

    }

    /**
     * Context must be non-null, since it is dereferenced before the null checks in the helpers. An
     * empty file name resource does nothing.
     */
    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf41421_pdf);
        if (!fileName.equals("")) {
            // The file name is appended to the provider authority path, so it must not need URI
            // escaping.
            Uri uri = Uri.parse("content://com.norsafen.tadarusalquran.provider.PDFAssetProvider/" + fileName);
            // Query the package manager first. The generic viewer still falls back to Adobe Reader
            // if starting it throws.
            if (isPdfReaderInstalled(context, uri)) {
                openUsingGenericViewer(context, uri);
            } else {
                openUsingAdobe(context, uri);
            }
        }

    }
}
