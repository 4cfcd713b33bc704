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
	private Hashtable<String, String> crypta;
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
			crypta.put(key, value);
		}
	}

	public String getItem(String key)
	{
		return crypta.get(key);
	}

	public boolean hasItem(String key)
	{
		return crypta.containsKey(key);
	}

	public void removeItem(String key)
	{
		crypta.remove(key);
	}

	public void saveData()
	{
		try
		{
			if (crypta.size() == 0)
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

				objOutStream.writeObject(crypta);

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
		Enumeration<String> keys = crypta.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			crypta.put(key, blowFish.decryptString(crypta.get(key)));
		}
	}

	private void encryptData()
	{
		Enumeration<String> keys = crypta.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			crypta.put(key, blowFish.encryptString(crypta.get(key)));
		}
	}

	private void loadData()
	{
		if (file == null)
		{
			crypta = new Hashtable<String, String>();
			return;
		}
		try
		{
			FileInputStream fileInStream = new FileInputStream(file);
			ObjectInputStream objInStream = new ObjectInputStream(fileInStream);

			crypta = (Hashtable<String, String>) objInStream.readObject();
			decryptData();

			objInStream.close();
		}
		catch (IOException e)
		{
			crypta = new Hashtable<String, String>();
		}
		catch (ClassNotFoundException e)
		{
			crypta = new Hashtable<String, String>();
		}
	}

}
