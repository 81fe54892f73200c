/*
 * Shows the wifi do-not-track fix screen, filled from the pcWifiDnt string table and the
 * configured image, and hands its actions to a WifiDntIssueHandler. Its back action returns to the
 * main fix list with a slide-out animation.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

import com.ixvozo.privacyfix.BaseActivity;
import com.ixvozo.privacyfix.MainActivity;
import com.ixvozo.privacyfix.R;
import com.ixvozo.privacyfix.Logger;
import com.ixvozo.privacyfix.AppConfig;
import com.ixvozo.privacyfix.IssueData;

import java.util.Map;

public class WifiDntActivity extends BaseActivity {

	boolean pendingSlideBack = false;

	/**
	 * Gathers the configured texts and image into an IssueData with issues shown and the status
	 * fixed to good.
	 */
	IssueData buildIssueData() {
		Map<String, String> strings = AppConfig.getInstance().getStrings("pcWifiDnt");
		IssueData dat = new IssueData();
		dat.hint = strings.get("hint");
		dat.imageUrl = AppConfig.getInstance().wifiDntImageUrl;

		dat.issueLogout = strings.get("issueLogout");
		dat.issueBad = strings.get("issueBad");
		dat.issueGood = strings.get("issueGood");
		dat.issueLead = strings.get("issueLead");
		dat.issuePro = strings.get("issuePro");
		dat.issueCon = strings.get("issueCon");

		dat.showIssues = true;
		dat.status = "good";
		return dat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Any failure while building the screen is logged, and the half-built activity is closed.
		try {
			super.onCreate(savedInstanceState);
			Logger.d("WifiDntActivity.onCreate");

			setContentView(R.layout.activity_main);
			findViewById(R.id.layWait).setVisibility(View.GONE);
			IssueData dat = buildIssueData();
			setHeaderTitle("");
			loadIssue(dat, true);
			setHint(dat.hint);
			applyIssue(dat);
			setIssueStatus("gone");
			initHeader();
			initIssueList();
			initFooter();
			setIssueHandler(new WifiDntIssueHandler(this));
			ViewFlipper vwf = findViewById(R.id.viewFlipper1);
			vwf.showNext();

			refreshScreen();
		} catch (Exception e) {
			Log.e("trace", "Exception in WifiDntActivity.onCreate", e);
			finish();
		}
	}

	/**
	 * The slide animation is applied here, after slideBakClick has called finish, and only for
	 * that back action; clearing the flag lets later pauses use the default transition.
	 */
	@Override
	public void onPause() {
		Logger.i("WifiDntActivity.onPause invoked");
		super.onPause();

		if (pendingSlideBack) {
			overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right);
			pendingSlideBack = false;
		}
	}

	/**
	 * Opens MainActivity with the fix list shown, clearing activities above it and launching it
	 * without history, then finishes this screen; pendingSlideBack makes onPause play the slide.
	 */
	public void slideBakClick(View view) {
		pendingSlideBack = true;
		Intent toBoard = new Intent(this, MainActivity.class);
		toBoard.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		toBoard.putExtra("show_fix_list", true);
		startActivity(toBoard);
		finish();
	}

}
