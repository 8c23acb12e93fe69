/*
 * A full-screen MIDP canvas that forwards every platform callback it overrides (visibility, keys,
 * painting, commands, resizing and its own thread body) to static GameEngine methods, keeping no
 * state of its own. Visibility callbacks consult the shared GameEngine.ignoreNotify flag before
 * stopping or restarting the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  public GameCanvas() {
    // Requesting full-screen mode can make the platform report new dimensions through sizeChanged.
    setFullScreenMode(true);
  }

  /**
   * Forwarding is skipped while GameEngine.ignoreNotify is set.
   */
  public final void hideNotify() {
    if (!GameEngine.ignoreNotify)
      GameEngine.stop(true); 
  }
  
  /**
   * Pointer events are ignored; only keys reach GameEngine.
   */
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {}
  
  public final void pointerDragged(int x, int y) {}
  
  public final void showNotify() {
    // Mirrors hideNotify: when the canvas becomes visible again, the loop restarts unless
    // ignoreNotify is set.
    if (!GameEngine.ignoreNotify)
      GameEngine.startLoop(); 
  }
  
  /**
   * Press and release are both synchronized on this canvas, so the two key events never reach
   * onKey concurrently.
   */
  public final synchronized void keyPressed(int keyCode) {
    GameEngine.onKey(keyCode, true);
  }
  
  public final synchronized void keyReleased(int keyCode) {
    GameEngine.onKey(keyCode, false);
  }
  
  // Hands the request to the platform, then shuts the MIDlet down whether or not it succeeded.
  public static void launchPlatformRequest(MIDlet midlet, String request) {
    try {
      midlet.platformRequest(request);
      midlet.notifyDestroyed();
      // GameEngine.gameThread is cleared on both paths, after notifyDestroyed.
      GameEngine.gameThread = null;
    } catch (Exception exception) {
      midlet.notifyDestroyed();
      GameEngine.gameThread = null;
    } 
  }
  
  public final void run() {
    // A Thread constructed with this canvas as its Runnable spends its whole life inside
    // GameEngine.runLoop.
    GameEngine.runLoop();
  }
  
  public final void paint(Graphics graphics) {
    GameEngine.paint(graphics);
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    GameEngine.onCommand(command);
  }
  
  public final void sizeChanged(int width, int height) {
    // Passes the reported width and height to GameEngine.setBufferSize.
    GameEngine.setBufferSize(width, height);
  }
}
