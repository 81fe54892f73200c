package com.ixvozo.privacyfix;

/**
 * What an issue page shows. status is "good", "bad" or "logout" and picks one of the three status
 * texts; pro and con show only when showIssues is set.
 */
public class IssueData {
	public String hint;
	public String imageUrl;
	public String issueLogout;
	public String issueBad;
	public String issueGood;
	public String issueLead;
	public String issuePro;
	public String issueCon;
	public boolean showIssues;
	public String status;
}
