package com.ixvozo.privacyfix;

/**
 * The fix behind an issue page: its state shows on the footer button, which runs its action.
 */
public interface IssueHandler {

	boolean isEnabled();

	void onAction();
}
