// Stand-in for ML Kit's TextRecognition entry point.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {

    private TextRecognition() {}

    /**
     * Accepts only the Chinese options.
     */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.getLanguages());
    }
}
