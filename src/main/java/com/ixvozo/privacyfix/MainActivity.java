package com.ixvozo.privacyfix;

import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * The launcher: the fix list. The show_fix_list extra asks for the list even when the flipper
 * was elsewhere.
 */
public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("MainActivity.onCreate");
		setContentView(R.layout.activity_main);
		findViewById(R.id.layWait).setVisibility(View.GONE);
		initIssueList();
		if (getIntent().getBooleanExtra("show_fix_list", false)) {
			((ViewFlipper) findViewById(R.id.viewFlipper1)).setDisplayedChild(0);
		}
	}
}
