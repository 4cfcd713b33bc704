package ss.util;

import BlowfishJ.BlowfishInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureClassLoader;
import java.util.Hashtable;

public class LCacheManager extends SecureClassLoader
{
	private Hashtable<String, byte[]> cache;

	protected byte[] key;

	public LCacheManager(String k) throws Exception
	{
		key = new String("KEY_PREFIX_PLACEHOLDER " + k).getBytes();
		cache = new Hashtable<String, byte[]>();
	}

	@Override
	protected Class<?> findClass(String name)
	{
		String urlName = name.replace('.', '/');

		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
		{
			int i = name.lastIndexOf('.');
			if (i >= 0)
			{
				sm.checkPackageDefinition(name.substring(0, i));
			}
		}

		byte[] buf = cache.get(urlName);
		if (buf != null)
		{
			Class<?> cl = defineClass(name, buf, 0, buf.length);
			return cl;
		}
		else
		{
			try
			{
				Class<?> sysClass = findSystemClass(name);
				return sysClass;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	public synchronized void readBlock(InputStream is) throws IOException
	{
		BlowfishInputStream bis = new BlowfishInputStream(key, 0, key.length, is);
		DataInputStream dis = new DataInputStream(bis);
		for (;;)
		{
			String name = dis.readUTF();
			int length = dis.readInt();
			if (length == 0)
			{
				dis.close();
				return;
			}
			byte[] data = new byte[length];
			dis.readFully(data);
			cache.put(name, data);
		}
	}

	public void checkPackageAccess(String name)
	{
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
		{
			sm.checkPackageAccess(name);
		}
	}
}
