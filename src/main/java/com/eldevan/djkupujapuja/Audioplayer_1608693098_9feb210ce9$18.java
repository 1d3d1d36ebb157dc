package com.eldevan.djkupujapuja;

final class Audioplayer_1608693098_9feb210ce9$18 implements Runnable
{
	final AudioItem val$audioItem;
	final Audioplayer_1608693098_9feb210ce9 this$0;
	
	@Override
	public final void run()
	{
		// Fallback that fills the same fields as a null-info result.
		this$0.removeDialog(3);
		Audioplayer_1608693098_9feb210ce9.access$5300(this$0);

		// Here access$5500 runs before the fields are set, unlike in $17.
		Audioplayer_1608693098_9feb210ce9.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackComposer = "";
        this$0.trackPerformer = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
    	Audioplayer_1608693098_9feb210ce9.access$5100(this$0);
        this$0.trackInfoLoaded = true;

		this$0.showDialog(2);
	}

	Audioplayer_1608693098_9feb210ce9$18(Audioplayer_1608693098_9feb210ce9 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
}
