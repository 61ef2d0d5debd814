package com.norsafen.tadarusalquran;

/** Set on a cache that was loaded from its file: passes its state changes on as STATUS_CHANGE broadcasts. */
final class ReceiverCacheListener implements CacheListener {

    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromURI, CacheState status) {
        this.receiver.service.broadcastStatusChange(fromURI, status);
    }
}
