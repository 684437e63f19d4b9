/*
 * Builds a class loader whose search path is every entry inside the directories named by one
 * system property. createLoader reads that property, splits it on the platform path separator into
 * File objects, and passes them to a BootstrapLoaderAction run under
 * AccessController.doPrivileged, casting the result to this class. The constructor turns each
 * directory's direct children into URLs through SslBootstrap.toUrl and gives the loader no parent
 * and SslBootstrap's URL stream handler factory.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

class ClassPathClassLoader extends URLClassLoader
{

    /**
     * Directories this loader was built from, kept after super() because the superclass call has
     * to come first.
     */
    private File classPath[];

    public static ClassPathClassLoader createLoader()
        throws IOException
    {
        File afile[] = getClassPathFiles();
        try
        {
            // The action runs with this code's own permissions; its checked exception arrives
            // wrapped in PrivilegedActionException.
            return (ClassPathClassLoader)AccessController.doPrivileged(new BootstrapLoaderAction(afile));
        }
        catch(PrivilegedActionException privilegedactionexception)
        {
            // The cast assumes the only checked exception the action throws is an IOException; any
            // other type would surface as ClassCastException.
            throw (IOException)privilegedactionexception.getException();
        }
    }

    public ClassPathClassLoader(File afile[])
        throws IOException
    {
        // URLs are computed by a static helper because nothing can run before super(); a null
        // parent means delegation goes to the bootstrap loader rather than the application loader.
        super(getClassPathUrls(afile), null, SslBootstrap.getHandlerFactory());
        classPath = afile;
    }

    private static File[] getClassPathFiles()
    {
        // When the property is unset the result is an empty array and the loader ends up with no
        // URLs.
        String s = System.getProperties().getProperty(decryptString(""));
        File afile[];
        if(s != null)
        {
            // StringTokenizer drops empty segments, so on a Unix-style separator "a::b" yields two
            // tokens and two File objects, "a" and "b".
            StringTokenizer stringtokenizer = new StringTokenizer(s, File.pathSeparator);
            int i = stringtokenizer.countTokens();
            afile = new File[i];
            int j = 0;
            for(boolean flag = AbstractSslContext.enabled; flag || j < i; flag = false)
            {
                afile[j] = new File(stringtokenizer.nextToken());
                j++;
            }

        } else
        {
            afile = new File[0];
        }
        return afile;
    }

    /**
     * Only the direct children of each directory are listed, not subdirectories' contents; list()
     * returns null for a non-directory or unreadable path, and such entries are skipped.
     */
    private static URL[] getClassPathUrls(File afile[])
        throws IOException
    {
        boolean flag = AbstractSslContext.enabled;
        URL aurl[] = null;
        Vector vector = new Vector();
        int i = 0;
        for(boolean flag1 = flag; flag1 || i < afile.length; flag1 = false)
        {
            String as[] = afile[i].list();
            if(as != null)
            {
                int j = 0;
                for(boolean flag2 = flag; flag2 || j < as.length; flag2 = false)
                {
                    vector.add(SslBootstrap.toUrl(new File(afile[i], as[j])));
                    j++;
                }

            }
            i++;
        }
        // The Vector is copied into an array of exactly its size, in directory order and then the
        // order list() returned.
        aurl = new URL[vector.size()];
        vector.copyInto(aurl);
        return aurl;
    }

    // Undoes the XOR obfuscation of string constants, keyed by position modulo 5.
    private static String decryptString(String s)
    {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length)
        {
            byte byte0;
            switch(i % 5)
            {
            default:
                byte0 = 27;
                break;

            case 0: // '\0'
                byte0 = 81;
                break;

            case 1: // '\001'
                byte0 = 73;
                break;

            case 2: // '\002'
                byte0 = 57;
                break;

            case 3: // '\003'
                byte0 = 46;
                break;
            }
            // Each char is XORed with a key byte picked by its index modulo 5, so applying the
            // method twice returns the input.
            ac[i] ^= byte0;
            i++;
        }
        return new String(ac);
    }
}
