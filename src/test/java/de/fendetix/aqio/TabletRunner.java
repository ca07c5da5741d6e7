/*
 * Points Robolectric at the tablet build's manifest and resource APK instead of the default build
 * output, so tests run as the badplaner package.
 */
package de.fendetix.aqio;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test as the tablet package de.fendetix.aqio.badplaner (its manifest and resource APK). */
public class TabletRunner extends RobolectricTestRunner {

    public TabletRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override protected Properties getBuildSystemApiProperties() { return tablet(); }

    static Properties tablet() {
        Properties p = new Properties();
        // Paths are relative to the working directory; Start reuses these properties too.
        p.setProperty("android_merged_manifest", "src/badplaner/AndroidManifest.xml");
        p.setProperty("android_resource_apk", "target/badplaner.apk");
        return p;
    }
}
