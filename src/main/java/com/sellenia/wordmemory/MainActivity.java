/*
 * Starts the Capacitor bridge activity and registers both native plugins before super.onCreate, so
 * the bridge includes them.
 */
package com.sellenia.wordmemory;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BrainWordDocumentsPlugin.class);
        registerPlugin(PronunciationAssessmentPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
