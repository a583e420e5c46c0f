// Stand-in for Baidu's OCR SDK: recognition hands the picture to Debian's tesseract
// (chi_sim+eng) on this machine and returns its lines as words; initAccessToken answers without
// sign-in.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class OCR {
    public static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) instance = new OCR();
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        listener.onResult(new AccessToken("tesseract"));
    }

    /**
     * Unlike Baidu's separate cloud services, accurate and general recognition here differ only in
     * tesseract's --psm value.
     */
    public void recognizeAccurateBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, "3", listener);
    }

    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognize(params, "6", listener);
    }

    /** Runs tesseract with the given page segmentation mode on a thread of its own. */
    public void recognize(final GeneralBasicParams params, final String pageMode,
                          final OnResultListener<GeneralResult> listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // params.detectDirection is never read, so unlike Baidu's service no
                    // orientation detection is requested; the picture goes to tesseract as it is.
                    Process process = new ProcessBuilder("tesseract", params.imageFile.getAbsolutePath(),
                            "stdout", "-l", "chi_sim+eng", "--psm", pageMode).redirectErrorStream(false).start();
                    InputStream in = process.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    int exit = process.waitFor();
                    GeneralResult result = new GeneralResult();
                    for (String line : out.toString("UTF-8").split("\n")) {
                        if (line.trim().length() > 0) result.wordList.add(new WordSimple(line.trim()));
                    }
                    if (exit != 0 || result.wordList.isEmpty()) {
                        listener.onError(new OCRError("no text recognised"));
                    } else {
                        listener.onResult(result);
                    }
                } catch (Exception e) {
                    listener.onError(new OCRError(e.getMessage()));
                }
            }
        }.start();
    }
}
