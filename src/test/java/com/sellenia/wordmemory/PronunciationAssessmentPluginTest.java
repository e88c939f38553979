/*
 * Drives the PronunciationAssessment plugin's assess call through the bridge and checks both
 * recognition paths. With only a speech-recognition activity installed, the plugin starts that
 * activity for a result and turns the returned list into matches. With only a recognition service
 * installed, it asks for the microphone, then runs an in-app SpeechRecognizer whose results,
 * errors or silence end the call. While one assessment is open, another call is refused as busy.
 * Replies carry the matches, a confidence for each match with -1 where none was given, and an
 * engine name.
 */
package com.sellenia.wordmemory;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PronunciationAssessmentPluginTest extends BridgeTest {
    /**
     * These components become resolvable only after installSpeechDialog or
     * installRecognitionService registers filters for them, which is how each test picks the path
     * the plugin takes.
     */
    private static final ComponentName SPEECH_DIALOG =
        new ComponentName("org.example.speech", "org.example.speech.RecognizeActivity");
    private static final ComponentName SPEECH_SERVICE =
        new ComponentName("org.example.speech", "org.example.speech.RecognizerService");

    private JSONObject assess(String options) throws Exception {
        return call("PronunciationAssessment", "assess", options);
    }

    private static String code(JSONObject answer) throws Exception {
        // Error replies carry a machine-readable code alongside the message, and these tests
        // compare the codes.
        return error(answer).getString("code");
    }

    private void installSpeechDialog() {
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // CATEGORY_DEFAULT is needed for an implicit activity intent to resolve to this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(SPEECH_DIALOG);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(SPEECH_DIALOG, filter);
    }

    private void installRecognitionService() {
        // SpeechRecognizer looks for a service that answers RecognitionService.SERVICE_INTERFACE,
        // so registering this filter makes the in-app recognizer available.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(SPEECH_SERVICE);
        shadowOf(activity.getPackageManager())
            .addIntentFilterForService(SPEECH_SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The user answers the microphone request; the plugin looks again 180 ms later. */
    private void answerMicrophoneRequest(int grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { RECORD_AUDIO }, request.requestedPermissions);
        // The grant is also recorded in the shadow application because the plugin checks the
        // permission state again, not only the result array.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant });
        // Advances the paused main looper by 180 ms so that the plugin's delayed second check
        // runs.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void theSystemDialogRecognizesTheTargetWord() throws Exception {
        installSpeechDialog();
        // No reply yet: the call waits for the dialog's result.
        assertNull(assess("{\"target\":\"apple\",\"language\":\"en-GB\",\"maxResults\":9}"));
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.intent.getAction());
        assertTrue(dialog.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT).contains("apple"));
        assertEquals("en-GB", dialog.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // maxResults 9 arrives as 5 here, and in the next test 0 arrives as 1, so the requested
        // count is kept within 1 to 5.
        assertEquals(5, dialog.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // The first call is still open, so a second is refused with ASSESSMENT_BUSY, and the first
        // still completes below.
        assertEquals("ASSESSMENT_BUSY", code(assess("{\"target\":\"pear\"}")));

        Intent heard = new Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("apple", "apples")));
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, heard);
        JSONObject data = answer().getJSONObject("data");
        assertEquals("[\"apple\",\"apples\"]", data.getJSONArray("matches").toString());
        // The dialog result carries no confidence scores, so each match gets -1.
        assertEquals("[-1,-1]", data.getJSONArray("confidences").toString());
        assertEquals("android-system-speech-dialog", data.getString("engine"));
    }

    @Test
    public void aSystemDialogClosedWithoutResultsIsRefused() throws Exception {
        installSpeechDialog();
        assess("{\"target\":\"apple\",\"maxResults\":0}");
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // A requested maxResults of 0 is raised to 1.
        assertEquals(1, dialog.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // A dialog cancelled with no data ends the call with SYSTEM_RECOGNIZER_NO_RESULT.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertEquals("SYSTEM_RECOGNIZER_NO_RESULT", code(answer()));
    }

    @Test
    public void aDeniedMicrophoneRefusesTheInAppRecognizer() throws Exception {
        installRecognitionService();
        // No reply yet: the microphone request is still outstanding.
        assertNull(assess("{\"target\":\"apple\"}"));
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("MICROPHONE_PERMISSION_DENIED", code(answer()));
    }

    @Test
    public void theInAppRecognizerAnswersOnceTheMicrophoneIsGranted() throws Exception {
        installRecognitionService();
        assess("{\"target\":\"apple\",\"language\":\"en-GB\"}");
        answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);
        // No reply even after the grant, because the recognizer is listening and the call waits
        // for its callbacks.
        assertNull(answer());
        assertEquals("en-GB", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("ASSESSMENT_BUSY", code(assess("{\"target\":\"pear\"}")));

        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("apple", "maple", "ample")));
        // One score for three matches: the first match keeps 0.5 and the two without a score get
        // -1.
        heard.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.5f });
        recognizer().triggerOnResults(heard);
        JSONObject data = answer().getJSONObject("data");
        assertEquals("[\"apple\",\"maple\",\"ample\"]", data.getJSONArray("matches").toString());
        assertEquals("[0.5,-1,-1]", data.getJSONArray("confidences").toString());
        assertEquals("android-system-speech-recognizer", data.getString("engine"));
    }

    @Test
    public void recognizerErrorsAndSilenceEndTheAssessment() throws Exception {
        installRecognitionService();
        // Granting the permission up front skips the request, so assess starts the recognizer at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assess("{\"target\":\"apple\"}");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The SpeechRecognizer error number goes into the code; ERROR_NO_MATCH is 7, which gives
        // RECOGNITION_ERROR_7.
        assertEquals("RECOGNITION_ERROR_7", code(answer()));

        // After the error the plugin is free again, so a new call is accepted.
        assess("{\"target\":\"apple\"}");
        // No reply after 14 seconds without a recognizer callback; one more second reaches 15 and
        // ends the call with SPEECH_TIMEOUT, so the limit lies after 14 seconds and by 15.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(answer());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("SPEECH_TIMEOUT", code(answer()));
    }
}
