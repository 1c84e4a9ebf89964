// Stand-in for ML Kit's TextRecognizer. The recognition hands on to Debian's Tesseract
// (tesseract-ocr, tesseract-ocr-chi-sim): `tesseract stdin stdout -l <languages>` reads the image
// bytes and prints the text. The task fails with the error when Tesseract is missing or can't read
// the image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    /**
     * Runs Tesseract and waits on the calling thread, returning a finished Task, while ML Kit's
     * process returns at once and completes later.
     */
    public Task<Text> process(InputImage image) {
        try {
            Process p = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", languages)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(image.getBytes());
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract could not read the image");
            return Tasks.forResult(new Text(out.trim()));
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }
}
