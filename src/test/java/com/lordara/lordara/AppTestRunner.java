package com.lordara.lordara;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Runs the app in Robolectric against the backend stand-in: one server on a free loopback port
 * for the whole JVM, started before any app class loads, with "lordara.server" pointing at it;
 * every other host is sent to a closed loopback port.
 * The server's classes (and Gson, which their members use) stay outside the sandboxes, so
 * every test reads the same store.
 */
public class AppTestRunner extends RobolectricTestRunner {

	static {
		// Started once per JVM, even if this class is initialised again in another class loader.
		if (System.getProperty("lordara.stub") == null) {
			try {
				StubServer.start(Integer.getInteger("lordara.port", 0));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("lordara.stub", StubServer.base());
		}
		System.setProperty("lordara.server", System.getProperty("lordara.stub"));
		// Hosts other than this machine (H5 pages, images, other services the code names) go
		// through a proxy on a closed loopback port, so no test reaches outside.
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "9");
		}
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/** After each test, TestAccounts.settle runs in its sandbox, so no late answer lands in the next test. */
	@Override
	protected HelperTestRunner getHelperTestRunner(final Class<?> bootstrapped) throws InitializationError {
		return new HelperTestRunner(bootstrapped) {
			@Override
			protected Statement withAfters(FrameworkMethod method, Object target, final Statement test) {
				final Statement afters = super.withAfters(method, target, test);
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						try {
							afters.evaluate();
						} finally {
							bootstrapped.getClassLoader().loadClass(TestAccounts.class.getName()).getMethod("settle").invoke(null);
						}
					}
				};
			}
		};
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver").doNotAcquirePackage("com.google.gson")
				// Sandboxes are shared by equal configurations, and packages left out do not count
				// there: naming a class gives these tests a sandbox of their own.
				.doNotAcquireClass("stubserver.StubServer").build();
	}
}
