/*
 * A URL class loader with a caller-supplied parent that asks the security manager for package
 * access before every class load. createLoader reads a path-list system property, splits it with
 * SslBootstrap.splitClassPath, and builds the loader inside a privileged ClassLoaderAction.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

class RestrictedClassLoader extends URLClassLoader
{

    public static ClassLoader createLoader(ClassLoader classloader)
        throws IOException
    {
        String s = System.getProperties().getProperty(decryptString(""));
        // An unset property gives an empty file array rather than null, so ClassLoaderAction
        // always receives an array.
        File afile[] = AbstractSslContext.enabled || s != null ? SslBootstrap.splitClassPath(s) : new File[0];
        // The action gets the raw property string, the split files and the parent; its result is
        // cast to this class.
        return (RestrictedClassLoader)AccessController.doPrivileged(new ClassLoaderAction(s, afile, classloader));
    }

    RestrictedClassLoader(URL aurl[], ClassLoader classloader)
    {
        super(aurl, classloader, SslBootstrap.getHandlerFactory());
    }

    /**
     * For "a.b.Foo" the last dot sits at index 3, so package "a.b" is checked; a name with no dot
     * skips the check. A denied check throws SecurityException before any lookup, and synchronized
     * serializes loads on this loader.
     */
    public synchronized Class loadClass(String s, boolean flag)
        throws ClassNotFoundException
    {
        int i = s.lastIndexOf('.');
        if(i != -1)
        {
            SecurityManager securitymanager = System.getSecurityManager();
            if(AbstractSslContext.enabled || securitymanager != null)
                securitymanager.checkPackageAccess(s.substring(0, i));
        }
        return super.loadClass(s, flag);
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
                byte0 = 33;
                break;

            case 0: // '\0'
                byte0 = 116;
                break;

            case 1: // '\001'
                byte0 = 113;
                break;

            case 2: // '\002'
                byte0 = 67;
                break;

            case 3: // '\003'
                byte0 = 120;
                break;
            }
            ac[i] ^= byte0;
            i++;
        }
        return new String(ac);
    }
}
