/*
 * Small edit screen, opened with a "BookName" extra shown in a text field. On confirm it returns
 * result code 1 with the edited name and the caller's "SelectPos" (default 0) echoed back. Empty
 * input is ignored, and cancel closes the screen without setting a result.
 */
package com.selvolia.accompanyingassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class UpdateBookNameActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_book_name);
		String bookName = getIntent().getStringExtra("BookName");
		EditText name = (EditText)findViewById(R.id.name);
		name.setText(bookName);
		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EditText name = (EditText)findViewById(R.id.name); 
				String value = name.getText().toString();
				// Empty text keeps the screen open; whitespace-only text is accepted as is.
				if(value.length() <= 0) return;
				Intent intent = new Intent();
				intent.putExtra("BookName", value);
				// SelectPos is passed through unchanged so the caller can tell which item the new
				// name belongs to.
				int selectPos = getIntent().getIntExtra("SelectPos", 0);
				intent.putExtra("SelectPos", selectPos);
				// The result code is 1, not RESULT_OK, so the caller must test for 1; the cancel
				// path returns Android's default RESULT_CANCELED.
				setResult(1, intent);
				finish();
			}      	  
		 });
		 findViewById(R.id.no).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						finish();					
					}
		 });
	}

}
