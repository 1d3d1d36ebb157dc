package com.eldevan.djkupujapuja;

import android.widget.Toast;

final class Audioplayer_1608693098_9feb210ce9$19 implements Runnable
{
	final Audioplayer_1608693098_9feb210ce9 this$0;
	
	@Override
	public final void run()
	{
		// Dismisses dialog 3, then shows a long toast, since duration 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1608693098_9feb210ce9$19(Audioplayer_1608693098_9feb210ce9 this$0)
	{
		this.this$0 = this$0;
	}
}
