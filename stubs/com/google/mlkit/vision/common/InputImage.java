// Stand-in for ML Kit's InputImage (ML Kit's text recognition is not served here): the image's
// bytes, read through the content resolver, for the stand-in recognizer to hand to Tesseract.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Throws IOException when the image can't be opened or read. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            // Keeps the raw file bytes, where ML Kit's fromFilePath decodes the file into a
            // bitmap.
            return new InputImage(in.readAllBytes());
        }
    }

    /** The encoded image, as read. */
    public byte[] getBytes() {
        return bytes;
    }
}
