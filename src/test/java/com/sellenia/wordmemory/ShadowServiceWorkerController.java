/*
 * Robolectric routes ServiceWorkerController.getInstance to the @Implementation method whenever
 * this shadow is active, so starting the bridge gets a controller instead of failing.
 */
package com.sellenia.wordmemory;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no service worker controller, and the bridge asks for one when it
 * starts. This one does nothing; no page runs here.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new anonymous controller, so no state carries over between calls; any
        // caller reading the settings receives null, and the client it sets is dropped.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
