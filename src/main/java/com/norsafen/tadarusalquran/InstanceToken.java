package com.norsafen.tadarusalquran;

/**
 * The package-private constructor limits creation to this package.
 */
public final class InstanceToken 
{
	/** Only created by TokenHolder. */
	InstanceToken() 
	{ 
	}
}
