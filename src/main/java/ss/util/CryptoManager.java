package ss.util;

import BlowfishJ.BlowfishEasy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import ss.util.log.DebugLog;
import ss.util.shop.StringShop;

/**
 * storage for persistent, encrypted data
 */
public class CryptoManager
{
	File file;
	private BlowfishEasy blowFish;
	private Hashtable<String, String> entries;
	boolean disabled = false;

	public CryptoManager()
	{
		blowFish = new BlowfishEasy("KEY_PLACEHOLDER".toCharArray());
		loadData();
	}

	public CryptoManager(char key[], File f)
	{
		file = f;
		blowFish = new BlowfishEasy(key);
		loadData();
	}

	public void addItem(String key, String value)
	{
		if (StringShop.isset(value))
		{
			entries.put(key, value);
		}
	}

	public String getItem(String key)
	{
		return entries.get(key);
	}

	public boolean hasItem(String key)
	{
		return entries.containsKey(key);
	}

	public void removeItem(String key)
	{
		entries.remove(key);
	}

	public void saveData()
	{
		try
		{
			if (entries.size() == 0)
			{
				if (file.exists())
				{
					file.delete();
				}
				return;
			}

			encryptData();
			try
			{
				FileOutputStream fileOutStream = new FileOutputStream(file);
				ObjectOutputStream objOutStream = new ObjectOutputStream(fileOutStream);

				objOutStream.writeObject(entries);

				objOutStream.close();
			}
			finally
			{
				// keep the in-memory values readable after saving
				decryptData();
			}

		}
		catch (IOException e)
		{
			DebugLog.report(e, "crypto saveData");
		}
	}

	private void decryptData()
	{
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			entries.put(key, blowFish.decryptString(entries.get(key)));
		}
	}

	private void encryptData()
	{
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			entries.put(key, blowFish.encryptString(entries.get(key)));
		}
	}

	private void loadData()
	{
		if (file == null)
		{
			entries = new Hashtable<String, String>();
			return;
		}
		try
		{
			FileInputStream fileInStream = new FileInputStream(file);
			ObjectInputStream objInStream = new ObjectInputStream(fileInStream);

			entries = (Hashtable<String, String>) objInStream.readObject();
			decryptData();

			objInStream.close();
		}
		catch (IOException e)
		{
			entries = new Hashtable<String, String>();
		}
		catch (ClassNotFoundException e)
		{
			entries = new Hashtable<String, String>();
		}
	}

}
