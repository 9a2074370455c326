/*
 * Keeps at most one TextToSpeech instance at a time, built for the engine whose label the caller
 * asks for, and rebuilds it only when the label changes. getEngines creates a default instance
 * just to list the installed engines and caches that list. getEngineNames turns that list into a
 * cached list of labels. getTTS maps a label to the engine's name, then either shuts the old
 * instance down and builds a new one or falls back to the default engine through getDefaultTTS.
 * Every instance gets the same init listener.
 */
package com.fenvodex.bt.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ManageTTS {

    private List<TextToSpeech.EngineInfo> mEngineList;
    private ArrayList<String> mEngineNameList;
    private TextToSpeech mTTS; //封装好的文字转语音
    private TextToSpeech.OnInitListener mInitListener;
    private Context mContext;
    /**
     * Label of the engine the current instance was built for; an empty string marks the default
     * engine and null means no engine has been chosen yet.
     */
    private String mInitializedEngineName;

    public ManageTTS(Context context, TextToSpeech.OnInitListener onInitListener) {
        super();
        mContext = context;
        mInitListener = onInitListener;
    }

    private List<TextToSpeech.EngineInfo> getEngines() {
        if (mEngineList == null) {
            if (mTTS == null) {
                mTTS = new TextToSpeech(mContext, mInitListener);
            }
            // Both lists are filled only once, so engines installed later are not picked up while
            // this object lives.
            mEngineList = mTTS.getEngines();
        }

        return mEngineList;
    }

    public ArrayList<String> getEngineNames() {
        if (mEngineNameList == null) {
            List<TextToSpeech.EngineInfo> engines = getEngines();
            mEngineNameList = new ArrayList<>();
            for (int i = 0; i < engines.size(); ++i) {
                mEngineNameList.add(engines.get(i).label);
            }
        }

        return mEngineNameList;
    }

    public void shutdownTTS() {
        if (mTTS != null) {
            try {
                // The listener is removed before shutdown, and each step's exceptions are
                // swallowed so the field is always reset.
                mTTS.setOnUtteranceProgressListener(null);
            } catch (Exception e) {
            }

            try {
                mTTS.shutdown();
            } catch (Exception e) {
            }

            mTTS = null;
        }
    }

    public TextToSpeech getTTS(String engineLabel) {

        if (engineLabel == null) {
            engineLabel = "";
        }

        if (mTTS == null || mInitializedEngineName == null || !mInitializedEngineName.equals(engineLabel)) {
            String engineName = engineLabel;
            // If label L belongs to an engine with name N, engineName becomes N and a new instance
            // is built for N; if no engine has label L, engineName stays L and the default engine
            // is used.
            for (TextToSpeech.EngineInfo engine : getEngines()) {
                if (engine.label.equals(engineName)) {
                    engineName = engine.name;
                }
            }

            if (!TextUtils.isEmpty(engineName) && !engineName.equals(engineLabel)) {
                mInitializedEngineName = engineLabel;
                shutdownTTS();
                mTTS = new TextToSpeech(mContext, mInitListener, engineName);
                return mTTS;
            } else {
                mTTS = getDefaultTTS();
                return mTTS;
            }
        } else {
            return mTTS;
        }

    }

    private TextToSpeech getDefaultTTS() {
        // An existing instance is reused only when it already belongs to the default engine: the
        // one getEngines made before any engine was chosen, or one made here.
        if (mTTS != null && TextUtils.isEmpty(mInitializedEngineName)) {
            return mTTS;
        } else {
            mInitializedEngineName = "";
            shutdownTTS();
            return new TextToSpeech(mContext, mInitListener);
        }
    }

    public int isLanguageAvailable(String engine, final Locale language) {
        return getTTS(engine).isLanguageAvailable(language);
    }

    public static String languageResultToString(int res) {
        switch (res) {
            case TextToSpeech.LANG_MISSING_DATA:
                return "LANG_MISSING_DATA";
            case TextToSpeech.LANG_NOT_SUPPORTED:
                return "LANG_NOT_SUPPORTED";
            case TextToSpeech.LANG_AVAILABLE:
                return "LANG_AVAILABLE";
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                return "LANG_COUNTRY_AVAILABLE";
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                return "LANG_COUNTRY_VAR_AVAILABLE";
        }
        return "UNKNOWN";
    }

}
