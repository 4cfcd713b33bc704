/*
 * Base for page scrapers. run walks page numbers, and processPage builds each URL as base plus the
 * number, reads that page through ProcessHTML with the find filter and a cache file in htmlDir,
 * and hands each line to takeLine. Static helpers fetch URLs over AConnection and write the bytes
 * to disk, and downloadImage stores each image in dataDir once. tmpdir is static and shared by
 * every instance, and the dataDir and htmlDir initializers read it when an object is built, so
 * setTmpdir must be called before construction or init.
 */
package ss.artwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import ss.net.AConnection;
import ss.util.shop.FileShop;

public class DataMiner {
    String base = "";
    String find = "";
    /**
     * While null, the folders below resolve against the working directory, since a File built with
     * a null parent uses the child name alone.
     */
    private static File tmpdir = null;
    File dataDir = new File(getTmpdir(), "art_data");
    File htmlDir = new File(getTmpdir(), "art_html");
    private boolean preferCache = true;
    protected String uniqueCode = "";

    /**
     * Replaces the default folders with code_data and code_html under tmpdir and creates them;
     * e.g. init("art") gives art_data and art_html.
     */
    protected void init(String code) {
        this.uniqueCode = code;
        dataDir = new File(getTmpdir(), uniqueCode + "_data");
        dataDir.mkdirs();
        htmlDir = new File(getTmpdir(), uniqueCode + "_html");
        htmlDir.mkdirs();
    }

    public void setBase(String b) {
        base = b;
    }

    /**
     * Download a binary file
     * @param url represents the URL to download
     * @return the byte[] contents
     * @throws Exception on network failure
     */
    public static byte[] downloadBinary(URL url) throws Exception {
        AConnection connection =
                new AConnection(url.getHost() + ":" + url.getPort());
        String path = url.getPath();

        if (url.toString().indexOf("?") != -1) {
            path += "?" + url.getQuery();
        }

        connection.doGet(path, null);

        // Any status up to 200 and a 302 both return the body as is, and the redirect is not
        // followed; every other status throws with the reason line and the URL.
        if (connection.getStatusCode() <= 200) {
            return connection.getData();
        } else if (connection.getStatusCode() == 302) {
            byte[] data = connection.getData();
            return data;
        } else {
            String why = connection.getReasonLine();
            throw new Exception(why + " for " + url);
        }
    }


    /**
     * Download a binary file
     * @param url represents the URL to download
     * @return the byte[] contents
     * @throws Exception on network failure
     */
    public static byte[] downloadBinary(String url) throws Exception {
        return downloadBinary(new URL(url));
    }


    public static void downloadFile(String location, File file)
            throws Exception {
        // An existing file is kept, so a repeated call does not fetch again.
        if (!file.exists()) {
            URL url = new URL(location);
            AConnection connection =
                    new AConnection(url.getHost() + ":" + url.getPort());
            String path = url.getPath();

            if (url.toString().indexOf("?") != -1) {
                path += "?" + url.getQuery();
            }

            connection.doGet(path, null);

            // Same status rules as downloadBinary, but the body is streamed from the connection
            // straight into the file.
            if (connection.getStatusCode() <= 200) {
            } else if (connection.getStatusCode() == 302) {
            } else {
                String why = connection.getReasonLine();
                throw new Exception(why + " for " + url);
            }

            FileOutputStream dest = new FileOutputStream(file);
            InputStream src = connection.getInputStream();
            FileShop.copy(src, dest);
        }
    }

    /**
     * Write byte[] to a file
     * @param bytes represents the byte[]s
     * @param file represents the file
     * @throws Exception on failure
     */
    public static void writeBinary(
            byte[] bytes,
            File file)
            throws Exception {
        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    /**
     * Files are keyed by name in dataDir; a name already present skips the download, even if it
     * came from another URL.
     */
    public void downloadImage(String name, String imageURL) throws Exception {
        File file = new File(dataDir, name);

        if (file.exists()) {
            return;
        }

        byte[] bytes = downloadBinary(new URL(imageURL));
        writeBinary(bytes, file);
        println("Downloaded " + file.getAbsolutePath() + " size " + file.length());
    }

    public String getPageURL(Object page) {
        return base + page.toString();
    }

    public void takeLine(String line) {

    }

    /**
     * Always returns false, so run goes through the whole range unless a subclass returns true to
     * stop.
     */
    public boolean processPage(int pageNum) {
        String url = getPageURL(new Integer(pageNum));
        String cacheName = "page_" + pageNum + ".html";
        File hdest = new File(htmlDir, cacheName);
        ProcessHTML processor = new ProcessHTML(url, find, hdest, isPreferCache());
        String line;

        while (!processor.done()) {
            line = processor.nextLine();

            if (line != null) {
                takeLine(line);
            }
        }

        // end while
        return false;
    }

    static void println(Object o) {
        if (verbose) {
            System.out.println(o);
        }
    }

    public static boolean verbose = false;
    /**
     * Both bounds are inclusive; e.g. run(0,2) tries pages 0, 1 and 2, stopping after the first
     * page whose processPage returns true.
     */
    public void run(int start, int stop) {
        for (int x = start; x <= stop; x++) {
            if (processPage(x)) {
                break;
            }
        }
    }

    /**
     * Same as the range form, but over the given page numbers in array order.
     */
    public void run (int [] pages)
    {
        for (int x = 0; x< pages.length; x++)
        {
            if (processPage(pages[x]))
                break;
        }

    }



    public static void setTmpdir(File tmpdir) {
        DataMiner.tmpdir = tmpdir;
    }



    public static File getTmpdir() {
        return tmpdir;
    }



    public void setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
    }



    public boolean isPreferCache() {
        return preferCache;
    }
}
