package com.ixvozo.privacyfix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixvozo.privacyfix.wifidnt.WifiDntActivity;

/**
 * The screens on activity_main: the fix list on the flipper's first page and the issue page on its
 * second.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	IssueData issue;
	IssueHandler issueHandler;

	TextView text(int iId) {
		return findViewById(iId);
	}

	public void setHeaderTitle(String iTitle) {
		text(R.id.txtHeaderTitle).setText(iTitle);
	}

	/**
	 * Keeps the issue as the screen's current one, and loads its image when iLoadImage is set.
	 */
	public void loadIssue(IssueData iIssue, boolean iLoadImage) {
		issue = iIssue;
		if (iLoadImage && iIssue.imageUrl != null) {
			((ImageView) findViewById(R.id.imgIssue)).setImageURI(Uri.parse(iIssue.imageUrl));
		}
	}

	public void setHint(String iHint) {
		text(R.id.txtHint).setText(iHint);
	}

	public void applyIssue(IssueData iIssue) {
		text(R.id.txtLead).setText(iIssue.issueLead);
		String status = "good".equals(iIssue.status) ? iIssue.issueGood : "bad".equals(iIssue.status) ? iIssue.issueBad
				: iIssue.issueLogout;
		text(R.id.txtStatusText).setText(status);
		text(R.id.txtPro).setText(iIssue.issuePro);
		text(R.id.txtCon).setText(iIssue.issueCon);
		int visibility = iIssue.showIssues ? View.VISIBLE : View.GONE;
		text(R.id.txtPro).setVisibility(visibility);
		text(R.id.txtCon).setVisibility(visibility);
	}

	/**
	 * Shows the badge for "good" or "bad", each in its own colour, and hides it for anything else.
	 */
	public void setIssueStatus(String iStatus) {
		TextView badge = text(R.id.txtStatus);
		boolean good = "good".equals(iStatus);
		badge.setVisibility(good || "bad".equals(iStatus) ? View.VISIBLE : View.GONE);
		badge.setText(good ? R.string.status_good : R.string.status_bad);
		badge.setBackgroundResource(good ? R.color.status_good : R.color.status_bad);
	}

	public void initHeader() {
		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	public void initIssueList() {
		TextView entry = new TextView(this);
		entry.setText(R.string.fix_wifi_dnt);
		entry.setTextSize(18);
		entry.setPadding(0, 24, 0, 24);
		entry.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.layIssueList)).addView(entry);
	}

	public void initFooter() {
		findViewById(R.id.btnFooter).setOnClickListener(this);
	}

	public void setIssueHandler(IssueHandler iHandler) {
		issueHandler = iHandler;
	}

	/**
	 * Shows the handler's state on the footer button.
	 */
	public void refreshScreen() {
		if (issueHandler != null) {
			text(R.id.btnFooter).setText(issueHandler.isEnabled() ? R.string.turn_off : R.string.turn_on);
		}
	}

	/**
	 * The header's back button: back to the fix list.
	 */
	public void slideBakClick(View view) {
		((ViewFlipper) findViewById(R.id.viewFlipper1)).setDisplayedChild(0);
	}

	@Override
	public void onClick(View iView) {
		if (iView.getId() == R.id.btnBack) {
			slideBakClick(iView);
		} else if (iView.getId() == R.id.btnFooter) {
			if (issueHandler != null) {
				issueHandler.onAction();
			}
		} else {
			// the fix list's one entry
			startActivity(new Intent(this, WifiDntActivity.class));
		}
	}
}
