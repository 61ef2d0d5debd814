package com.norsafen.tadarusalquran;

final class DisplayBlinkRunnable implements Runnable {
    final Audio119999 owner;

    DisplayBlinkRunnable(Audio119999 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void run() {
        boolean visible;
        if (this.owner.blinkView != null) {
            if (this.owner.blinkVisible) {
                this.owner.blinkView.setVisibility(0);
            } else {
                this.owner.blinkView.setVisibility(4);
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
