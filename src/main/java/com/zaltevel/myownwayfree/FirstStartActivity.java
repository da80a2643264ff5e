/*
 * Shows the first_start layout until its next button is pressed, which finishes the activity and
 * returns to the one below it in the task.
 */
package com.zaltevel.myownwayfree;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

public class FirstStartActivity extends SherlockActivity {
     

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first_start);
		
		Button btnNext = (Button) findViewById(R.id.btn_first_start_next);
		btnNext.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// go forward
				finish();
			}
			
		});
		
		
	    
	}
}
