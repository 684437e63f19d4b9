/*
 * Checks that SslBootstrap sets up two class loaders, a RestrictedClassLoader whose parent is a
 * ClassPathClassLoader, and installs the restricted one as the current thread's context loader,
 * and that HandlerFactory gives no handler for protocols it has no class for.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class SslBootstrapTest
{
	@Test
	void getInstanceBuildsBothLoadersAndInstallsTheRestrictedOne() throws Exception
	{
		Thread thread = Thread.currentThread();
		// getInstance replaces the thread's context loader, so the old one is kept and put back in
		// finally for the tests that follow.
		ClassLoader previous = thread.getContextClassLoader();
		try
		{
			ClassLoader loader = SslBootstrap.getInstance().getClassLoader();
			assertTrue(loader instanceof RestrictedClassLoader);
			assertTrue(loader.getParent() instanceof ClassPathClassLoader);
			assertSame(loader, thread.getContextClassLoader());
			// JDK classes are reached by delegation, so the loader returns the same Class object
			// as the test's own loader.
			assertSame(ArrayList.class, loader.loadClass("java.util.ArrayList"));
		}
		finally
		{
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	void handlerFactoryAnswersNullForProtocolsWithoutHandlerClass()
	{
		HandlerFactory factory = new HandlerFactory();
		// The handler class name's prefix and suffix are hidden strings, so "https" names no class.
		assertNull(factory.createURLStreamHandler("https"));
		assertNull(factory.createURLStreamHandler("gopher"));
	}
}
