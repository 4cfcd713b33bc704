package org.priverel.ipod;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.priverel.elems.Database;

/**
 * An iPod: its name, database and device facts.
 */
public interface IIPod {

    public boolean isAvailable();

    public String getName() throws IOException;

    public void setName(String name);

    public Database getDatabase() throws IOException;

    public void setDatabase(Database iTunesDB);

    public String getBoardHardwareName();

    public int getGeneration();

    public String getBuildID();

    public String getRegionCode();

    public String getSerialNumber();

    public void printDatabase(PrintStream out) throws IOException;

    public File getDatabaseFile();

    public void quit();
}
