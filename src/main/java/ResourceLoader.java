/*
 * Opens a named resource as a stream through String's class lookup.
 */
import java.io.InputStream;

public class ResourceLoader {

	public static final InputStream getResourceStream( final String resourceName ) {
		return resourceName.getClass().getResourceAsStream(resourceName);
	}
}
