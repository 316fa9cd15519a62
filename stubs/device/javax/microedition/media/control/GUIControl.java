// Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.GUIControl,
// which the MIDP 2.0 API jar lacks. Only the API declaration, no implementation.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
