/*
 * A queued icon load: the position to fetch and the callback to notify.
 */
package com.norsafen.tadarusalquran;

final class LoadRequest 
{
	final IconLoader owner;
	public DrawableCallback callback;
	public int position;
	
	LoadRequest(IconLoader owner) 
	{
		this.owner = owner;
	}
}
