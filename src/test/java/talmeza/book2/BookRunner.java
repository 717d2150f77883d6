/*
 * Keeps Robolectric from instrumenting the org.apache.http classes, so each test's class loader
 * takes them from the project's own dependencies.
 */
package talmeza.book2;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's Apache HttpClient taken from the class path: android-all holds an
 * older copy of a few org.apache.http classes that would otherwise shadow it.
 */
public class BookRunner extends RobolectricTestRunner {

	public BookRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for each method and adds only the package
		// exclusion; the trailing dot limits it to that package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
