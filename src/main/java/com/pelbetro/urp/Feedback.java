/*
 * Takes the feedback the user types and hands it, as plain text, to whatever app the user picks
 * from the system share chooser. This activity does not send anything itself.
 */
package com.pelbetro.urp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Feedback extends Activity {
	private EditText feedbackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		feedbackText = (EditText) findViewById(R.id.feedback_text);
		Button sendButton = (Button) findViewById(R.id.feedback_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means input of only spaces or newlines counts as empty, so the
				// user gets a prompt and the focus instead of an empty share.
				String content = feedbackText.getText().toString().trim();
				if (content.length() == 0) {
					feedbackText.requestFocus();
					Toast.makeText(Feedback.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(sendIntent, "发送反馈"));
			}
		});
	}
}
