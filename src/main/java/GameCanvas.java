import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  public GameCanvas() {
    setFullScreenMode(true);
  }

  /**
   * Forwarding is skipped while g.b_6 is set.
   */
  public final void hideNotify() {
    if (!g.b_6)
      g.a(true); 
  }
  
  /**
   * Pointer events are ignored; only keys reach g.
   */
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {}
  
  public final void pointerDragged(int x, int y) {}
  
  public final void showNotify() {
    if (!g.b_6)
      g.d(); 
  }
  
  /**
   * Press and release both lock this canvas, so one key event is passed on fully before the next
   * starts.
   */
  public final synchronized void keyPressed(int keyCode) {
    g.b(keyCode, true);
  }
  
  public final synchronized void keyReleased(int keyCode) {
    g.b(keyCode, false);
  }
  
  // Hands the request to the platform, then shuts the MIDlet down whether or not it succeeded.
  public static void launchPlatformRequest(MIDlet midlet, String request) {
    try {
      midlet.platformRequest(request);
      midlet.notifyDestroyed();
      g.a_13 = null;
      return;
    } catch (Exception exception) {
      midlet.notifyDestroyed();
      g.a_13 = null;
      return;
    } 
  }
  
  public final void run() {
    g.c();
  }
  
  public final void paint(Graphics graphics) {
    g.a(graphics);
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    g.a(command);
  }
  
  public final void sizeChanged(int width, int height) {
    g.a(width, height);
  }
}
