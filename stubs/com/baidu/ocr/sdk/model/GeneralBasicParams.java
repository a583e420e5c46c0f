// Stand-in for Baidu's OCR SDK: what to recognise.
package com.baidu.ocr.sdk.model;

import java.io.File;

public class GeneralBasicParams {
    public boolean detectDirection;
    public File imageFile;

    public void setDetectDirection(boolean detectDirection) {
        this.detectDirection = detectDirection;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
}
