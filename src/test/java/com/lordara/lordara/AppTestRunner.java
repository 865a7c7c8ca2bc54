package com.lordara.lordara;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Runs the app in Robolectric against the backend stand-in: one server on a free loopback port
 * for the whole JVM, started before any app class loads, with "lordara.server" pointing at it.
 * The server's classes (and Gson, which their members use) stay outside the sandboxes, so
 * every test reads the same store.
 */
public class AppTestRunner extends RobolectricTestRunner {

	static {
		try {
			StubServer.start(Integer.getInteger("lordara.port", 0));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("lordara.server", StubServer.base());
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver").doNotAcquirePackage("com.google.gson").build();
	}
}
