/*
 * Each run flips the visibility of the owner's blink view, so posting it repeatedly makes the view
 * blink.
 */
package com.norsafen.tadarusalquran;

import android.view.View;

final class DisplayBlinkRunnable implements Runnable {
    final Audio119999 owner;

    DisplayBlinkRunnable(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.blinkView != null) {
            if (this.owner.blinkOn) {
                this.owner.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.owner.blinkView.setVisibility(View.INVISIBLE);
            }
            // The toggle only happens when a view exists, so the visible phase resumes where it
            // left off.
            this.owner.blinkOn = !this.owner.blinkOn;
        }
    }
}
