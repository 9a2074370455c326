/*
 * Wraps an UtteranceProgressListener so a subclass only handles finished utterances. initialize
 * installs the inner listener on a TextToSpeech, onDone forwards the utterance id to onFinished,
 * and start and error events are ignored.
 */
package com.fenvodex.bt.util;

import android.annotation.SuppressLint;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

@SuppressLint("NewApi")
public abstract class SimpleUtteranceListener {

    private final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(final String utteranceId) {
            SimpleUtteranceListener.this.onFinished(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {

        }

    };

    protected SimpleUtteranceListener() {
    }

    public void initialize(final TextToSpeech tts) {
        tts.setOnUtteranceProgressListener(utteranceListener);
    }

    public abstract void onFinished(final String utteranceId);

}
