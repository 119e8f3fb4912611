/*
 * Holds one SoundClip per resource, indexed by sound id, and plays them only while the app is in
 * the foreground and sound is enabled. Two three-entry histories track recent ids: one for clips
 * flagged usesSoundPool, one for the rest. Once a history's oldest entry is filled, that id is
 * stopped before the new one is pushed. As a StatusListener it stops every clip on pause and, on
 * resume, loops sound 10 unless screenId is 2.
 */
package com.jalrorel.game.absolute_tris_;

public final class MusicManager implements StatusListener
{
	public static int playState = 0;
	
	private SoundClip[] players = null;
	private int[] queuedSlots = new int[3];
	private int[] activeSlots = new int[3];
	static final Object playCommand = new Object();
	static final Object stopCommand = new Object();
	static boolean appInBackground = false;
	public static boolean	enabled = false;
	
    private static SoundClip createPlayer( String  resource )
    {
    	SoundClip newPlayer = null;

		try
		{
	    	newPlayer = new SoundClip( resource );
		}
		catch ( Exception ex )
		{
		}
    	
    	return ( newPlayer );
    }


    /**
     * Shifts every entry one step toward index 0, dropping slot 0, and puts currentSlot last; an
     * earlier copy of the same id becomes -1 so the id is listed only once. With [4,7,9] and id 7
     * the result is [-1,9,7].
     */
    private static void pushSlot( int slots[], int currentSlot )
    {
		for ( int i=0; i<slots.length-1; i++ )
		{
			slots[i] = ( slots[i+1]==currentSlot ) ? -1 : slots[i+1];  
		}
		
		slots[ slots.length-1 ] = currentSlot;
    }

    
	private void stopPlayer( int id )
	{
		if ( players[id]!=null )
		{
			players[id].requestStop();
		}
	}

	
	public MusicManager( String[] resources )
	{
		AppCtrl.addApplicationStatusListener( this );

		// A resource that fails to load leaves a null entry, which playSound skips and isLoaded
		// reports as false.
		players = new SoundClip [resources.length];
		
		for ( int id=0; id<resources.length; id++ )
		{
			players[id] = createPlayer( resources[id] );
		}
		
		for ( int i=0; i<activeSlots.length; i++ )
		{
			// -1 marks an empty history entry, so nothing is stopped until three sounds have been
			// pushed.
			activeSlots[i] = -1;
			queuedSlots[i] = -1;
		}
	}
	
	
	@Override
	public final void onPause()
	{
		this.appInBackground = true;
	
		for ( int i=0; i<players.length; i++ )
		{
			if ( players[i]!=null )
			{
				players[i].requestStop();
			}
		}
	}
	
	
    public final void playSound( int id, int loops )
    {
        if ( (!this.appInBackground)
        	&&(this.enabled)
        	&&(players[id]!=null)
		)
        {
        	if ( this.players[id].usesSoundPool )
        	{
        		if ( this.activeSlots[0]!=-1 )
        		{
        			// Stop the oldest sound
	    			stopPlayer( this.activeSlots[0] );
        		}

	        	pushSlot( this.activeSlots, id );
        	}
        	else
        	{
	        	// A looping clip that is already looping is not restarted
	        	if ( (this.players[id].isPlaying())
	        		&&(loops==-1 )
	        		&&(this.players[id].loopCount==-1 )
	        	)
	        	{
	        		return;
	        	}

        		if ( this.queuedSlots[0]!=-1 )
        		{
        			// Stop the oldest sound
	    			stopPlayer( this.queuedSlots[0] );
        		}
        		
        		pushSlot( this.queuedSlots, id );
        	}
	
			this.players[id].play( loops );
        }
    }


	public final boolean isLoaded( int id )
	{
		boolean result=false;

		try
		{
			result = this.players[id]!=null;
		}
		catch ( Exception ex )
		{
		}

		return ( result );
	}


	@Override
	public final void onResume()
	{
		this.appInBackground = false;
		
		if ( GameController.screenId != 2 )
			this.playSound( 10, -1 );
	}
	
	
	public final void stopAll()
	{
		for ( int i=0; i<players.length; i++ )
		{
			stopPlayer(i);
		}
	}
	

}
