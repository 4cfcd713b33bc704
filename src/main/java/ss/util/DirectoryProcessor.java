package ss.util;

import java.io.File;
import java.util.ArrayList;

public class DirectoryProcessor
{
	public int maxDepth = -1;
	public int depth = 0;

	public int fileCount = 0;
	public int dirCount = 0;

	boolean stop = false;

	public boolean processFile(File f) throws Exception
	{
		return false;
	}

	public boolean shouldProcessDirectory(File dir)
	{
		if (NuFiles.isDirectory(dir) == false)
		{
			// the file doesn't exist (not readable) or isn't a directory, return now
			// with false meaning that processDirectory will not be called
			return false;
		}
		if (dir.getName().startsWith("."))
		{
			return false;
		}
		return true;
	}

	public void processDirectory(File dir) throws Exception
	{
		if (!shouldProcessDirectory(dir))
		{
			return;
		}

		if (dir.getName().endsWith(".itlp"))
		{
			return;
		}

		dirCount++;
		ArrayList<File> list = NuFiles.list(dir);
		depth++;
		for (File t : list)
		{
			if (stop)
			{
				break;
			}
			if (NuFiles.isDirectory(t))
			{
				processDirectory(t);
			}
			else
			{
				fileCount++;
				stop = processFile(t);
			}
		}
		depth--;
	}

	long startTime = 0;
	long processTime = 0;

	public long getProcessTime()
	{
		return processTime;
	}

	public long finished()
	{
		processTime = System.currentTimeMillis() - startTime;
		return processTime;
	}

	public void starting()
	{
		startTime = System.currentTimeMillis();
	}

	public void process(File dir) throws Exception
	{
		starting();
		processDirectory(dir);
		finished();
	}

}
