/*
 * Lets the user edit text that arrives in the OCRtext extra, and on save sends the edited text
 * back to the caller.
 */
package com.selvolia.accompanyingassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the recognised "OCRtext" for editing. Save returns result 1 with the edited "OCRtext";
 * cancel returns without it.
 */
public class OCR2SaveActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr2_save);
        ((EditText) findViewById(R.id.ocr_text)).setText(getIntent().getStringExtra("OCRtext"));
        findViewById(R.id.ocr_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The text is read from the field when save is clicked, so the user's edits are
                // what gets returned.
                data.putExtra("OCRtext", ((EditText) findViewById(R.id.ocr_text)).getText().toString());
                // The result code is 1, not RESULT_OK (-1), so a caller has to test for 1. Cancel
                // finishes without setResult, so the caller gets RESULT_CANCELED and no data.
                setResult(1, data);
                finish();
            }
        });
        findViewById(R.id.ocr_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
