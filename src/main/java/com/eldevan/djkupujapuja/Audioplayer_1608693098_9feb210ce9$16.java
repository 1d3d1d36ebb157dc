package com.eldevan.djkupujapuja;

final class Audioplayer_1608693098_9feb210ce9$16 implements Resolver.ResolveListener
{
	final AudioItem val$audioItem;
	final Audioplayer_1608693098_9feb210ce9 this$0;
	
	@Override
	public final void onResolved(ResolvedMedia resolvedMedia)
	{
	    // Forwards the resolved media together with the item this listener was created for.
	    Audioplayer_1608693098_9feb210ce9.access$3300(this$0, val$audioItem, resolvedMedia);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode)
	{
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if(errorCode == -3
           ||
           errorCode == -1)
            this$0.errorMessage = errorMessage;
	}
	
	Audioplayer_1608693098_9feb210ce9$16(Audioplayer_1608693098_9feb210ce9 this$0,
														 AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
}
