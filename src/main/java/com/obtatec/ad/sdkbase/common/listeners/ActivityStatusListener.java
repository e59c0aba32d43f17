/*
 * Single callback for the restart of a watched Activity.
 */
package com.obtatec.ad.sdkbase.common.listeners;

/**
 * Activity状态回调
 */
public interface ActivityStatusListener {
	void onRestart();
}
