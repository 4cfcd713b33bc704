/*
 * Keeps a static registry of hosts that share one process-wide mute flag and volume, with each
 * host driving its own AudioOutput. attachPlayer must run before any method that uses player,
 * because player starts null. Changing the global mute or volume stores the value and calls
 * updateGain on every registered host's player, while the instance getters only read those
 * globals. dispatchCommand sends command 1 (unregister and stop), 2 (resume) or 3 (pause) to every
 * registered host.
 */
package media.player.impl;

import java.util.Vector;

public final class PlayerHost extends AbstractSink implements Lifecycle 
{
	
	/**
	 * Every read or change of this registry locks the vector itself, so register, unregister and
	 * the two loops over all hosts never interleave.
	 */
	private static final Vector instances = new Vector();
	private AudioSource config = null;
	private AudioOutput player = null;
	private static boolean globalMuted = false;
	private static float globalVolume = 1.0F;

	@Override
	public void onStart()
	{
		player.play();
	}

	public static boolean isAvailable() 
	{
		return Support.isAvailable();
	}

	@Override
	public void onStop()
	{
	}

	private static void refreshAll() 
	{
		synchronized(instances)
		{
			int count = instances.size();
			for(int i=0; i<count; i++)
			{
				try
				{
					PlayerHost mh = (PlayerHost)instances.elementAt(i);
					// The player is expected to read the new global mute and volume through its
					// own gain update, since neither value is passed here.
					mh.player.updateGain();
				}
				catch(IndexOutOfBoundsException dx)
				{
				}
			}
		}
	}

	@Override
	public void onTick() 
	{
	}

	public boolean isMuted() 
	{
		return globalMuted;
	}

	public float getVolume()
	{
		return globalVolume;
	}

	public static boolean isGlobalMuted()
	{
		return globalMuted;
	}

	public static float getGlobalVolume()
	{
		return globalVolume;
	}

	public void setPlayerMuted(boolean muted)
	{
		player.setMuted(muted);
	}

	public void prepare() 
	{
		player.pause();
	}
	public void seekStart()
	{
		player.resume();
	}

	public final void setConfig(AudioSource config)
	{
		this.config = config;
		player.open(config);			// pass the config on to the player
	}

	@Override
	public final void handle(Object obj, Object obj1)
	{
		setConfig((AudioSource)obj1);
	}

	public static void setGlobalMute(boolean muted)
	{
		globalMuted = muted;
		refreshAll();
	}

	public static void setGlobalVolume(float volume)
	{
		globalVolume = volume;
		refreshAll();
	}

	public final void attachPlayer(AudioOutput player)
	{
		this.player = player;
		player.setListener(this);
		player.startThread();
	}

    public static void dispatchCommand(int cmd)
    {
		synchronized(instances)
		{
			int count = instances.size();
			for(int i=0; i < count; i++)
			{
				try
				{
					PlayerHost mh = (PlayerHost) instances.elementAt(i);
					switch(cmd)
					{
						case 1:
							{
								// Removing the current host shifts later ones down by one, so
								// stepping i and count back makes the next pass revisit this
								// index. For example, with three hosts, removing index 0 sets i to
								// -1, the loop moves it to 0, and index 0 now holds the former
								// second host.
								i--;
								count--;
								unregister(mh);
								mh.release();
								break;
							}
							
						case 2:
							mh.seekStart();
							break;
							
						case 3:
							mh.prepare();
							break;
							
						default:
							break;
					}
				}
				catch(IndexOutOfBoundsException dx){}
			}
		}
    }

    public static void register(PlayerHost instance)
    {
		synchronized(instances)
		{
			instances.addElement(instance);
		}
    }

    private static void unregister(PlayerHost instance)
    {
		synchronized(instances)
		{
			instances.removeElement(instance);
		}
    }

    public void release()
    {
		player.stop();
    }
}
