/*
 * Plays one in-memory audio clip through the MIDP Manager, with the MIME subtype picked by
 * typeIndex from a fixed table. startPlayback reuses an existing player and only prefetches it, or
 * else builds, realizes and prefetches a new one, then starts it. release tears the player down,
 * so the next start rebuilds it from the bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundClip extends Channel
    implements PlayerListener
{

    private int			typeIndex;
    private byte		data[];
    private Player		player;
    private int			loopCount;
    /**
     * typeIndex must be 0 to 5; any other value throws inside the guarded block, which leaves
     * player null and plays nothing.
     */
    private static final String mimeSubtypes[] = {
	 "midi", "x-wav", "amr", "x-ogg", "mpeg", "aac" };

    public SoundClip(int typeIndex, byte data[])
    {
	this.typeIndex = typeIndex;
	this.data = data;
	Channel.register(this);
    }

    public final void setLoopCount(int count)
    {
	// Applied only when a new player is built, so it does not affect a player that already exists.
	loopCount = count;
    }

	public final void startPlayback()
	{
		for(int attempts = 0; ; )
		{
			if(player != null)
			{
				try
				{
					player.prefetch();
				} catch(Exception e) { /* ignore */ }
			}
			else
			{
				// Without data there is no stream, so no player is made.
				InputStream stream = data != null
						? new ByteArrayInputStream(data, 0, data.length)
						: null;
				try
				{
					try
					{
						player = Manager.createPlayer(stream, "audio/" + mimeSubtypes[typeIndex]);
						try { player.realize(); } catch(Exception e) { }
						try { player.prefetch(); } catch(Exception e) { }
						try { player.setLoopCount(loopCount); } catch(Exception e) { }
					}
					catch(Exception exception)
					{
						if(player != null)
						{
							try { player.close(); } catch(Exception e) { }
							player = null;
						}
					}
				}
				finally
				{
					try { if(stream != null) stream.close(); } catch(Exception e) { }
				}
			}

			// A null player here means creation failed or there was no data, and the method ends
			// without playing.
			if(player == null) break;

			boolean exception = false;
			// After a failed start, release nulls the player and waits 2 seconds, so the next pass
			// rebuilds it from data.
			try { player.start(); } catch(Exception exception1) { exception = true; }
			if(exception)
			{
				attempts++;
				release();
				SystemUtil.sleep(2000);
			}

			// Retry up to three times when starting fails
			if(exception && attempts < 3) { }
			else if(exception)
			{
				return;
			}
			else
			{
				return;
			}
		}
	}

    public final boolean isPlaying()
    {
	if(player == null)
	{
	    return false;
	}
	try
	{
	    if(player.getState() == Player.STARTED)
	    {
		return true;
	    }
	}
	catch(Exception exception)
	{
		// ignore
	}
	return false;
    }

    /**
     * Each teardown step has its own try, so a failure in one does not skip the rest.
     */
    public final void release()
    {
	if(player == null)
	    return;
	try
	{
	    if(player != null)
		player.stop();
	}
	catch(Exception e) { /* ignore */ }
	try
	{
	    if(player != null)
		player.deallocate();
	}
	catch(Exception e) { /* ignore */ }
	try
	{
	    if(player != null)
		player.close();
	}
	catch(Exception e) { /* ignore */ }
	player = null;
    }

    public final void playerUpdate(Player player, String s, Object obj)
    {
    }
}
