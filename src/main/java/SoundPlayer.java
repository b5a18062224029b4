import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class SoundPlayer
{
	// wave files loaded
	byte[][] sounds = new byte[3][];
	private Sound sound;
	private boolean enabled = true;


	public void setEnabled(boolean _enabled)
	{
		this.enabled = _enabled;
	}
	public boolean isEnabled()
	{
		return this.enabled;
	}
	public SoundPlayer()
	{
		enabled = true;
		// Placeholder tone; playSound replaces its data with a loaded wave before every play.
		sound = new Sound(0, 1L);
		// load all sounds once
		for (byte i = 0; i < 3; i++)
			this.loadSound ("/sound/" + i + ".wav", i);
	}


	/**
	 * Load data array for sound of given filepath into given sound array
	 * 
	 * @param path resource path of the wave file
	 * @param sound index in the sound array
	 */
	public void loadSound (String path, int sound)
	{
		InputStream in = null;
		try
		{
			in = this.getClass().getResourceAsStream(path);
			// Reads in 256-byte chunks until read returns 0 or -1. A missing resource throws
			// inside the try and leaves that sound entry null.
			byte[] temp = new byte[256];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = in.read(temp, 0, temp.length);
			while(count > 0)
			{
				out.write(temp, 0, count);
				count = in.read(temp, 0, temp.length);
			}
			this.sounds[sound] = out.toByteArray();
			if (in != null)
			{
				in.close();
			}
		} catch (Exception e){ System.out.println(e+"");}
	}

	/**
	 * Synchronized so init and play on the one shared Sound are not interleaved by two callers.
	 */
	public synchronized void playSound (int soundIndex, boolean loop)
	{
		try
		{
			if (enabled)
			{
				sound.init(this.sounds[soundIndex], Sound.FORMAT_WAV);
				sound.setGain(255);
				// A loop count of 0 repeats until stopSound; 1 plays once.
				if (loop)
					sound.play(0);
				else
					sound.play(1);
			}
		}catch (Exception e){ System.out.println(e+""); }

	}


	public void stopSound()
	{
		try{
			sound.stop();
		}catch (Exception e){ System.out.println(e+""); }

	}
}
