/*
 * Contract for fragments that set up and remove action bar state.
 */
package com.belsavia.tinytunes.fragments;

public interface IActionFragment {
	public void setupActionBar();
	public void removeActionBar();
}
