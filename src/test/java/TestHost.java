import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the applet host: hands the applet its parameters and code base, and records
 * what it shows in the status line and which documents it opens.
 */
class TestHost implements AppletStub, AppletContext {
  final Map<String, String> params = new HashMap<String, String>();
  final List<String> status = Collections.synchronizedList(new ArrayList<String>());
  final List<String> documents = Collections.synchronizedList(new ArrayList<String>());
  final Frame frame = new Frame();
  final ticker applet = new ticker();

  /** Takes name, value pairs; the applet is laid in a displayable frame and initialised. */
  TestHost(String... nv) {
    for(int i = 0; i < nv.length; i += 2)
      params.put(nv[i], nv[i + 1]);
    applet.setStub(this);
    applet.setSize(320, 64);
    frame.add(applet);
    frame.addNotify();
    applet.init();
  }

  /**
   * Ends the kicker's loop and waits for it. stop() alone kills the thread wherever it is, which can
   * leave an AWT lock held or a class half loaded for the next test.
   */
  void halt() throws InterruptedException {
    Thread t = applet.kicker;
    applet.kicker = null;
    if(t != null)
      t.join(10000);
  }

  void close() throws InterruptedException {
    halt();
    applet.stop();
    frame.dispose();
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return getCodeBase(); }
  public URL getCodeBase() {
    try {
      return new URL("http://localhost/sub/page.html");
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { documents.add(url.toString()); }
  public void showDocument(URL url, String target) { documents.add(url + " in " + target); }
  public void showStatus(String sz) { status.add(sz); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
