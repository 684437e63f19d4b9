package com.ibm.jsse;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedAction;

// A privileged action wrapper that is used to create a class loader.
class ClassLoaderAction implements PrivilegedAction 
{

    private final String path;
    private final File[] files;
    private final ClassLoader parent;

    // Takes the class path string, its files and the parent class loader.
    ClassLoaderAction(String path, File[] files, ClassLoader parent) 
    {
        this.path = path;
        this.files = files;
        this.parent = parent;
    }

    public Object run() 
    {
        URL[] urls;
        if (AbstractSslContext.enabled) {
	        // Convert the files to the URL search path for the new class loader.
	        urls = SslBootstrap.toUrlArray(files);
        }
        else {
	        if (path
	            == null)
	            urls = new URL[0];
	        else
	            urls = SslBootstrap.toUrlArray(files);
        }
        return new RestrictedClassLoader(urls, parent);
    }
}
