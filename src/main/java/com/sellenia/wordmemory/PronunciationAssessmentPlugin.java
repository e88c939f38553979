/*
 * Serves one `assess` call from the web layer with speech recognition, by one of two paths. If
 * some activity handles the recognize-speech intent, it launches that system dialog and answers
 * from the activity result. Otherwise it asks for the microphone permission and drives an
 * in-process SpeechRecognizer, whose listener callbacks resolve or reject the pending call. assess
 * rejects new calls while systemRecognitionActive (dialog path) or activeCall (in-process path) is
 * set. Both paths return matches, matching confidences (-1 when unknown) and an engine label.
 */
package com.sellenia.wordmemory;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/** Wrapper around the device's built-in speech recognizer. */
@CapacitorPlugin(
    name = "PronunciationAssessment",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class PronunciationAssessmentPlugin extends Plugin implements RecognitionListener {
    // Counted from just before startListening. If neither a result nor an error arrives in time,
    // the in-process call is rejected with SPEECH_TIMEOUT.
    private static final long LISTENING_TIMEOUT_MS = 15000;

    private SpeechRecognizer recognizer;
    // The in-process call still waiting for an outcome. It stays non-null through the permission
    // prompt and listening, until detachActiveCall or handleOnDestroy clears it.
    private PluginCall activeCall;
    // True from assess until the dialog's result callback, a failed launch, or handleOnDestroy.
    private boolean systemRecognitionActive;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Kept as one field instance so that removeCallbacks can cancel exactly this posted task.
    private final Runnable timeout = () ->
        failActive("没有听到完整读音，请重新朗读", "SPEECH_TIMEOUT");

    @PluginMethod
    public void assess(PluginCall call) {
        if (activeCall != null || systemRecognitionActive) {
            call.reject("已有一项读音测评正在进行", "ASSESSMENT_BUSY");
            return;
        }
        // The system dialog is preferred whenever an activity resolves the intent. This path never
        // requests RECORD_AUDIO; only the in-process fallback below does.
        if (canLaunchSystemRecognizer(call)) {
            // Set here, before the UI thread runs the launch, so a second assess sees busy.
            systemRecognitionActive = true;
            launchSystemRecognizer(call);
            return;
        }
        // Held from here, also while the permission prompt is up, so a second assess sees busy.
        activeCall = call;
        if (!hasRecordAudioPermission()) {
            // activeCall stays set while the prompt is shown, and the outcome arrives in
            // microphonePermissionCallback.
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        beginAssessment(call);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        // Re-check the permission after a short delay before starting the recognizer.
        mainHandler.postDelayed(() -> {
            // The live grant state is re-queried rather than trusting the prompt result. A denial
            // rejects through failActive, which clears activeCall so a later assess is accepted.
            if (!hasRecordAudioPermission()) {
                failActive("麦克风权限未真正生效，请在系统设置中允许后返回重试", "MICROPHONE_PERMISSION_DENIED");
                return;
            }
            beginAssessment(call);
        }, 180);
    }

    private boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private void beginAssessment(PluginCall call) {
        // The recognizer is created, started and torn down on the UI thread, where
        // SpeechRecognizer must be used.
        getActivity().runOnUiThread(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                failActive("当前设备没有可用的系统语音识别服务", "RECOGNIZER_UNAVAILABLE");
                return;
            }
            // Releases any leftover recognizer so that only one instance ever listens.
            destroyRecognizer();
            activeCall = call;
            recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            recognizer.setRecognitionListener(this);
            Intent intent = recognitionIntent(call);
            // Armed before starting. If startListening throws, failActive removes this timeout
            // together with the recognizer.
            mainHandler.postDelayed(timeout, LISTENING_TIMEOUT_MS);
            try {
                recognizer.startListening(intent);
            } catch (Exception exception) {
                failActive("无法启动语音识别", "RECOGNIZER_START_FAILED");
            }
        });
    }

    @Override
    public void onResults(Bundle results) {
        // Either array may be missing, and the confidence array may be shorter than the matches.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float[] confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        if (matches == null || matches.isEmpty()) {
            failActive("没有识别到有效单词", "NO_MATCH");
            return;
        }
        ArrayList<Double> confidences = new ArrayList<>();
        // Pads missing scores with -1. For example, matches [cat, cut, cap] with confidence [0.9,
        // 0.4] yields [0.9, 0.4, -1.0].
        for (int index = 0; index < matches.size(); index++) {
            confidences.add(confidence != null && index < confidence.length ? confidence[index] : -1d);
        }
        JSObject payload = new JSObject();
        payload.put("matches", new JSArray(matches));
        payload.put("confidences", new JSArray(confidences));
        payload.put("engine", "android-system-speech-recognizer");
        // Detaching first means a late onError or the timeout finds no call and does nothing.
        resolveActive(payload);
    }

    @Override
    public void onError(int error) {
        // The raw integer goes into the code, so the caller can tell apart cases that errorMessage
        // gives the same text, such as network and network timeout.
        failActive(errorMessage(error), "RECOGNITION_ERROR_" + error);
    }

    private boolean canLaunchSystemRecognizer(PluginCall call) {
        // A null result means no installed activity handles ACTION_RECOGNIZE_SPEECH, so assess
        // falls back to the in-process recognizer.
        return recognitionIntent(call).resolveActivity(getContext().getPackageManager()) != null;
    }

    private void launchSystemRecognizer(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Intent intent = recognitionIntent(call);
            // Checked again on the UI thread. If the intent no longer resolves, the busy flag must
            // be cleared here or every later assess would be rejected.
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                systemRecognitionActive = false;
                call.reject("当前设备没有可用的系统语音识别界面", "SYSTEM_RECOGNIZER_UNAVAILABLE");
                return;
            }
            // Only the dialog shows a prompt. It uses the caller's target word, or a generic label
            // when none is given.
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请清楚朗读：" + call.getString("target", "当前单词"));
            try {
                // Set in assess so a second assess sees busy; reset if the launch throws.
                startActivityForResult(call, intent, "systemRecognizerCallback");
            } catch (Exception exception) {
                systemRecognitionActive = false;
                call.reject("手机系统语音识别界面启动失败", "SYSTEM_RECOGNIZER_START_FAILED");
            }
        });
    }

    @ActivityCallback
    private void systemRecognizerCallback(PluginCall call, ActivityResult result) {
        // Cleared before the null check, so even a lost call frees the next assess.
        systemRecognitionActive = false;
        if (call == null) return;
        // A cancelled or dismissed dialog arrives here with a non-OK code or no data.
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            call.reject("系统语音识别未返回结果", "SYSTEM_RECOGNIZER_NO_RESULT");
            return;
        }
        ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) {
            call.reject("没有识别到有效单词", "NO_MATCH");
            return;
        }
        ArrayList<Double> confidences = new ArrayList<>();
        // The dialog's result is not read for scores, so every entry is -1. This keeps both arrays
        // the same length as on the in-process path.
        for (int index = 0; index < matches.size(); index++) confidences.add(-1d);
        JSObject payload = new JSObject();
        payload.put("matches", new JSArray(matches));
        payload.put("confidences", new JSArray(confidences));
        payload.put("engine", "android-system-speech-dialog");
        payload.put("captureMode", "system-activity");
        call.resolve(payload);
    }

    private Intent recognitionIntent(PluginCall call) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The same tag is used for both the language and the language preference, defaulting to
        // en-US.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("language", "en-US"));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, call.getString("language", "en-US"));
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        // Clamped to 1..5. For example, 0 becomes 1, 9 becomes 5, and a missing value becomes 5.
        intent.putExtra(
            RecognizerIntent.EXTRA_MAX_RESULTS,
            Math.max(1, Math.min(5, call.getInt("maxResults", 5)))
        );
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        return intent;
    }

    private String errorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "麦克风采集失败";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "麦克风权限未开启";
            case SpeechRecognizer.ERROR_NO_MATCH: return "没有识别到有效单词";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "没有听到完整读音";
            case SpeechRecognizer.ERROR_NETWORK: return "语音识别服务网络异常";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "语音识别服务网络异常";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "语音识别服务正忙，请稍后重试";
            // Unknown codes show their number, for example "(42)".
            default: return String.format(Locale.ROOT, "语音识别未完成（%d）", error);
        }
    }

    // resolveActive and failActive share detachActiveCall, so the first outcome wins and any later
    // one finds null and is dropped.
    private void resolveActive(JSObject payload) {
        PluginCall call = detachActiveCall();
        if (call != null) call.resolve(payload);
    }

    private void failActive(String message, String code) {
        PluginCall call = detachActiveCall();
        if (call != null) call.reject(message, code);
    }

    // Clears the call, cancels the timeout and destroys the recognizer in one place, so no exit
    // path leaves any of them behind.
    private PluginCall detachActiveCall() {
        PluginCall call = activeCall;
        activeCall = null;
        mainHandler.removeCallbacks(timeout);
        destroyRecognizer();
        return call;
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            // Each call has its own try, so a failing cancel still lets destroy run, and the field
            // is nulled either way.
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        mainHandler.removeCallbacks(timeout);
        systemRecognitionActive = false;
        if (activeCall != null) {
            PluginCall call = activeCall;
            activeCall = null;
            call.reject("读音测评已中止", "ASSESSMENT_CANCELLED");
        }
        destroyRecognizer();
    }

    // Only onResults and onError decide the outcome. These remaining listener callbacks are
    // deliberately empty.
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
