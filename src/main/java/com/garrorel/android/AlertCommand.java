/*
 * UNKNOWN is the only constant, and CommandTest expects it for an alert_type of "X".
 */
package com.garrorel.android;

/**
 * Holds the alert types an interstitial command can name.
 */
public final class AlertCommand
{
	public enum AlertType
	{
		UNKNOWN
	}
}
