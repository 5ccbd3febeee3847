// Stand-in for the MultiME host layer, which no registry serves: the converted game's MIDlet
// is a plain MIDP MIDlet here, so MicroEmulator runs it directly.
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
