package de.fendetix.aqio;

import static de.fendetix.aqio.PhoneTest.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which stands in for the device, as a launcher or a link starts
 * it, and prints what the user gets. Not a test: run it with
 * {@code mvn -q test -Dtest=Start [-Dpaket=badplaner] [-Dlink=<aqio: link, or file: URI for the tablet>]}.
 */
@RunWith(Start.Paket.class)
public class Start {

    /** The phone package, or the tablet package with -Dpaket=badplaner. */
    public static class Paket extends RobolectricTestRunner {
        public Paket(Class<?> c) throws InitializationError { super(c); }

        @Override protected Properties getBuildSystemApiProperties() {
            return "badplaner".equals(System.getProperty("paket"))
                ? TabletRunner.tablet() : super.getBuildSystemApiProperties();
        }
    }

    @Test public void start() {
        MainActivity a = starten(System.getProperty("link")).get();
        System.out.println("Paket:   " + a.getPackageName());
        System.out.println("Seite:   " + shadowOf(web(a)).getLastLoadedUrl());
        System.out.println("Skript:  " + skript(a));
        System.out.println("Meldung: " + meldung());
    }
}
