/*
 * Callbacks for interstitial lifecycle events, each passed the current PromoteState.State.
 */
package com.cc.promote.interstitial;

import com.cc.promote.PromoteState;

public interface InterstitialStateListener {

	void onLoaded(PromoteState.State state);

	void onShown(PromoteState.State state);

	void onClosed(PromoteState.State state);

	void onFailed(PromoteState.State state);
}
