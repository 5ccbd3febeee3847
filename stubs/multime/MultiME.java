// Stand-in for the MultiME host layer, which no registry serves: it runs a single MIDlet, so
// resources and images come straight from the MIDP host.
package multime;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MultiME {

    /**
     * The real layer is told here which converted class has loaded; with one MIDlet there is
     * nothing to track.
     */
    public static void classLoaded(String name) {
    }

    // caller names the converted class that asks.
    public static InputStream getResourceAsStream(Class c, String name, String caller) {
        return c.getResourceAsStream(name);
    }

    public static Image createImage(String name, String caller) throws IOException {
        return Image.createImage(name);
    }
}
