/*
 * Click handling for a dialog button: a view intent on a market: URI is started from the held
 * context, and a device with nothing to handle it ends in a toast instead of a crash.
 */
package com.norsafen.tadarusalquran;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens Adobe Reader's page in the market; without a market app says so. */
final class AdobeInstallConfirmListener implements DialogInterface.OnClickListener {

    final Pdf41421 pdf;
    final Context context;

    AdobeInstallConfirmListener(Pdf41421 pdf, Context context) {
        this.pdf = pdf;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
        // startActivity throws ActivityNotFoundException when no installed app accepts market:
        // URIs, and catching it keeps the click from taking down the app.
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
