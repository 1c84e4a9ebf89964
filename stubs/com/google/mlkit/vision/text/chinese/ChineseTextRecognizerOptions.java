// Stand-in for ML Kit's ChineseTextRecognizerOptions: Chinese with Latin script, given to Tesseract
// as its languages.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {

    private ChineseTextRecognizerOptions() {}

    /** Tesseract's language list for Simplified Chinese and English. */
    public String getLanguages() {
        // Exists only in this stub, for Tesseract.
        return "chi_sim+eng";
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
