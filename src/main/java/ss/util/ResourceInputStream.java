package ss.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class that provides an InputStream from either the Class resource
 * space or a file outside the class resources.  Resources are looked up first
 * (if enabled); if that fails, the path is resolved as a plain file, relative
 * to the package directory of the owner class when one is given.
 */
public class ResourceInputStream extends InputStream {

    /**
     * The stream every InputStream method below delegates to. It is set once in the constructor
     * and is non-null whenever construction succeeds.
     */
    InputStream itsStream;
    /**
     * Static, so setRootPath changes path resolution for every instance created afterwards in the
     * JVM.
     */
    protected static String rootPath = null;           /* Used to resolve "$/" */
    protected static boolean getFilesAsResources = true;
    protected static final boolean AS_RESOURCE = true;

    /**
     * Produces an InputStream for the specified pathname relative to
     * the class resource root.
     */
    public ResourceInputStream(String filePath) throws FileNotFoundException {
        ResourceInputStreamX(filePath, null);
    }

    /**
     * Produces an InputStream for the specified pathname relative to
     * the location of the resource package of the specified resourceOwnerClass.
     */
    public ResourceInputStream(String filePath, Class<?> resourceOwnerClass) throws FileNotFoundException {
        ResourceInputStreamX(filePath, resourceOwnerClass);
    }

    /**
     * Internal Object initialization code.
     */
    private void ResourceInputStreamX(String filePath, Class<?> resourceOwnerClass) throws FileNotFoundException {

        //get the stream that's used to access the file.
        this.itsStream = getStreamForResource(filePath, resourceOwnerClass);

        //if we couldn't find it then throw an exception.
        if (this.itsStream != null) {
            return;
        }

        //generate an exception
        throw new FileNotFoundException();
    }

    /**
     * Returns an InputStream for the specified resource in the class space,
     * or for the matching file, or null if neither can be opened.
     */
    protected InputStream getStreamForResource(String filePath, Class<?> resourceOwnerClass) {
        InputStream s;

        // Resource lookup runs first. The file system is tried only when lookup is disabled or
        // finds nothing.
        if (ResourceInputStream.getFilesAsResources) {

            //decide whether we'll be searching from the resource root
            //or relative to the passed class location.
            Class<?> resourceRetrieverClass = resourceOwnerClass;
            String resPath;
            // Without an owner class the path gets a leading "/", so getResourceAsStream searches
            // from the class path root and not from this class's package. With an owner, a
            // relative path resolves inside the owner's package.
            if ( resourceOwnerClass==null) {
                resourceRetrieverClass = this.getClass();
                // In resource mode "$/" is never expanded with user.dir. With no root path it is
                // only stripped, so "$/img/a.png" becomes "/img/a.png".
                resPath = "/" + extendFilePath(filePath, AS_RESOURCE);
         	} else {
         	    resPath = extendFilePath(filePath, AS_RESOURCE);
         	}

            //try to get a handle to the resource inside the jar/class structure.
            s = resourceRetrieverClass.getResourceAsStream(resPath);
            if (s != null) {
                return s;
            }
        } //end if getFilesAsResources

        //if an owner class was given, prefix the path with its package directory.
        if (resourceOwnerClass != null) {
            // Example: owner a.b.C gives "a/b/C", and "x.txt" becomes "a/b/x.txt". A class in the
            // default package has no "/", so its path is left unchanged.
            String classPath = resourceOwnerClass.getName().replace('.', '/');
            int pos = classPath.lastIndexOf('/');  //search for a division within the path.
            if (pos >= 0) {
                // The "$/" marker is kept in front so extendFilePath can still prepend the root:
                // "$/x.txt" becomes "$/a/b/x.txt".
                if (filePath.startsWith("$/")) //leave unrooted, but set name relative to class start
                {
                 	filePath = "$/" + classPath.substring(0, pos + 1) + filePath.substring(2);
                } else {
                 	filePath = classPath.substring(0, pos + 1) + filePath;
                }
            }
        }
        // In file mode, "$/" falls back to the user.dir directory when no root path is set.
        filePath = extendFilePath(filePath);  //resolve the name to an absolute path

        //Finally attempt to create a FileInputStream from the generated path.
        try {
            //See if we can access/assign the file.
            File f = new File(filePath);
            f.length();  //may throw on lack of access.
            // Every Throwable from the File calls or the open ends up as null. The constructor
            // then raises a FileNotFoundException with no message.
            return new FileInputStream(f);

        } catch (Throwable t) {
            //Error condition- file not found
            return null;
        }
    }

    //-------------------------------------------------------------------------
    // Public utility functions.
    //-------------------------------------------------------------------------

    /**
     * Returns a reference to the underlying InputStream that was
     * actually retrieved from the ResourceInputStream.
     */
    public InputStream getUnderlyingStream() {
        return this.itsStream;
    }

    /**
     * Use with caution!  Set to a valid extension path to allow
     * getStreamForResource() to extend the filenames of any
     * files that begin with "$/"
     */
    public static void setRootPath(String newRootPath) {
        // The root is prepended verbatim, so it needs its own trailing separator: root "/data/"
        // with "$/a.txt" gives "/data/a.txt". Null turns the root off.
        ResourceInputStream.rootPath = newRootPath;
    }

    /**
     * Pass TRUE to enable resource lookup for files, and false to disable.
     * Note that by default, resource lookup is enabled.
     */
    public static void useFilesFromResources(boolean state) {
        // Global for all instances, and it only affects lookups made after the call.
        ResourceInputStream.getFilesAsResources = state;
    }

    //-------------------------------------------------------------------------
    // Utility functions for resource access.
    //-------------------------------------------------------------------------

    protected String extendFilePath(String filePath) {
        return extendFilePath(filePath, false); //files are not assumed to be resources.
    }

    /**
     * If the passed file starts with "$/" then the rootPath is prepended.
     */
    protected String extendFilePath(String filePath, boolean asResource) {
        String newPath;

        //verify that the filePath is valid.
        if (filePath == null) {
            // Null passes through unchanged, so callers need no check of their own.
            return filePath;
        }

        //see if we appear to need to extend it
        if (filePath.startsWith("$/"))  //$ must end in a lone /
        {
            //if we have a root path specified...then append it.
            if (ResourceInputStream.rootPath != null) {
                // A configured root path takes precedence in both resource and file mode.
                filePath = ResourceInputStream.rootPath + filePath.substring(2);
            } else //no root path specified
            {
                //If we're not using resources then, attempt to get the application path
                if (!asResource) {
                    newPath = null;
                    try {
                        //reading the property may fail; ignore it then
                        newPath = System.getProperty("user.dir");
                    } catch (Throwable t) {
                    }

                    //if we got an application path then prepend it
                    if (newPath != null) {
                        //if it doesn't have a trailing slash
                        if (!newPath.endsWith(System.getProperty("file.separator"))) {
                            // Example: user.dir "/home/app" with "$/cfg.ini" gives
                            // "/home/app/cfg.ini".
                            newPath = newPath + System.getProperty("file.separator");
                        }

                        //place the application path immediately before the suffix
                        filePath = newPath + filePath.substring(2);
                        // This returns early. The plain strip below only runs in resource mode or
                        // when user.dir is unavailable.
                        return filePath;
                    } //end if newPath valid
                }  //end if (!asResource)

                //By default...just strip the $ sign and return the remainder
                filePath = filePath.substring(2);

            } //end else no root path

        } //end if prefix supplied

        return filePath;
    } //end extendFilePath()

    //-------------------------------------------------------------------------
    // Begin delegated method implementations of java.io.InputStream
    //-------------------------------------------------------------------------

    @Override
    public int available() throws IOException {
        // None of the delegates check for null, because a constructed instance always has a
        // stream.
        return this.itsStream.available();
    }

    @Override
    public void close() throws IOException {
        // Closing this also closes the underlying resource or file stream.
        this.itsStream.close();
    }

    @Override
    public void mark(int readLimit) {
        this.itsStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.itsStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return this.itsStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.itsStream.read(b);
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        return this.itsStream.read(b, offset, length);
    }

    @Override
    public void reset() throws IOException {
        this.itsStream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return this.itsStream.skip(n);
    }

    //-------------------------------------------------------------------------
    // Utility functions
    //-------------------------------------------------------------------------
    public static boolean extractResourceToFile(String resourcePath, String extractPath) throws IOException {
        // A null owner resolves resourcePath from the class path root.
        return extractResourceToFile(resourcePath, extractPath, null);
    }

    /**
     * Pulls a resource from the resource package and writes it to a file.
     *
     * @param resourcePath Resource package path name to retrieve
     * @param extractPath Path and filename the resource is to be extracted to
     * @return True if the resource was successful extracted, otherwise an exception is thrown.
     */
    public static boolean extractResourceToFile(String resourcePath, String extractPath, Class<?> resourceOwnerClass) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        ResourceInputStream ris;
        byte[] buf = new byte[4096];
        int len;
        IOException exception = null;

        //create an input stream into the resources file object
        ris = new ResourceInputStream(resourcePath, resourceOwnerClass);

        // The constructor call above sits outside this try. A missing resource therefore throws
        // before any output file is created.
        try {
            //open an input stream to get data from the resource file
            in = new BufferedInputStream(ris);

            //open an output stream to write data to the extracted file
            out = new BufferedOutputStream(new FileOutputStream(extractPath));

            //go through the array at a time, till we read all data
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            } //end while we are reading the next byte

        } //end is we have our input stream

        catch (IOException ioe) {
            // The error is held here so that both streams get closed before it is rethrown.
            exception = ioe;
        }

        //close the streams, ignoring any errors
        try {
            // Closing the buffered wrapper also closes ris. Errors from closing never replace an
            // error from the copy.
            in.close();
        } catch (Exception e) {
        }
        try {
            // Buffered bytes are flushed inside close(), and errors from it are ignored like those
            // of in.
            out.close();
        } catch (Exception e) {
        }

        //if we couldn't complete the function then rethrow the exception
        if (exception != null) {
            throw exception;
        }

        //if we got this far...then we must have been successful.
        return true;
    }  //end extractResourceToFile()

} //end ResourceInputStream
