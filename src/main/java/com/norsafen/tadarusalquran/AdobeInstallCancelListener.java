/*
 * Dialog button handler whose only effect on a click is closing the dialog it belongs to; the held
 * Pdf41421 plays no part.
 */
package com.norsafen.tadarusalquran;

import android.content.DialogInterface;

final class AdobeInstallCancelListener implements DialogInterface.OnClickListener {

    final Pdf41421 pdf;

    AdobeInstallCancelListener(Pdf41421 pdf) {
        this.pdf = pdf;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
