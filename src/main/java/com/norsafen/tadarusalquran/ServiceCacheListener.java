package com.norsafen.tadarusalquran;

/** Passes the state changes of the service's cache on to its clients as STATUS_CHANGE broadcasts. */
final class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromURI, CacheState status) {
        this.service.broadcastStatusChange(fromURI, status);
    }
}
