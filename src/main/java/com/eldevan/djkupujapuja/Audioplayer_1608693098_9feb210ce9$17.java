package com.eldevan.djkupujapuja;

final class Audioplayer_1608693098_9feb210ce9$17 implements TrackInfoListener
{
	final AudioItem val$audioItem;
	final Audioplayer_1608693098_9feb210ce9 this$0;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		Audioplayer_1608693098_9feb210ce9.access$5300(this$0);
		this$0.trackTitle = val$audioItem.title;

		// Without track info, the composer, performer and album fields become empty strings rather
		// than null.
		if(trackinfo != null)
		{
    		this$0.trackComposer = trackinfo.composer;
    		this$0.trackPerformer = trackinfo.performer;
    		this$0.trackAlbum = trackinfo.album;
    	} else
    	{
    		this$0.trackComposer = "";
    		this$0.trackPerformer = "";
    		this$0.trackAlbum = "";
    	}

        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
	    Audioplayer_1608693098_9feb210ce9.access$5100(this$0);
        // Set before access$5500 and showDialog(2) run.
        this$0.trackInfoLoaded = true;

		Audioplayer_1608693098_9feb210ce9.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1608693098_9feb210ce9$17(Audioplayer_1608693098_9feb210ce9 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}
}
