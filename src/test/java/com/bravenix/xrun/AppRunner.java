/*
 * Provides the runner for the app's Robolectric tests: it keeps the default instrumentation setup
 * for each test method and changes only which classes Robolectric loads itself.
 */
package com.bravenix.xrun;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner of the job tests. android-all carries a few of Android's own org.apache.http
 * classes (e.g. SSLSocketFactory), which Robolectric would load in place of httpclient's and which
 * break HTTPS with an IncompatibleClassChangeError; this runner leaves org.apache.http to the class
 * path, where pom.xml puts httpclient before android-all.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot makes the exclusion a package prefix, so every class under
        // org.apache.http comes from the class path.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
