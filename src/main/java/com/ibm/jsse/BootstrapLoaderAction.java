package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

// A privileged action that creates the class path class loader for the given files.
class BootstrapLoaderAction implements PrivilegedExceptionAction 
{

    private final File[] files;

    // Takes the files of the class path.
    BootstrapLoaderAction(File[] files) throws IOException 
    {
        this.files = files;
    }

    public Object run() throws IOException 
    {
        return new ClassPathClassLoader(files);
    }
}
