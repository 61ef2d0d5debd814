package com.norsafen.tadarusalquran;

import android.os.Handler;

/** Runs a screen's task every half second on the main thread (blinks the current time while paused). */
final class ControlsVisibility implements Runnable
{
	static final long INTERVAL = 500;
	/**
	 * The Handler is bound to the thread that creates this object.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;

	ControlsVisibility(Runnable task)
	{
		this.task = task;
	}

	final void start()
	{
		// Clearing first keeps a single tick pending however often start is called; the first tick
		// waits 500 ms.
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL);
	}

	final void stop()
	{
		handler.removeCallbacks(this);
	}

	public final void run()
	{
		task.run();
		handler.postDelayed(this, INTERVAL);
	}
}
