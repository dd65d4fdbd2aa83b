/*
 * Stand-in for the maker's SDK class com.ea.sdk.SDKMIDlet, written from the game's calls: it is
 * the MIDlet that the phone loads. It shows the game's canvas; a() ends the running MIDlet and
 * a(String) answers its application property (from the JAD and the jar's manifest).
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class SDKMIDlet extends MIDlet {

    private static SDKMIDlet running;

    private MainCanvas canvas;

    public SDKMIDlet() {
        running = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /** Ends the running MIDlet. */
    public static void a() {
        running.destroyApp(true);
        running.notifyDestroyed();
    }

    /** The running MIDlet's application property of that name, or null. */
    public static String a(String key) {
        return running.getAppProperty(key);
    }
}
