package com.norsafen.tadarusalquran;

/** Provide access to the sole token instance. */
final class TokenHolder 
{
	/**
	 * The single InstanceToken, created when this class is first initialized.
	 */
	public static final InstanceToken token = new InstanceToken();
}
