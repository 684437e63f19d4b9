package com.ibm.net.ssl.www;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns files into the file: URLs of a class path.
 */
public final class FileUrls
{
    private FileUrls ()
    {
    }

    /** The URL of a file; a directory's URL ends with a slash. */
    public static URL fromFile (File file) throws MalformedURLException
    {
        return file.toURI ().toURL ();
    }
}
