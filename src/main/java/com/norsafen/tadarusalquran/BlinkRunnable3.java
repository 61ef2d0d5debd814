package com.norsafen.tadarusalquran;

import android.view.View;

final class BlinkRunnable3 implements Runnable 
{
	final Audio104295 audio;
	
	BlinkRunnable3(Audio104295 audio)
	{
		this.audio = audio;
	}
	
	public final void run() 
	{
		if (audio.blinkView != null)
		{
			if (audio.blinkVisible)
			{
				audio.blinkView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.blinkView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
