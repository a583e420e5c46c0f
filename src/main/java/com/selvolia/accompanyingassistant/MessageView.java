package com.selvolia.accompanyingassistant;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The screen of one message group, titled with its GroupName extra.
 */
public class MessageView extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_view);
        ((TextView) findViewById(R.id.message_view_title)).setText(getIntent().getStringExtra("GroupName"));
    }
}
