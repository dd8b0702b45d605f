/*
 * Drives the ticker applet through TestHost to check how it reads text parameters, draws its LED
 * panel, loads and reloads texts over HTTP, expands date codes, applies time-zone rules and
 * follows links. Tests either start the applet's thread and poll with waitFor until its fields or
 * offscreen image reach an expected state, or call private methods by reflection on a fresh
 * applet. serve runs a tiny server on port 80 as the code base host, and closeServer shuts it.
 * Each test closes its host in finally, so the kicker thread is stopped and waited for before the
 * next test begins.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class TickerTest {
  /**
   * Set only by serve; closeServer treats a null server as no server started.
   */
  ServerSocket server;
  Thread serverThread;

  @After
  public void closeServer() throws Exception {
    if(server != null) {
      server.close();
      serverThread.join();
    }
  }

  @Test
  public void textsFromParameters() throws Exception {
    // text4 is absent, and the assertions expect exactly three texts, so reading is expected to
    // stop at the first gap and never reach text5.
    TestHost h = new TestHost("speed", "20", "pause", "300",
      "text1", "in:upward;out:xoutward;color:0,255,0;flash:100,3,200;string:A;b",
      "text2", "IN:none;Out:bogus;speed:9;flash:5;font:Serif,BOLD|ITALIC,12;rstring:xy",
      "text3", "pause:0;flash:50,2,50;no colon;string:Last",
      "text5", "string:after the gap");
    try {
      tickertext t1 = h.applet.ttHead, t2 = t1.next, t3 = t2.next;
      assertNull(t3.next);

      assertEquals(tickertext.UPWARD, t1.in);
      assertEquals(tickertext.XOUTWARD, t1.out);
      assertEquals(new Color(0, 255, 0), t1.cr);
      assertEquals(100, t1.nPreFlash);
      assertEquals(3, t1.nFlash);
      assertEquals(200, t1.nPostFlash);
      assertEquals(20, t1.speed);
      assertEquals(300, t1.nPause);
      assertEquals("A;b", t1.szString);
      assertFalse(t1.bReverseString);

      // Keys are matched without regard to case, and the unknown out effect is expected to fall
      // back to leftward.
      assertEquals(tickertext.NONE, t2.in);
      assertEquals(tickertext.LEFTWARD, t2.out);
      assertEquals(9, t2.speed);
      // A lone flash value, without count and after-pause, is expected to leave all three flash
      // fields zero.
      assertEquals(0, t2.nPreFlash + t2.nFlash + t2.nPostFlash);
      assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 12), t2.font);
      // No color key was given, so red is expected as the default.
      assertEquals(Color.red, t2.cr);
      assertEquals("xy", t2.szString);
      assertTrue(t2.bReverseString);

      // Flashing without a pause takes the global speed as its pause.
      assertEquals(20, t3.nPause);
      assertEquals("Last", t3.szString);

      h.applet.start();
      // t1's color 0,255,0 reads back from the display image as 0xFF00FF00.
      waitFor("a green LED", () -> contains(grab(h.applet.imDisplay, 0, 0, 320, 64), 0xFF00FF00));
    } finally {
      h.close();
    }
  }

  @Test
  public void everyEffectRunsThrough() throws Exception {
    String[] fx = { "leftward", "rightward", "upward", "downward", "xinward", "xoutward",
      "yinward", "youtward", "xrinward", "xroutward", "yrinward", "yroutward", "none",
      "xleftward", "xrightward", "yupward", "ydownward" };
    List<String> nv = new ArrayList<String>(List.of("speed", "1", "ledsize", "7"));
    List<String> expected = new ArrayList<String>();
    for(int i = 0; i < fx.length; i++) {
      nv.add("text" + (i + 1));
      // Each text uses the same name for in, out and anchor, so the status line shows the effects
      // in order.
      nv.add("in:" + fx[i] + ";out:" + fx[i] + ";anchor:" + fx[i] + ";string:Xy");
      expected.add("Shortcut to " + fx[i]);
    }
    // After the seventeen texts the list wraps round to text1, whose anchor is leftward, giving
    // eighteen expected messages.
    expected.add("Shortcut to leftward");
    TestHost h = new TestHost(nv.toArray(new String[0]));
    try {
      // With the mouse over it, the applet names each text's link in the status line as it starts.
      h.applet.mouseEnter(null, 0, 0);
      h.applet.start();
      waitFor("a full round of effects", () -> h.status.size() > fx.length);
      assertEquals(expected, h.status.subList(0, fx.length + 1));
    } finally {
      h.close();
    }
  }

  @Test
  public void panelLook() throws Exception {
    TestHost h = new TestHost("borderwidth", "10", "bordercolor", "0,0,255", "ledsize", "5",
      "backcolor", "0,64,0", "unlitcolor", "64,0,0", "text1", "string:.");
    try {
      h.applet.start();
      // The first LED (5 pixels, pitch 6) starts inside the border, which is drawn before it.
      waitFor("the first LED", () -> grab(h.applet.imDisplay, 13, 13, 1, 1)[0] == 0xFF400000);
      assertEquals(0xFF004000, grab(h.applet.imDisplay, 16, 13, 1, 1)[0]);
      // 4,4 lies inside the ten-pixel border painted in bordercolor.
      assertEquals(0xFF0000FF, grab(h.applet.imDisplay, 4, 4, 1, 1)[0]);
      // The strong border is black.
      assertEquals(0xFF000000, grab(h.applet.imDisplay, 0, 0, 1, 1)[0]);
    } finally {
      h.close();
    }
  }

  @Test
  public void textsFromFile() throws Exception {
    // The body holds key=value lines; a line without '=' and an empty speed= must be tolerated,
    // and keys before a text= line apply to that text, so litcolor colours One and speed=30
    // applies only to Two.
    List<String> requests = serve("litcolor=0,255,0\nno key here\nspeed=\ntext=string:One\n" +
      "speed=30\ntext=color:0,0,255;string:Two\n");
    TestHost h = new TestHost("file", "texts.txt", "speed", "77", "text1", "string:Ignored");
    try {
      h.applet.start();
      waitFor("the texts", () -> h.applet.ttCur != null);
      // The relative file name resolves against the code base directory /sub/; the server records
      // only the first line of each request.
      assertEquals("GET /sub/texts.txt", requests.get(0));
      tickertext t1 = h.applet.ttHead, t2 = t1.next;
      assertNull(t2.next);
      assertEquals("One", t1.szString);
      assertEquals(new Color(0, 255, 0), t1.cr);
      // The empty speed= leaves the speed parameter, 77, in force.
      assertEquals(77, t1.speed);
      assertEquals("Two", t2.szString);
      assertEquals(new Color(0, 0, 255), t2.cr);
      assertEquals(30, t2.speed);
    } finally {
      h.close();
    }

    closeServer();
    TestHost h2 = new TestHost("file", "texts.txt");
    try {
      h2.applet.start();
      waitFor("the error", () -> h2.applet.bErrorLoadingFile);
      // With the server gone the load fails, and the applet is expected to keep its loading flag
      // set beside the error flag.
      assertTrue(h2.applet.bLoadingFile);
    } finally {
      h2.close();
    }
  }

  @Test
  public void reloadOnTimer() throws Exception {
    // The first request gets the first body and every later one the last: request 3 picks
    // bodies[min(3, 2) - 1], the second body.
    List<String> requests = serve("text=string:Old\n", "text=string:New\ntext=string:Too\n");
    TestHost h = new TestHost("file", "/t.txt", "filerefresh", "1", "speed", "1");
    try {
      h.applet.start();
      waitFor("the first list", () -> h.applet.ttCur != null);
      assertEquals("Old", h.applet.ttHead.szString);
      waitFor("the new list", () -> {
        tickertext t = h.applet.ttHead;
        return t != null && "New".equals(t.szString) && t.next != null && "Too".equals(t.next.szString);
      });
      // The absolute path resolves to the host root; the second request is the one made by the
      // refresh timer.
      assertEquals("GET /t.txt", requests.get(1));
    } finally {
      h.close();
    }
  }

  @Test
  public void dateCodes() throws Exception {
    Date d = new Date(126, 0, 4, 21, 7, 3);   // Sunday 4 January 2026, 21:07:03
    assertEquals("Sunday January 04 21 09 PM 07 03", fixup("%A %B %d %H %I %p %M %S", d));
    // %#j drops the leading zeros, %Z, %z and %q expand to nothing, and %% yields a single '%'.
    assertEquals("004 4 01 00 0 Sun Jan 2026 26 [] 100%", fixup("%j %#j %U %W %w %a %b %Y %y [%Z%z%q] 100%%", d));
    assertEquals("01/04/26 21:07:03", fixup("%c", d));
    // '#' gives the long date form and drops leading zeros from the hour.
    assertEquals("Sunday, January 4, 2026 9", fixup("%#x %#I", d));
    // Midnight reads as AM, and the two week numbers differ because %U counts weeks from Sunday
    // and %W from Monday.
    assertEquals("10 09 AM", fixup("%U %W %p", new Date(126, 2, 8, 0, 0, 0)));
    assertEquals("05", fixup("%y", new Date(105, 5, 1)));
    // A '%' at the very end leaves the text as it is.
    assertEquals("%H at 50%", fixup("%H at 50%", d));
  }

  @Test
  public void timeZonesRender() throws Exception {
    // Run in the default zone and again under Europe/Berlin, so the result must not depend on the
    // JVM's default zone.
    zonesRender();
    TimeZone old = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      zonesRender();
    } finally {
      TimeZone.setDefault(old);
    }
  }

  @Test
  public void timeZoneRules() throws Exception {
    // Returned for any rejected rule. Positions are offset, start month, week, day and time, end
    // month, week, day and time, then the saving, all times in seconds: "1:30" becomes 5400 and
    // "0:30" 1800.
    int[] defaults = { -1, 4, 1, 0, 7200, 10, -1, 0, 7200, 3600 };
    // The N prefix sets the saving to zero.
    assertArrayEquals(new int[] { 19800, 4, 1, 0, 7200, 10, -1, 0, 7200, 0 }, zone("N+5:30"));
    assertArrayEquals(new int[] { -18000, 4, 1, 0, 7200, 10, -1, 0, 7200, 3600 }, zone("-5"));
    assertArrayEquals(new int[] { 3600, 3, 0, 31, 5400, 10, -1, 6, 0, 1800 },
      zone("1,3,0,31,1:30,10,-1,6,0,0:30"));
    // Rejected in turn: null, an offset past twelve hours, month 13, week 0 with day 0, day 7 in a
    // weekday position, and a rule cut short.
    for(String bad : new String[] { null, "+12:01", "N+1,13,1,0,2,10,-1,0,2,1",
      "+1,3,0,0,2,10,-1,0,2,1", "+1,3,1,7,2,10,-1,0,2,1", "+1,3,1,0,2" })
      assertArrayEquals(bad, defaults, zone(bad));

    TimeZone old = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      // The results equal Date.UTC values, so the Berlin default does not shift them; week 2, day
      // 0 here is the second Sunday of the month at 7200 s, 2:00.
      assertEquals(Date.UTC(126, 2, 8, 2, 0, 0), dst(2026, 3, 2, 0, 7200));
      assertEquals(Date.UTC(126, 8, 2, 0, 0, 0), dst(2026, 9, 1, 3, 0));
      // Week -1 means the last such weekday of the month.
      assertEquals(Date.UTC(126, 9, 25, 1, 0, 0), dst(2026, 10, -1, 0, 3600));
      assertEquals(Date.UTC(126, 11, 27, 2, 0, 0), dst(2026, 12, -1, 0, 7200));
      // With week 0 the day is a day of the month, and 9000 s is 2:30.
      assertEquals(Date.UTC(126, 3, 15, 2, 30, 0), dst(2026, 4, 0, 15, 9000));
    } finally {
      TimeZone.setDefault(old);
    }
  }

  @Test
  public void links() throws Exception {
    // Entering shows the link, pressing opens it with any frame appended as "in", and leaving
    // writes an empty status, which prints as the trailing blank; with no anchor nothing is
    // recorded.
    assertEquals("[Shortcut to news.html, http://localhost/sub/news.html in _top, ]",
      click("anchor:news.html;frame:_top;string:A"));
    assertEquals("[Shortcut to /top.html, http://localhost/top.html, ]", click("anchor:/top.html;string:A"));
    assertEquals("[Shortcut to http://localhost:8080/x, http://localhost:8080/x, ]",
      click("anchor:http://localhost:8080/x;string:A"));
    assertEquals("[]", click("string:A"));
  }

  /** Enters, clicks and leaves the applet; returns the status line and the documents opened. */
  private String click(String text) throws Exception {
    TestHost h = new TestHost("text1", text);
    try {
      h.applet.start();
      // Events are sent only once the current text is set up, so the mouse handlers find its
      // anchor.
      waitFor("the text", () -> h.applet.ttCur != null && h.applet.ttCur.bInitialized);
      List<String> seen = new ArrayList<String>();
      h.applet.dispatchEvent(new MouseEvent(h.applet, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
      seen.addAll(h.status);
      h.applet.dispatchEvent(new MouseEvent(h.applet, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
      seen.addAll(h.documents);
      // Cleared so that only the message written on leaving is kept.
      h.status.clear();
      h.applet.dispatchEvent(new MouseEvent(h.applet, MouseEvent.MOUSE_EXITED, 0, 0, 5, 5, 0, false));
      if(!h.status.isEmpty())
        seen.add(h.status.get(h.status.size() - 1));
      return seen.toString();
    } finally {
      h.close();
    }
  }

  /** Fixed zones render the same LEDs as the hour and minute worked out with java.time. */
  private void zonesRender() throws Exception {
    // Text i renders %H:%M under rule i, and text i+3 draws the hour and minute java.time gives
    // for zone i, so matching pixels mean the rule agrees.
    String[] rules = { "N+5:30", "-5,3,2,0,2,11,1,0,2,1", "+10,10,1,0,2,4,1,0,3,1" };
    String[] zones = { "+05:30", "America/New_York", "Australia/Sydney" };
    DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
    for(;;) {
      // 14 parameters: speed, then four entries for each of the three zones.
      String[] want = new String[3], nv = new String[14];
      nv[0] = "speed";
      nv[1] = "1";
      for(int i = 0; i < 3; i++) {
        want[i] = ZonedDateTime.now(ZoneId.of(zones[i])).format(hhmm);
        nv[2 + i * 4] = "text" + (i + 1);
        nv[3 + i * 4] = "timezone:" + rules[i] + ";string:%H:%M";
        nv[4 + i * 4] = "text" + (i + 4);
        nv[5 + i * 4] = "string:" + want[i];
      }
      TestHost h = new TestHost(nv);
      try {
        h.applet.start();
        // ttTail is the sixth text; halting keeps the images still while they are compared.
        waitFor("six texts", () -> h.applet.ttTail.bInitialized);
        h.halt();
        // Tried again when the minute turned meanwhile.
        if(!ZonedDateTime.now(ZoneId.of(zones[0])).format(hhmm).equals(want[0]))
          continue;
        // u starts three texts on, at the first literal copy.
        tickertext t = h.applet.ttHead, u = t.next.next.next;
        for(int i = 0; i < 3; i++, t = t.next, u = u.next)
          assertArrayEquals(zones[i] + " " + want[i], pixels(u.imTicker), pixels(t.imTicker));
        return;
      } finally {
        h.close();
      }
    }
  }

  private List<String> serve(String... bodies) throws IOException {
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // Address reuse lets a following test bind port 80 again right after a close.
    ServerSocket ss = server = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new InetSocketAddress(80));
    serverThread = new Thread(() -> {
      try {
        for(;;)
          try(Socket s = ss.accept()) {
            requests.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            // Only the raw body is sent back, with no response headers.
            s.getOutputStream().write(bodies[Math.min(requests.size(), bodies.length) - 1].getBytes());
          }
      } catch(IOException e) {
      }
    });
    serverThread.start();
    return requests;
  }

  private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = ticker.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    // Each call runs on a new ticker that has no stub and was never initialised.
    return m.invoke(new ticker(), args);
  }

  private static String fixup(String sz, Date d) throws Exception {
    return (String)call("fixupString", new Class<?>[] { String.class, Date.class }, sz, d);
  }

  private static int[] zone(String sz) throws Exception {
    return (int[])call("initTimeZone", new Class<?>[] { String.class }, sz);
  }

  private static long dst(int year, int month, int week, int day, int time) throws Exception {
    Class<?> i = int.class;
    // Date counts years from 1900, so the year is shifted to match; the result comes back as
    // milliseconds.
    return ((Date)call("calcDSTDate", new Class<?>[] { i, i, i, i, i, Date.class },
      year - 1900, month, week, day, time, new Date())).getTime();
  }

  private static int[] pixels(Image im) {
    return grab(im, 0, 0, im.getWidth(null), im.getHeight(null));
  }

  private static int[] grab(Image im, int x, int y, int w, int h) {
    int[] pix = new int[w * h];
    try {
      // Fills pix with ARGB ints; if interrupted, the array is returned as far as it was filled.
      new PixelGrabber(im, x, y, w, h, pix, 0, w).grabPixels();
    } catch(InterruptedException e) {
    }
    return pix;
  }

  private static boolean contains(int[] pix, int rgb) {
    for(int p : pix)
      if(p == rgb)
        return true;
    return false;
  }

  private static void waitFor(String what, BooleanSupplier b) throws InterruptedException {
    // Polls every 5 ms and fails once ten seconds have passed without the condition holding.
    for(long end = System.currentTimeMillis() + 10000; !b.getAsBoolean(); Thread.sleep(5))
      if(System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
  }
}
