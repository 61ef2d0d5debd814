package com.norsafen.tadarusalquran;

import android.view.View;

final class DisplayBlinkRunnable implements Runnable {
    final Audio119999 owner;

    DisplayBlinkRunnable(Audio119999 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        boolean visible;
        if (this.owner.blinkView != null) {
            if (this.owner.blinkVisible) {
                this.owner.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.owner.blinkView.setVisibility(View.INVISIBLE);
            }
            if (!this.owner.blinkVisible) {
                visible = true;
            } else {
                visible = false;
            }
            this.owner.blinkVisible = visible;
        }
    }
}
