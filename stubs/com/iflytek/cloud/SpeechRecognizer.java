/*
 * Stand-in for the iFlytek MSC speech SDK, a cloud speech service reached through a vendor jar that
 * no registry serves. Only the members the app calls are here.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Dictation recognizer. With no microphone or cloud here, the audio that reaches a session through
 * writeAudio is taken as the spoken words, read as UTF-8 text, and stopListening delivers them as
 * one final dictation result.
 */
public class SpeechRecognizer {
    private static final int ERROR_NOT_LISTENING = 1;
    private static final int ERROR_NO_SPEECH = 2;

    private static SpeechRecognizer recognizer;

    private final Map<String, String> parameters = new HashMap<>();
    private RecognizerListener listener;
    private ByteArrayOutputStream audio;

    private SpeechRecognizer() {
    }

    /** Returns the process's one recognizer, creating it first if needed, and reports SUCCESS. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            initListener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /** Stores a value; PARAMS with a null value clears every stored one. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        audio = new ByteArrayOutputStream();
        listener.onBeginOfSpeech();
        return ErrorCode.SUCCESS;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        if (audio == null) {
            return ERROR_NOT_LISTENING;
        }
        audio.write(data, offset, length);
        return ErrorCode.SUCCESS;
    }

    /** Ends the session: end of speech, then the result of what was written, or a no-speech error. */
    public void stopListening() {
        if (audio == null) {
            return;
        }
        String text = new String(audio.toByteArray(), StandardCharsets.UTF_8).trim();
        RecognizerListener current = listener;
        cancel();
        current.onEndOfSpeech();
        if (text.isEmpty()) {
            current.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
        } else {
            current.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":"
                    + JSONObject.quote(text) + "}]}]}"), true);
        }
    }

    /** Drops the session with no result. */
    public void cancel() {
        audio = null;
        listener = null;
    }

    /** Releases the recognizer; the next createRecognizer makes a new one. */
    public boolean destroy() {
        cancel();
        recognizer = null;
        return true;
    }
}
