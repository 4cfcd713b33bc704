package ss.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IOFiles
{
	private void _listFiles(File d, ArrayList<File> list, boolean recurse) throws IOException
	{
		assert d.isDirectory();
		for (File f : d.listFiles())
		{
			if (f.isDirectory() && recurse)
			{
				_listFiles(f, list, recurse);
			}
			list.add(f);
		}
	}

	public ArrayList<File> listFiles(File d, boolean recurse) throws IOException
	{
		assert d.isDirectory();
		ArrayList<File> list = new ArrayList<File>();
		_listFiles(d, list, recurse);
		return list;
	}

}
