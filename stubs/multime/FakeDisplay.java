// Stand-in for the MultiME host layer, which no registry serves: hands on to the MIDP Display
// of the MIDlet.
package multime;

import javax.microedition.lcdui.Display;

public class FakeDisplay {

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
