/*
 * Finds which installed security provider offers a requested service type and algorithm, loads the
 * class that provider names for it, and builds the object handed back to callers. getImpl and
 * getImplFromProvider either use the given provider or walk Security.getProviders() in preference
 * order, stopping at the first provider for which getImplClass resolves a class name, directly or
 * through an alias property. createImplementation then checks that class against a supertype
 * loaded by name, and for its three recognised types returns a wrapper around the provider's
 * javax.net.ssl service instead of an instance of the class. Every result is a two-element array
 * of instance and provider.
 */
package com.ibm.net.ssl;

import java.lang.reflect.Array;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import com.ibm.sslite.SignerBase;

/**
 * This class lookups the security provider for the crypto service, and call 
 * the wrapper class instance per its type.
 */
final class ImplementationLookup
{
    private ImplementationLookup ()
    {
        // never called
    }


    /**
     * Tries algName as an exact property key first, then scans every key ignoring letter case and
     * returns the value of the first such key. So a key that differs from algName only in case
     * still resolves. The result is null when no key matches.
     */
    private static String findAlgorithmAlias (String algName, Provider prov)
    {
        String ret = prov.getProperty(algName);
        if ( ret == null ) {
            // fall back to a case-insensitive match of the property keys
            for ( Enumeration keys = prov.keys() ; keys.hasMoreElements() ; ) {
               String key = (String)keys.nextElement();
               if ( algName.equalsIgnoreCase(key) ) {
                   return prov.getProperty(key);
               }
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Joins a decoded prefix, the type and the algorithm name into a lookup key. The property
     * value found under that key is treated as another name for the algorithm.
     */
    private static String findAliasForAlgorithm (String algName, String type,
                                                Provider prov)
    {
        StringBuffer sb = new StringBuffer (decode (""));
        sb.append (type);
        sb.append ("");
        sb.append (algName);
        return findAlgorithmAlias (sb.toString(), prov);
    }

    /**
     * A class name is looked up first under the key built from type and algorithm. If that has no
     * value, an alias is found and the key is rebuilt with the alias in place of the algorithm. A
     * NoSuchAlgorithmException from here is what makes the provider loops move on to the next
     * provider.
     */
    private static Class getImplClass (String alg, String type, Provider prov)
    throws NoSuchAlgorithmException
    {
        StringBuffer sb = new StringBuffer (type);
        sb.append ("");
        sb.append (alg);
        String cls = findAlgorithmAlias (sb.toString(), prov);
        String alias = cls;
         if (alias == null) {
            alias = findAliasForAlgorithm (alg, type, prov);
            if (alias != null) {
                // The buffer is cleared and reused, so the alias key does not keep the earlier
                // key's text.
                sb.delete (0, sb.length ());
                sb.append (type);
                sb.append ("");
                sb.append (alias);

                cls = findAlgorithmAlias (sb.toString(), prov);
            }

            if (cls == null)
                    throw new NoSuchAlgorithmException (decode("") + alg);
        }
                
        try
        {
            // Loading through the provider's own class loader finds classes visible only to that
            // provider. A null loader means the bootstrap loader, which Class.forName covers.
            ClassLoader loader = prov.getClass ().getClassLoader ();
            return loader == null? Class.forName (cls) : loader.loadClass (cls);
        }
        catch (ClassNotFoundException e)
        {
            // Both a missing class and a load refused by a security manager become
            // NoSuchAlgorithmException with the class name, type and cause message. Callers
            // therefore handle a single exception type.
            throw new NoSuchAlgorithmException (decode("") +
                                                cls + decode("")
                                              + type + decode("")     + e.getMessage ());
        }
        catch (SecurityException e)
        {
            throw new NoSuchAlgorithmException (decode("")
                                                + cls + decode("")
                                              + type + decode("")       + e.getMessage ());
        }
    }

    private static Object[] createImplementation (String algorithm, String type,
                                                 Provider provider, Class cls)
    throws NoSuchAlgorithmException
    {
        Class supercls = null, implcls = null;
        ClassNotFoundException e1, e2;

        e1 = e2 = null;
        // The second supertype name is tried only when this one fails to load. So at most one of
        // supercls and implcls is non-null past this point, and when neither loads both causes go
        // into one message.
        try {
            supercls = Class.forName (decode("") + type + decode(""));
        }
        catch (ClassNotFoundException e) {
            e1 = e;
        }

        if (supercls == null)
        {
            try {
                implcls = Class.forName (decode("") + type +
                                                  decode(""));
            }
            catch (ClassNotFoundException e) {
                e2 = e;
            }
            if (implcls == null)
                throw new NoSuchAlgorithmException (e1.getMessage () +
                                                   decode("") +
                                                   e2.getMessage ());
        }

        // isSubclassOf is false for a null parent, so only the supertype that actually loaded is
        // checked. It walks superclasses only, so a class that merely implements an interface
        // fails here.
        if (!isSubclassOf (cls, supercls) && !isSubclassOf (cls, implcls))
            throw new NoSuchAlgorithmException
                     (decode("") + cls.getName () +
                                                   decode("")
                                           + type + decode("") + type);
        try {
            Object instance = null;
                   // With the first supertype, cls itself is never instantiated. The type instead
                   // picks a wrapper that asks the provider for its own service of that algorithm,
                   // and any other type is rejected. Only the implcls path calls
                   // cls.newInstance(), which needs an accessible no-argument constructor.
                   if (supercls != null) {
                if (type.equals(decode(""))) {
                                                     instance = new SSLContextWrapper (algorithm, provider);
                    return new Object[] {instance, provider};
                    } else if (type.equals(decode(""))){
                        instance = new TrustManagerFactoryWrapper (algorithm, provider);
                    return new Object[] {instance, provider};
                    } else if (type.equals(decode(""))){
                        // This branch has no return of its own and reaches the shared return
                        // below.
                        instance = new KeyManagerFactoryWrapper (algorithm, provider);
                    }else {
                         throw new NoSuchAlgorithmException
                               (decode("") + cls.getName () + decode("")
                                              + type);
                       }
                }
            else {
                instance = cls.newInstance();
            }
            return new Object[] {instance, provider};
        }
        catch (InstantiationException e) {
            throw new NoSuchAlgorithmException
                     (decode("") + cls.getName () +
                                                   decode("")
                                           + type + decode("") + e.getMessage ());
        }
        catch (IllegalAccessException e) {
            throw new NoSuchAlgorithmException
                     (decode("") + cls.getName () +
                                                    decode("")
                                            + type + decode("") + e.getMessage ());
        }
    }

    /**
     * A null providerName searches every installed provider, and the first one that resolves a
     * class wins. A named provider that is not installed gives NoSuchProviderException. A named
     * provider that lacks the algorithm lets getImplClass's NoSuchAlgorithmException propagate.
     */
    static Object[] getImpl (String algorithm, String type,
                                        String providerName)
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
         Provider provider = null, providers[] = null;
        Class cls = null;

        if (providerName == null)
        {
            boolean found = false;
            providers = Security.getProviders ();
            // The !found test in the loop condition ends the search at the first hit. Each
            // provider's failure is swallowed so the next provider is tried.
            for (int i = 0 ; i < providers.length && !found ; ++i)
                if (!found)
                try {
                    cls = getImplClass (algorithm, type, providers[i]);
                    found = true;
                    provider = providers[i];
                }
                catch (NoSuchAlgorithmException e) { }
            if (!found)
                throw new NoSuchAlgorithmException (decode("") + algorithm +
                                                    decode(""));
        }
        else
            if ((provider = Security.getProvider (providerName)) == null)
            throw new NoSuchProviderException (decode("") +
                                               providerName);
        else
            cls = getImplClass (algorithm, type, provider);

        Object[] ret = createImplementation (algorithm, type, provider, cls);
        // When the shared counter in TrustManagerFactorySpi is nonzero, the static switch in
        // SignerBase is flipped on every successful lookup. TrustManagerFactoryWrapper increments
        // that counter while the switch is set.
        if (TrustManagerFactorySpi.flag != 0) { SignerBase.flagSwitch = !SignerBase.flagSwitch; }
        return ret;
    }

    /**
     * Does the same search as getImpl but takes a Provider object, with null meaning search all.
     * It never touches the SignerBase switch.
     */
    static Object[] getImplFromProvider (String alg, String type,
                                        Provider prov)
    throws NoSuchAlgorithmException
    {
        Provider providers[] = null;
        Class cls = null;

        if (prov == null) {
            boolean found = false;
            providers = Security.getProviders ();
            for (int i = 0 ; i < providers.length && !found ; ++i)
                if (!found)
                try {
                    cls = getImplClass (alg, type, providers[i]);
                    found = true;
                    prov = providers[i];
                }
                catch (NoSuchAlgorithmException e) { }
            if (!found)
                throw new NoSuchAlgorithmException ( decode("") + alg +
                                                    decode(""));
        }
        else
            cls = getImplClass (alg, type, prov);

        return createImplementation (alg, type, prov, cls);
    }

    /**
     * Checks child itself and then each superclass up the chain. A null argument gives false.
     */
    private static boolean isSubclassOf (Class child, Class parent)
    {
        if (child == null || parent == null)
            return false;
        for ( ; child != null ; child = child.getSuperclass () )
            if (child.equals (parent))
                return true;
        return false;
    }

    /**
     * When the array is shorter than lstIndex, the input is returned unchanged. Otherwise a new
     * array holds the first lstIndex elements; for example, length 3 with lstIndex 2 gives a new
     * two-element array. The wrappers use it to drop trailing slots left empty by skipped
     * managers.
     */
    static Object[] copyFirst (Object[] array, int lstIndex)
    {
        if (array.length < lstIndex)
            return array;
        // keep the component type so the caller's array cast succeeds
        Object[] ret = (Object[]) Array.newInstance (array.getClass ().getComponentType (),
                                                     lstIndex);
        for ( int i = 0 ; i < lstIndex ; ++i )
            ret[i] = array[i];
        return ret;
    }

    /**
     * The key cycles every five characters. XOR is its own inverse, so output length equals input
     * length and applying it twice gives back the input. It works on the copy from toCharArray,
     * leaving the argument untouched.
     */
    private static String decode(String encodedString) {
    char []encodedChar =  (encodedString.toCharArray());
    int iLoopCnt = 0;
    while (iLoopCnt < encodedChar.length) {
    //Decoding string in the loop, each character XORed with a key chosen by its position
    if (iLoopCnt % 5 == 0) {
        encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x69 );
    } else if (iLoopCnt % 5 == 1) {
        encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x05 );
    } else if (iLoopCnt % 5 == 2) {
        encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x3E );
    } else if (iLoopCnt % 5 == 3) {
        encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x0E );
    } else {
        encodedChar[iLoopCnt] = (char)(encodedChar[iLoopCnt] ^ 0x75 );
    }
    iLoopCnt++;
    }
    return new String(encodedChar);
    }
}
