package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import com.ibm.net.ssl.www.FileUrls;

public class SslBootstrap {

    private ClassLoader classLoader;

    private static URLStreamHandlerFactory handlerFactory = new HandlerFactory();
    private static SslBootstrap instance = new SslBootstrap();
    private static URLStreamHandler handler = null;

    public static SslBootstrap getInstance() {
        return instance;
    }

    public SslBootstrap() {
        // Create the class loaders.
        ClassPathClassLoader bootstrapLoader;
        try {
            bootstrapLoader = ClassPathClassLoader.createLoader();
        } catch (IOException ex) {
            throw new InternalError(decode(""));
        }
        try {
            classLoader = RestrictedClassLoader.createLoader(bootstrapLoader);
        } catch (IOException ex) {
            throw new InternalError(decode(""));
        }

        // Install the restricted loader as the context class loader of the current thread.
        Thread.currentThread().setContextClassLoader(classLoader);

        // Check for a security manager class in the system properties.
        String name = System.getProperties().getProperty(decode(""));
        if (name != null) {
            SecurityManager manager = null;
            if ("".equals(name) || decode("").equals(name)) {
                // These values install the standard SecurityManager.
                manager = new SecurityManager();
            } else {
                try {
                	manager = (SecurityManager) classLoader.loadClass(name).newInstance();
                } catch (IllegalAccessException e) {
                	// manager stays null and is reported below
                } catch (InstantiationException e) {
                	// manager stays null and is reported below
				} catch (ClassNotFoundException e) {
					// manager stays null and is reported below
				} catch (ClassCastException e) {
					// manager stays null and is reported below
				}
            }
            if (manager != null) {
                System.setSecurityManager(manager);
            } else {
                throw new InternalError(decode("") + name);
            }
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    static URLStreamHandlerFactory getHandlerFactory() {
        return handlerFactory;
    }

    // Split a path String into an array of File objects for its component elements.
    private static File[] splitPath(
        String path) {
        if (path != null) {
            // First determine the number of path elements.
            int length = 1;
            for (int i = 0;;) {
                if ((i = path.indexOf(File.pathSeparator, i)) == -1)
                    break;
                length += 1;
                i += 1;
            }
            // Now allocate the array and fill it.
            File[] array = new File[length];
            int index = 0;
            int start = 0;
            for (int i = 0;;) {
                if ((i = path.indexOf(File.pathSeparator, start)) == -1)
                    break;
                if (i - start > 0)
                    array[index++] = new File(path.substring(start, i));
                else
                    array[index++] = new File("");
                start = i + 1;
            }
            if (path.length() - start > 0)
                array[index++] = new File(path.substring(start));
            else
                array[index++] = new File("");
            // Shrink the array if fewer entries were filled than counted.
            if (index == length)
                return array;
            File[] reduced = new File[index];
            System.arraycopy(array, 0, reduced, 0, index);
            return reduced;
        } else
            return new File[0];
    }

    // Convert an array of File objects to an array of URL objects.
    private static URL[] toUrls(
        File[] array) {
        URL[] urls = new URL[array.length];
        for (int i = 0; i < array.length; i += 1)
            urls[i] = toUrl(array[i]);
        return urls;
    }

    static File[] splitClassPath(String classPath) {
        return splitPath(classPath);
    }

    static URL[] toUrlArray(File[] files) {
        return toUrls(files);
    }

    static URL toUrl(File file) {
        // Use the canonical file name where it can be determined.
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            // Keep the file as given.
        }

        try {
            return FileUrls.fromFile(file);
        } catch (MalformedURLException e) {
            throw new InternalError();
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
