/*
 * Part of the Android host stand-in (Robolectric runs the app here). Robolectric loads android.*
 * classes from android-all first; this instrumentor swaps in the bytes of the android.* classes
 * that the build itself compiled from stubs/java, so that the device's stand-in interfaces are the
 * ones the app runs against.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StubClassInstrumentor extends ClassInstrumentor {
    @Override
    public byte[] instrument(ClassDetails classDetails, InstrumentationConfiguration config,
            ClassNodeProvider classNodeProvider) {
        String name = classDetails.getName();
        URL built = ClassLoader.getSystemResource(name.replace('.', '/') + ".class");
        if (name.startsWith("android.") && built != null && "file".equals(built.getProtocol())) {
            try (InputStream in = built.openStream()) {
                classDetails = new ClassDetails(in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return super.instrument(classDetails, config, classNodeProvider);
    }
}
