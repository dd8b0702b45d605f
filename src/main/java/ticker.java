/*
 * Scrolls one or more text messages across a simulated LED board drawn inside an applet, with
 * entry and exit effects, optional blinking, and % date codes expanded for a configurable time
 * zone. init reads applet parameters, or defers to a file named by the file parameter, and
 * prebuilds the dark-LED background; initTickerText turns each text definition into a tickertext
 * node on a singly linked list. start launches the kicker thread, which loads the file over a
 * socket if needed and then walks the list through an eight-step animation drawn into the
 * offscreen imDisplay that paint copies to the screen. An optional refresh thread only raises
 * bTimeToRefresh on a timer, and the kicker reloads the file when it next finishes a message.
 * Settings live in fields that are copied into each node at the moment its text is parsed, so
 * their order in a file matters.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class ticker extends Applet implements Runnable {
  /**
   * Both threads run this same Runnable and run() tells them apart by identity; stop() nulls
   * kicker, which also ends the animation loop that tests kicker != null.
   */
  Thread kicker, refresh;

  /**
   * Message list built by initTickerText: ttHead is the first node, ttTail the last appended, and
   * ttCur the one being animated, whose link the mouse handlers use.
   */
  tickertext ttHead, ttTail, ttCur;
  /**
   * Set by mouseEnter and mouseExit so that step 1 can update the status line when a new message
   * starts while the pointer is over the applet.
   */
  boolean bWeHaveMouse = false;

  /**
   * Default frame delay in milliseconds, copied into each message; runKicker sleeps this long
   * between frames when no other delay is pending.
   */
  int speed = 50;
  /**
   * Default hold time in milliseconds once a message has arrived; 0 means hold for one frame of
   * the message speed.
   */
  int pause;

  boolean bScrollRight = false;
  boolean bReverseString = false;

  Font font;
  String szLink;
  String szFrame;
  String szFile;

  /**
   * While bLoadingFile is true paint shows a status message instead of the LED image;
   * bErrorLoadingFile selects the error wording.
   */
  boolean bLoadingFile = false;
  boolean bErrorLoadingFile = false;

  /**
   * Default time-zone settings in the order initTimeZone returns them; tz of -1 means no
   * conversion, which cannot clash with a parsed offset because parsed offsets are multiples of 60
   * seconds.
   */
  int tz = -1, sm = 4, sw = 1, sd = 0, st = 7200, em = 10, ew = -1, ed = 0, et = 7200, shift = 3600;
  /**
   * Border width in pixels, 1 or 0 for the black outlines, and the LED pitch in pixels (dot size
   * plus a one-pixel gap).
   */
  int sizeBorder = 6, sizeStrongBorder = 1, sizeLED = 4;
  
  /**
   * Reload interval in milliseconds; 0 keeps the refresh thread from starting.
   */
  long fileRefresh;
  /**
   * Written by the refresh thread and read by the kicker at step 8, which clears it after
   * reloading.
   */
  boolean bTimeToRefresh = false;

  /**
   * Background, lit LED, border and unlit LED colors; each message's lit color starts as crText.
   */
  Color crBk, crText, crBorder, crUnlit;

  /**
   * imDisplay is the full-size offscreen frame that paint copies; imUnlit is the inner area
   * covered with dark LEDs and is drawn over text to erase it.
   */
  Image imDisplay, imUnlit;

  /**
   * Indexed by Date.getMonth(), where 0 is January, for %B and %b.
   */
  private final String[] months =
    { "January", "February", "March", "April", "May", "June", "July", "August",
      "September", "October", "November", "December"
    };

  /**
   * Indexed by Date.getDay(), where 0 is Sunday, for %A and %a.
   */
  private final String[] wkdays =
    { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

  public String getAppletInfo() {
    return "Ticker Version 5.6 by Alex Sample";
  }

  /**
   * Reads settings and builds both offscreen images; it has to run before start() because
   * runKicker draws into imDisplay and imUnlit.
   */
  public void init() {
    String szNote;

    // initGlobals must come first: it sets sizeBorder and sizeLED used below and the defaults that
    // initTextParams copies into each message.
    initGlobals();

    // With a file parameter the messages come from loadFile in the kicker thread instead;
    // backslashes become slashes because the name is sent as a URL path.
    if((szFile = getParameter("file")) != null)
    	szFile = szFile.replace('\\', '/');
    else
      initTextParams();

    if((szNote = getParameter("filerefresh")) != null) {
      // The parameter is in seconds, so "30" becomes 30000 ms; negatives clamp to 0, which leaves
      // refreshing off, and non-numeric text throws out of init.
      fileRefresh = Long.valueOf(szNote);

      if(fileRefresh < 0)
        fileRefresh = 0;

      fileRefresh *= 1000;
    }

    // imDisplay spans the whole applet while imUnlit excludes the border on both sides, e.g. a
    // 400x60 applet with a 6-pixel border gives a 388x48 inner image.
    Rectangle rectClip = bounds();
    imDisplay = createImage(rectClip.width, rectClip.height);
    rectClip.width -= sizeBorder * 2;
    rectClip.height -= sizeBorder * 2;
    imUnlit = createImage(rectClip.width, rectClip.height);

    Graphics g = imUnlit.getGraphics();

    g.setColor(crBk);
    g.fillRect(0, 0, rectClip.width, rectClip.height);
    g.setColor(crUnlit);

    // Dots are sizeLED-1 pixels wide on a sizeLED grid, leaving a one-pixel gap; a pitch of 3
    // gives 2x2 dots, drawn as squares instead of ovals.
    if(sizeLED != 3)
      for(int y = 0; y < rectClip.height; y += sizeLED)
        for(int x = 0; x < rectClip.width; x += sizeLED)
          g.fillOval(x, y, sizeLED - 1, sizeLED - 1);
    else
      for(int y = 0; y < rectClip.height; y += sizeLED)
        for(int x = 0; x < rectClip.width; x += sizeLED)
          g.fillRect(x, y, sizeLED - 1, sizeLED - 1);

    g.dispose();
  }

  private final void initTextParams() {
	  // Reads text1, text2 and so on in order and stops at the first missing number, so with text1
	  // and text3 only text1 is used.
	  for(int i = 1;; i++) {
		  String sz = getParameter("text" + i);

		  if(sz == null)
			  break;
		  initTickerText(sz);
	  }
  }

  /**
   * Builds one message node from a "KEY:value;KEY:value" definition, starting from the current
   * field defaults, and appends it to the list; keys are case-insensitive, tokens without a colon
   * are skipped, and a later key overrides an earlier one.
   */
  private final void initTickerText(String szText) {
    String szToken, szKey, szValue, szTemp;
    tickertext tt = new tickertext();

    // These copies fix the defaults at this moment: in a file, a speed= line placed after a text=
    // line does not affect that text.
    tt.speed = speed;
    tt.nPause = pause;

    tt.cr = crText;
    tt.szLink = szLink;
    tt.szFrame = szFrame;

    tt.tz = tz;
    tt.sm = sm;
    tt.sw = sw;
    tt.sd = sd;
    tt.st = st;
    tt.em = em;
    tt.ew = ew;
    tt.ed = ed;
    tt.et = et;
    tt.shift = shift;

    tt.font = font;
    tt.bReverseString = bReverseString;
    tt.szString = "";

    // Entry and exit both start as the scroll direction; IN and OUT keys below can replace either.
    if(bScrollRight)
      tt.in = tt.out = tickertext.RIGHTWARD;
    else
      tt.in = tt.out = tickertext.LEFTWARD;

    // StringTokenizer skips empty tokens, so extra semicolons between pairs are harmless.
    for(StringTokenizer st = new StringTokenizer(szText, ";");
      st.hasMoreTokens();) {
      if((szToken = st.nextToken()) != null) {
        int nIndex = szToken.indexOf(':');
        if(nIndex == -1)
          continue;

        // Only the first colon splits key from value, so a value such as a time of 12:30 keeps its
        // later colons.
        szKey = szToken.substring(0, nIndex).toUpperCase();
        szValue = szToken.substring(nIndex + 1);

        // An unrecognized direction leaves nValue at -1 and the direction unchanged; LEFTWARD is
        // set by the first if, and the following else chain then matches nothing and leaves it.
        if(szKey.compareTo("IN") == 0 || szKey.compareTo("OUT") == 0) {
          int nValue = -1;
          szValue = szValue.toUpperCase();

          if(szValue.compareTo("LEFTWARD") == 0)
            nValue = tickertext.LEFTWARD;

          if(szValue.compareTo("RIGHTWARD") == 0)
            nValue = tickertext.RIGHTWARD;
          else if(szValue.compareTo("UPWARD") == 0)
            nValue = tickertext.UPWARD;
          else if(szValue.compareTo("DOWNWARD") == 0)
            nValue = tickertext.DOWNWARD;
          else if(szValue.compareTo("XRIGHTWARD") == 0)
            nValue = tickertext.XRIGHTWARD;
          else if(szValue.compareTo("XLEFTWARD") == 0)
            nValue = tickertext.XLEFTWARD;
          else if(szValue.compareTo("YUPWARD") == 0)
            nValue = tickertext.YUPWARD;
          else if(szValue.compareTo("YDOWNWARD") == 0)
            nValue = tickertext.YDOWNWARD;
          else if(szValue.compareTo("YINWARD") == 0)
            nValue = tickertext.YINWARD;
          else if(szValue.compareTo("YOUTWARD") == 0)
            nValue = tickertext.YOUTWARD;
          else if(szValue.compareTo("XINWARD") == 0)
            nValue = tickertext.XINWARD;
          else if(szValue.compareTo("XOUTWARD") == 0)
            nValue = tickertext.XOUTWARD;
          else if(szValue.compareTo("YRINWARD") == 0)
            nValue = tickertext.YRINWARD;
          else if(szValue.compareTo("YROUTWARD") == 0)
            nValue = tickertext.YROUTWARD;
          else if(szValue.compareTo("XRINWARD") == 0)
            nValue = tickertext.XRINWARD;
          else if(szValue.compareTo("XROUTWARD") == 0)
            nValue = tickertext.XROUTWARD;
          else if(szValue.compareTo("NONE") == 0)
            nValue = tickertext.NONE;

          if(nValue != -1)
            if(szKey.compareTo("IN") == 0)
              tt.in = nValue;
            else
              tt.out = nValue;
        } else if(szKey.compareTo("COLOR") == 0)
          tt.cr = initColor(szValue);
        else if(szKey.compareTo("ANCHOR") == 0)
          tt.szLink = szValue;
        else if(szKey.compareTo("FRAME") == 0)
          tt.szFrame = szValue;
        else if(szKey.compareTo("FONT") == 0)
          tt.font = initFont(szValue);
        else if(szKey.compareTo("TIMEZONE") == 0) {
          // initTimeZone returns its defaults on bad input rather than null, so indexes 0 to 9 are
          // present.
          int tz[] = initTimeZone(szValue);
          tt.tz = tz[0];
          tt.sm = tz[1];
          tt.sw = tz[2];
          tt.sd = tz[3];
          tt.st = tz[4];
          tt.em = tz[5];
          tt.ew = tz[6];
          tt.ed = tz[7];
          tt.et = tz[8];
          tt.shift = tz[9];
        } else if(szKey.compareTo("FLASH") == 0) {
          // A missing or non-numeric value resets all three to 0.
          StringTokenizer st1 = new StringTokenizer(szValue, ",");
          try {
            // Format "pre,count,post", e.g. "500,3,1000": pre and post are delays in milliseconds
            // slept in steps 3 and 5, and count is the number of off/on blinks in step 4.
            tt.nPreFlash = Integer.valueOf(st1.nextToken()).intValue();
            tt.nFlash = Integer.valueOf(st1.nextToken()).intValue();
            tt.nPostFlash = Integer.valueOf(st1.nextToken()).intValue();
          } catch(Exception e) {
            tt.nPreFlash = tt.nFlash = tt.nPostFlash = 0;
          }

          // Without blinks the pre and post delays are dropped as well.
          if(tt.nFlash == 0)
            tt.nPreFlash = tt.nPostFlash = 0;
        } else if(szKey.compareTo("SPEED") == 0)
          tt.speed = Integer.valueOf(szValue).intValue();
        else if(szKey.compareTo("PAUSE") == 0)
          tt.nPause = Integer.valueOf(szValue).intValue();
        else if(szKey.compareTo("STRING") == 0 ||
          szKey.compareTo("RSTRING") == 0) {
          // the string takes the rest of the line, semicolons included
          while(st.hasMoreTokens()) {
            // Because the tokenizer skips empty tokens, consecutive semicolons inside the string
            // collapse into one when the pieces are rejoined.
            szTemp = st.nextToken();
            szValue = szValue + ";" + szTemp;
          }
          tt.szString = szValue;
          // The rstring parameter swaps the two keys: with it off, STRING shows as typed and
          // RSTRING reversed; with it on, STRING is reversed and RSTRING shows as typed.
          tt.bReverseString = bReverseString && szKey.compareTo("STRING") == 0 ||
            !bReverseString && szKey.compareTo("RSTRING") == 0;
        }
      }
    }
    // Blinking divides nPause among the blinks, so a zero pause is replaced by the global speed
    // (not the message speed) to leave time for them.
    if(tt.nFlash != 0 && tt.nPause == 0)
      tt.nPause = speed;

    // Appending at the tail keeps the list in definition order, which is the display order.
    if(ttHead == null) {
      ttHead = tt;
      ttTail = tt;
    } else {
      ttTail.next = tt;
      ttTail = tt;
    }
  }

  /**
   * Parses "r,g,b", e.g. "255,128,0".
   */
  private final Color initColor(String szValue) {
    int red = 0, green = 0, blue = 0;

    // Components read before a failure keep their value and the rest stay 0. Each component must
    // lie in 0..255 for Color.
    StringTokenizer st = new StringTokenizer(szValue, ",");
    try {
      red = Integer.valueOf(st.nextToken()).intValue();
      green = Integer.valueOf(st.nextToken()).intValue();
      blue = Integer.valueOf(st.nextToken()).intValue();
    } catch(Exception e) {
    }
    return new Color(red, green, blue);
  }

  private final Font initFont(String szValue) {
    // Format "name,style[|style],size", e.g. "Helvetica,BOLD|ITALIC,12" gives a 12-point bold
    // italic font; a null value yields the Dialog 8-point plain default.
    String szName = "Dialog", szStyle;
    int nStyle = Font.PLAIN;
    int cySize = 8;

    if(szValue != null) {
      StringTokenizer st = new StringTokenizer(szValue, ",");
      try {
        szName = st.nextToken();
        StringTokenizer st1 = new StringTokenizer(st.nextToken(), "|");
        // PLAIN is zero so ORing it changes nothing, and unknown style words are ignored.
        for(nStyle = Font.PLAIN; st1.hasMoreTokens();) {
          szStyle = st1.nextToken();
          if(szStyle.equalsIgnoreCase("PLAIN"))
            nStyle |= Font.PLAIN;
          else if(szStyle.equalsIgnoreCase("BOLD"))
            nStyle |= Font.BOLD;
          else if(szStyle.equalsIgnoreCase("ITALIC"))
            nStyle |= Font.ITALIC;
        }
        cySize = Integer.valueOf(st.nextToken()).intValue();
      } catch(Exception e) {
        // A missing or non-numeric field discards the whole value, not just that field.
        szName = "Dialog";
        nStyle = Font.PLAIN;
        cySize = 8;
      }
    }
    return new Font(szName, nStyle, cySize);
  }

  // [N][+|-]offset[,sm,sw,sd,st,em,ew,ed,et,shift]; any error yields the defaults
  private final int[] initTimeZone(String szValue) {
    // Working copies start at the defaults; tzReturn is filled only after the last check has
    // passed, so a failure partway returns it untouched.
    int tz = -1, sm = 4, sw = 1, sd = 0, st = 7200, em = 10, ew = -1, ed = 0, et = 7200, shift = 3600;
    String sz1;
    int tzReturn[] = { tz, sm, sw, sd, st, em, ew, ed, et, shift };

    if(szValue != null && szValue.length() > 0)
      try {
        boolean fNegative = false;
        // A leading N zeroes the shift, which makes runKicker skip the DST test; if the full field
        // list follows, its last field sets the shift again.
        if(Character.toUpperCase(szValue.charAt(0)) == 'N') {
          shift = 0;
          szValue = szValue.substring(1);
        }

        // For example "-5" gives tz = -18000 seconds and "+5:30" gives 19800.
        if(szValue.charAt(0) == '+')
          szValue = szValue.substring(1);
        else if(szValue.charAt(0) == '-') {
          fNegative = true;
          szValue = szValue.substring(1);
        }
        sz1 = parseTimeZoneParam(szValue);
        // If a comma follows the offset, the rest holds the DST fields; otherwise there are none.
        if(sz1.length() < szValue.length())
          szValue = szValue.substring(sz1.length() + 1);
        else
          szValue = "";

        tz = parseTime(sz1);
        // The offset is limited to 12 hours (43200 seconds) before the sign is applied.
        if(tz < 0 || tz > 43200)
          throw new Exception();

        if(fNegative)
          tz = -tz;
        if(szValue.length() != 0) {
          // Each of the nine fields is cut off at its comma; substring(sz1.length() + 1) throws
          // when a field has no following comma, so a list of fewer than nine fields falls to the
          // catch and the defaults.
          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          sm = Integer.valueOf(sz1).intValue();
          if(sm < 1 || sm > 12)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          sw = Integer.valueOf(sz1).intValue();
          if(sw < -4 || sw > 4)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          sd = Integer.valueOf(sz1).intValue();
          // With week 0 the day is a day of the month, 1 to 31; otherwise it is a weekday 0 to 6
          // compared against Date.getDay in calcDSTDate, where 0 is Sunday.
          if((sw != 0 && (sd < 0 || sd > 6)) || (sw == 0 && (sd < 1 || sd > 31)))
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          st = parseTime(sz1);
          if(st == -1)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          em = Integer.valueOf(sz1).intValue();
          if(em < 1 || em > 12)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          ew = Integer.valueOf(sz1).intValue();
          if(ew < -4 || ew > 4)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          ed = Integer.valueOf(sz1).intValue();
          if((ew != 0 && (ed < 0 || ed > 6)) || (ew == 0 && (ed < 1 || ed > 31)))
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          szValue = szValue.substring(sz1.length() + 1);
          et = parseTime(sz1);
          if(et == -1)
            throw new Exception();

          sz1 = parseTimeZoneParam(szValue);
          // The shift is written as a time too, e.g. "1:00" is 3600 seconds; no comma is consumed
          // after this last field.
          shift = parseTime(sz1);
          if(shift == -1)
            throw new Exception();
        }

        tzReturn[0] = tz;
        tzReturn[1] = sm;
        tzReturn[2] = sw;
        tzReturn[3] = sd;
        tzReturn[4] = st;
        tzReturn[5] = em;
        tzReturn[6] = ew;
        tzReturn[7] = ed;
        tzReturn[8] = et;
        tzReturn[9] = shift;
      } catch(Exception e) {
      }

    return tzReturn;
  }

  /**
   * Returns the text before the first comma, or the whole string when there is none; a null input
   * reaches the catch and gives "".
   */
  private final String parseTimeZoneParam(String szValue) {
    String sz1;

    try {
      int n1 = szValue.indexOf(',');

      if(n1 == -1)
        n1 = szValue.length();
      sz1 = szValue.substring(0, n1);
    } catch(Exception e) {
      sz1 = "";
    }
    return sz1;
  }

  /**
   * Converts "H" or "H:MM" to seconds since midnight, e.g. "2:30" gives 9000; text after a second
   * colon is ignored, and out-of-range or non-numeric input gives -1.
   */
  private final int parseTime(String szValue) {
    int time = -1;
    int hour = 0;
    int minute = 0;

    StringTokenizer st = new StringTokenizer(szValue, ":");
    try {
      hour = Integer.valueOf(st.nextToken()).intValue();
      if(st.hasMoreTokens())
        minute = Integer.valueOf(st.nextToken()).intValue();
      if(hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59)
        time = (hour * 60 + minute) * 60;
    } catch(Exception e) {
      time = -1;
    }
    return time;
  }

  // expands strftime-like % codes; '#' after '%' suppresses zero padding
  private final String fixupString(String szOld, Date d) {
    // sz1 accumulates the result and n1 marks where the next run of literal text starts.
    String sz1 = "", sz2;
    String szReplace;
    long l1;

    try {
      int n1 = 0;

      for(int n2 = szOld.indexOf('%'); n2 != -1; n2 = szOld.indexOf('%', n1)) {
        boolean zeroPad = true;
        // Copies the literal text up to the '%' and steps past it, leaving n2 on the code letter.
        sz1 = sz1 + szOld.substring(n1, n2++);
        // Text ending in '%' or '%#' makes charAt throw, and the catch returns the input
        // unchanged.
        char c = szOld.charAt(n2++);

        if(c == '#') {
          zeroPad = false;
          c = szOld.charAt(n2++);
        }

        switch(c) {
          case '%':
            szReplace = "%";
            break;

          case 'A':
            szReplace = wkdays[d.getDay()];
            break;

          case 'B':
            szReplace = months[d.getMonth()];
            break;

          case 'H':
            szReplace = Integer.toString(d.getHours());
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'I':
            int n3 = d.getHours();

            // 12-hour clock: hours 0 and 12 show as 12, 13 as 1.
            n3 %= 12;
            if(n3 == 0)
              n3 = 12;

            szReplace = Integer.toString(n3);
            if(zeroPad && n3 < 10)
              szReplace = "0" + szReplace;
            break;

          case 'M':
            szReplace = Integer.toString(d.getMinutes());
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'S':
            szReplace = Integer.toString(d.getSeconds());
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'U':
            // Week number with Sunday starting each week and days before the first Sunday in week
            // 0; l1 shifts days so the first Sunday counts as day 7. If January 1 is a Sunday, l1
            // = 6 and January 1 gives (6+1)/7 = 1; if it is a Monday, l1 = 0 and it falls in week
            // 0.
            Date d1 = new Date(d.getYear(), 0, 1);
            l1 = (d1.getDay() + 6) % 7;

            szReplace = Long.toString((l1 + getDayOfYear(d)) / 7);
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'W':
            Date d2 = new Date(d.getYear(), 0, 1);
            // Same calculation with Monday starting the week: if January 1 is a Monday, l1 = 6 and
            // it falls in week 1.
            l1 = (d2.getDay() + 5) % 7;

            szReplace = Long.toString((l1 + getDayOfYear(d)) / 7);
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'X':
            szReplace = fixupString("%H:%M:%S", d);
            break;

          case 'Y':
            // getYear counts from 1900, so 1900 is added back.
            szReplace = Integer.toString(d.getYear() + 1900);
            break;

          case 'Z':
          case 'z':
            // Zone names are not produced; these codes expand to nothing.
            szReplace = "";
            break;

          case 'a':
            szReplace = wkdays[d.getDay()].substring(0, 3);
            break;

          case 'b':
            szReplace = months[d.getMonth()].substring(0, 3);
            break;

          case 'c':
            // %c joins the date and time forms, and with '#' uses the long date and unpadded time.
            if(zeroPad)
              sz2 = "%x %X";
            else
              sz2 = "%#x %#X";

            szReplace = fixupString(sz2, d);
            break;

          case 'd':
            szReplace = Integer.toString(d.getDate());
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'j':
            szReplace = Long.toString(getDayOfYear(d));
            // Pads to three digits: 5 becomes 005 and 45 becomes 045.
            if(zeroPad) {
              if(szReplace.length() == 1)
                szReplace = "0" + szReplace;
              if(szReplace.length() == 2)
                szReplace = "0" + szReplace;
            }
            break;

          case 'm':
            szReplace = Integer.toString(d.getMonth() + 1);
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          case 'p':
            if(d.getHours() < 12)
              szReplace = "AM";
            else
              szReplace = "PM";
            break;

          case 'w':
            szReplace = Integer.toString(d.getDay());
            break;

          case 'x':
            // '#' selects the long form: weekday name, month name, unpadded day and four-digit
            // year.
            if(zeroPad)
              sz2 = "%m/%d/%y";
            else
              sz2 = "%A, %B %#d, %Y";

            szReplace = fixupString(sz2, d);
            break;

          case 'y':
            // getYear() % 100 gives the last two digits of the year.
            szReplace = Integer.toString(d.getYear() % 100);
            if(zeroPad && szReplace.length() == 1)
              szReplace = "0" + szReplace;
            break;

          default:
            // Unknown codes drop both the '%' and the letter.
            szReplace = "";
            break;
        }

        sz1 = sz1 + szReplace;
        n1 = n2;
      }

      // Appends the literal text that follows the last code.
      sz1 = sz1 + szOld.substring(n1, szOld.length());
    } catch(Exception e) {
      sz1 = szOld;
    }
    return sz1;
  }

  private final long getDayOfYear(Date d) {
    // Both instants are taken at midnight UTC, so a daylight-saving change cannot make a day 23 or
    // 25 hours long; February 1 is 31 days after January 1 and gives 32.
    long l1 = Date.UTC(d.getYear(), d.getMonth(), d.getDate(), 0, 0, 0);
    long l2 = Date.UTC(d.getYear(), 0, 1, 0, 0, 0);

    return (l1 - l2) / 1000 / 60 / 60 / 24 + 1;
  }

  /**
   * Fetches the message file from the code base host on port 80 with a bare GET request and
   * applies each "key=value" line in order, much like the applet parameters; on a connection or
   * read failure it sets bErrorLoadingFile and returns false.
   */
  private final boolean loadFile() {
    URL url = getCodeBase();
    Socket sock = null;

    // Starts from parameter defaults and an empty list, so a reload replaces the old messages
    // instead of adding to them.
    initGlobals();

    try {
      sock = new Socket(url.getHost(), 80);
    } catch(Exception e) {
      bErrorLoadingFile = true;
    }
    if(!bErrorLoadingFile) {
      String sz1;
      // A relative name is resolved against the code base directory: "/tickers/" plus "news.txt"
      // gives "/tickers/news.txt", and "/tickers/index" with no trailing slash is first cut back
      // to "/tickers/".
      if(szFile.startsWith("/"))
        sz1 = szFile;
      else {
        sz1 = url.getFile();

        if(!sz1.endsWith("/")) {
          int n1 = sz1.lastIndexOf("/");
          if(n1 >= 0)
            sz1 = url.getFile().substring(0, n1 + 1);
          else
            sz1 = "/";
        }

        sz1 = sz1 + szFile;
      }

      try {
        DataInputStream dataIn = new DataInputStream(sock.getInputStream());
        DataOutputStream dataOut = new DataOutputStream(sock.getOutputStream());

        dataOut.writeBytes("GET " + sz1 + "\n\n");

        // Lines without '=' or ending in it are skipped. A setting only affects text lines that
        // come after it, because initTickerText copies the fields when it runs; a non-numeric
        // speed or pause throws and ends the load as an error.
        for(sz1 = dataIn.readLine(); sz1 != null; sz1 = dataIn.readLine()) {
          int n1 = sz1.indexOf('=');

          if(n1 == -1 || n1 >= sz1.length() - 1)
            continue;

          String szKey = sz1.substring(0, n1);
          String szVal = sz1.substring(n1 + 1);

          if(szKey.equalsIgnoreCase("backcolor"))
            crBk = initColor(szVal);
          else if(szKey.equalsIgnoreCase("litcolor"))
            crText = initColor(szVal);
          else if(szKey.equalsIgnoreCase("unlitcolor"))
            crUnlit = initColor(szVal);
          else if(szKey.equalsIgnoreCase("speed"))
            speed = Integer.valueOf(szVal).intValue();
          else if(szKey.equalsIgnoreCase("pause"))
            pause = Integer.valueOf(szVal).intValue();
          else if(szKey.equalsIgnoreCase("anchor"))
            szLink = szVal;
          else if(szKey.equalsIgnoreCase("frame"))
            szFrame = szVal;
          else if(szKey.equalsIgnoreCase("font"))
            font = initFont(szVal);
          else if(szKey.equalsIgnoreCase("scrollright"))
            bScrollRight = szVal.compareTo("0") != 0;
          else if(szKey.equalsIgnoreCase("text"))
            initTickerText(szVal);
          else if(szKey.equalsIgnoreCase("timezone")) {
            int tz[] = initTimeZone(szVal);
            this.tz = tz[0];
            this.sm = tz[1];
            this.sw = tz[2];
            this.sd = tz[3];
            this.st = tz[4];
            this.em = tz[5];
            this.ew = tz[6];
            this.ed = tz[7];
            this.et = tz[8];
            this.shift = tz[9];
          }
        }

        dataIn.close();
        dataOut.close();
      } catch(Exception e) {
        bErrorLoadingFile = true;
        try {
          sock.close();
        } catch(Exception e1) {
        }
      }
    }
    // bLoadingFile is still true here, so the repaint makes paint show the error message.
    if(bErrorLoadingFile)
      repaint();
    return !bErrorLoadingFile;
  }

  /**
   * Resets the message list and every setting to built-in defaults, then applies the applet
   * parameters; init and each loadFile call it, so parameters form the base that file lines
   * override.
   */
  private final void initGlobals() {
    ttHead = null;
    ttTail = null;
    ttCur = null;

    speed = 50;
    pause = 0;
    bScrollRight = false;
    font = initFont(null);
    szLink = null;
    szFrame = null;
    tz = -1;
    sm = 4;
    sw = 1;
    sd = 0;
    st = 7200;
    em = 10;
    ew = -1;
    ed = 0;
    et = 7200;
    shift = 3600;
    sizeBorder = 6;
    sizeStrongBorder = 1;
    sizeLED = 4;

    String sz1;
    sz1 = getParameter("backcolor");
    crBk = sz1 == null ? Color.black : initColor(sz1);

    sz1 = getParameter("litcolor");
    crText = sz1 == null ? Color.red : initColor(sz1);

    sz1 = getParameter("unlitcolor");
    crUnlit = sz1 == null ? Color.darkGray : initColor(sz1);

    sz1 = getParameter("bordercolor");
    crBorder = sz1 == null ? Color.lightGray : initColor(sz1);

    if((sz1 = getParameter("borderwidth")) != null)
      sizeBorder = Integer.valueOf(sz1).intValue();

    // The black outlines stay on unless strongborder is exactly "0".
    if((sz1 = getParameter("strongborder")) == null || sz1.compareTo("0") != 0)
      sizeStrongBorder = 1;
    else
      sizeStrongBorder = 0;

    if((sz1 = getParameter("ledsize")) != null) {
      // ledsize is the dot size and one pixel of gap is added, so ledsize 3 means a pitch of 4;
      // zero or negative values fall back to 4.
      sizeLED = Integer.valueOf(sz1).intValue() + 1;
      if(sizeLED <= 1)
        sizeLED = 4;
    }

    if((sz1 = getParameter("speed")) != null)
      speed = Integer.valueOf(sz1).intValue();
    if((sz1 = getParameter("pause")) != null)
      pause = Integer.valueOf(sz1).intValue();
    if((sz1 = getParameter("anchor")) != null)
      szLink = sz1;
    if((sz1 = getParameter("frame")) != null)
      szFrame = sz1;

    font = initFont(getParameter("font"));

    sz1 = getParameter("scrollright");
    bScrollRight = sz1 != null && sz1.compareTo("0") != 0;

    sz1 = getParameter("rstring");
    bReverseString = sz1 != null && sz1.compareTo("0") != 0;

    // A missing parameter passes null, which initTimeZone answers with its defaults.
    int tz[] = initTimeZone(getParameter("timezone"));
    this.tz = tz[0];
    this.sm = tz[1];
    this.sw = tz[2];
    this.sd = tz[3];
    this.st = tz[4];
    this.em = tz[5];
    this.ew = tz[6];
    this.ed = tz[7];
    this.et = tz[8];
    this.shift = tz[9];
  }

  public boolean mouseDown(Event e, int x, int y) {
    if(ttCur != null && ttCur.bInitialized && ttCur.szLink != null) {
      try {
        String sz1 = ttCur.szLink;

        if(!sz1.startsWith("http://")) {
          URL url = getCodeBase();
          String sz2 = url.getHost();

          if(!sz2.startsWith("http://"))
            sz2 = "http://" + sz2;
          // Drops a trailing slash from the host so joining it with a path that starts with "/"
          // does not double the slash.
          if(sz2.endsWith("/"))
            sz2 = sz2.substring(0, sz2.length() - 1);
          if(!ttCur.szLink.startsWith("/")) {
            String sz3 = url.getFile();

            if(!sz3.endsWith("/")) {
              int n1 = sz3.lastIndexOf("/");
              if(n1 >= 0)
                sz3 = url.getFile().substring(0, n1 + 1);
              else
                sz3 = "/";
            }
            sz2 = sz2 + sz3;
          }

          sz1 = sz2 + ttCur.szLink;
        }
        URL urlDest = new URL(sz1);
        if(ttCur.szFrame == null)
          getAppletContext().showDocument(urlDest);
        else
          getAppletContext().showDocument(urlDest, ttCur.szFrame);

        // Clears the status text set by mouseEnter.
        getAppletContext().showStatus("");
      } catch(MalformedURLException e1) {
      }
    }
    return true;
  }

  public boolean mouseEnter(Event e, int x, int y) {
    if(ttCur != null && ttCur.bInitialized && ttCur.szLink != null)
      getAppletContext().showStatus("Shortcut to " + ttCur.szLink);

    bWeHaveMouse = true;
    return true;
  }

  public boolean mouseExit(Event e, int x, int y) {
    if(ttCur != null && ttCur.bInitialized && ttCur.szLink != null)
      getAppletContext().showStatus("");

    bWeHaveMouse = false;
    return true;
  }

  /**
   * The running thread's identity decides which loop it runs.
   */
  public void run() {
    if(Thread.currentThread() == refresh)
      runRefresh();
    else if(Thread.currentThread() == kicker)
      runKicker();
  }

  /**
   * Acts only as a timer: after each interval it raises bTimeToRefresh, and the kicker performs
   * the reload at the end of the current message; an interrupt leaves the loop.
   */
  private final void runRefresh() {
    bTimeToRefresh = false;
    for(;;) {
      try {
        Thread.sleep(fileRefresh);
      } catch(InterruptedException e) {
        break;
      }
      bTimeToRefresh = true;
    }
  }

  private final void runKicker() {
    // Runs the animation one step below normal priority.
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

    // With refreshing on, the list is cleared so the file is loaded again whenever the thread
    // starts, not only the first time.
    if(fileRefresh != 0) {
      ttHead = null;
      ttTail = null;
      ttCur = null;
    }

    // Without a file the list already holds the parameter messages; the short repaint shows the
    // loading text while the socket work runs.
    if(szFile != null && ttHead == null) {
      bLoadingFile = true;
      repaint(10);

      // On failure the thread ends with bLoadingFile still true, so paint keeps showing the error
      // text.
      if(!loadFile())
        return;
      bLoadingFile = false;
    }

    Date d, dDstStart, dDstEnd;
    Image imTemp;

    int step = 1;
    int xPos = 0, yPos = 0, xPosRest = 0, yPosRest = 0, sleep = 0, nFlash = 0;

    int xDelta = 0, yDelta = 0;
    Rectangle rClip = bounds();
    d = new Date();
    dDstStart = new Date(0);
    dDstEnd = new Date(0);
    Graphics g = imDisplay.getGraphics();

    // Fills the border color, draws a raised bevel inside the outer edge and a sunken one around
    // the inner area, then black outlines when strongborder is on; widths of 1 or 2 skip the
    // bevels that would not fit.
    if(sizeBorder != 0) {
      g.setColor(crBorder);
      g.fillRect(0, 0, rClip.width, rClip.height);
      if(sizeBorder > 1)
        g.draw3DRect(sizeStrongBorder, sizeStrongBorder, rClip.width - 1 - 2 *
        	sizeStrongBorder, rClip.height - 1 - 2 * sizeStrongBorder, true);
      if(sizeBorder > 2)
        g.draw3DRect(sizeBorder - 1 - sizeStrongBorder, sizeBorder - 1 -
    		  sizeStrongBorder, rClip.width - sizeBorder * 2 + 1 + 2 *
    		  sizeStrongBorder, rClip.height - sizeBorder * 2 + 1 + 2 *
    		  sizeStrongBorder, false);
      if(sizeStrongBorder != 0) {
        g.setColor(Color.black);
        g.drawRect(0, 0, rClip.width - 1, rClip.height - 1);
        g.drawRect(sizeBorder - 1, sizeBorder - 1, rClip.width - sizeBorder * 2 + 1, rClip.height - sizeBorder * 2 + 1);
      }
    }
    g.setColor(crBk);
    g.fillRect(sizeBorder, sizeBorder, rClip.width - sizeBorder * 2, rClip.height - sizeBorder * 2);

    // Drawing below is clipped to the inner area and shifted one pixel past the border, matching
    // where imUnlit sits.
    int cxClip = rClip.width - sizeBorder * 2, cyClip = rClip.height - sizeBorder * 2;
    g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
    g.translate(sizeBorder + 1, sizeBorder + 1);
    g.drawImage(imUnlit, 0, 0, this);
    g.dispose();
    repaint(10);

    // step: 1 setup in, 2 scroll in, 3 pre-flash, 4 pause/flash, 5 post-flash, 6 setup out, 7 scroll out, 8 next text
    for(ttCur = ttHead; ttCur != null && kicker != null;) {
      // A message is rendered in step 1 the first time it comes up, and again each time if its
      // text contains '%', so time codes show the current time.
      if(ttCur.szString != null && step == 1 && (!ttCur.bInitialized ||
        ttCur.szString.indexOf('%') != -1)) {
        d.setTime(System.currentTimeMillis());
        // Builds a Date whose local fields read as wall time in the configured zone: now plus the
        // offset, plus the DST shift when inside the period, then the browser's own zone offset
        // cancelled out.
        if(ttCur.tz != -1) {
          d.setTime(d.getTime() + ttCur.tz * 1000);
          if(ttCur.shift != 0) {
            int year = d.getYear();
            dDstStart = calcDSTDate(year, ttCur.sm, ttCur.sw, ttCur.sd,
              ttCur.st, d);
            dDstEnd = calcDSTDate(year, ttCur.em, ttCur.ew, ttCur.ed,
              ttCur.et, d);

            // When the end month comes before the start month the DST period spans the new year:
            // after this year's end the period runs to next year's end, and before it the period
            // began last year.
            if(ttCur.em < ttCur.sm)
              if(d.getTime() > dDstEnd.getTime())
                dDstEnd = calcDSTDate(year + 1, ttCur.em, ttCur.ew, ttCur.ed,
                  ttCur.et, d);
              else
                dDstStart = calcDSTDate(year - 1, ttCur.sm, ttCur.sw, ttCur.sd,
                  ttCur.st, d);

            // The end boundary is compared against the time with the shift already added.
            if(d.getTime() >= dDstStart.getTime() && d.getTime() +
              (long)ttCur.shift * 1000 < dDstEnd.getTime())
              d.setTime(d.getTime() + (long)ttCur.shift * 1000);
          }

          // getTimezoneOffset is in minutes and positive west of UTC; adding it makes the local
          // fields show the UTC fields of d. In UTC+1 the offset is -60, so an hour is subtracted
          // and the local fields show the zone's wall time.
          int nOffsetDst = calcTimezoneOffset(d);

          d.setTime(d.getTime() + (long)nOffsetDst * 60000);

          // If the adjustment crossed a local daylight-saving change the offset differs, and
          // correcting by the difference keeps the fields right.
          int nOffset = calcTimezoneOffset(d);
          if(nOffsetDst > nOffset)
        	  d.setTime(d.getTime() - (long) (nOffsetDst - nOffset) * 60000);
          else if(nOffset > nOffsetDst)
        	  d.setTime(d.getTime() + (long) (nOffset - nOffsetDst) * 60000);
        }

        String szExpand = fixupString(ttCur.szString, d);

        // Reversal happens after expansion, so codes are expanded first and the expanded
        // characters are reversed.
        if(ttCur.bReverseString) {
          String szTemp = "";
          for(int i = szExpand.length() - 1; i >= 0; i--)
            szTemp = szTemp + szExpand.charAt(i);
          szExpand = szTemp;
        }

        // A 1x1 image only provides a Graphics for measuring the text in the message font.
        imTemp = createImage(1, 1);
        g = imTemp.getGraphics();
        g.setFont(ttCur.font);

        FontMetrics fm = g.getFontMetrics();
        ttCur.cxPixels = fm.stringWidth(szExpand);
        ttCur.cyPixels = fm.getHeight();

        int cyDescent = fm.getDescent();

        // Each font pixel becomes one LED, so a 100x15-pixel string becomes a 400x60 image at a
        // pitch of 4.
        ttCur.cxImage = ttCur.cxPixels * sizeLED;
        ttCur.cyImage = ttCur.cyPixels * sizeLED;
        g.dispose();

        ttCur.imTicker = createImage(ttCur.cxImage, ttCur.cyImage);
        g = ttCur.imTicker.getGraphics();
        g.setColor(crBk);
        g.fillRect(0, 0, ttCur.cxImage, ttCur.cyImage);

        // Text is drawn white on black at font size so that any non-black pixel, antialiased edges
        // included, reads back as a lit LED.
        imTemp = createImage(ttCur.cxPixels, ttCur.cyPixels);
        Graphics g1 = imTemp.getGraphics();
        g1.setColor(Color.black);
        g1.fillRect(0, 0, ttCur.cxPixels, ttCur.cyPixels);
        g1.setColor(Color.white);
        g1.setFont(ttCur.font);
        g1.drawString(szExpand, 0, ttCur.cyPixels - cyDescent);
        g1.dispose();

        int pix[] = new int[ttCur.cxPixels * ttCur.cyPixels];
        PixelGrabber pg = new PixelGrabber(imTemp, 0, 0, ttCur.cxPixels, ttCur.cyPixels, pix, 0, ttCur.cxPixels);
        boolean bResult = false;

        try {
          // If grabbing fails or is interrupted, the message image stays a plain background fill.
          bResult = pg.grabPixels();
        } catch(InterruptedException e) {
        }
        if(bResult)
          if(sizeLED != 3)
            for(yPos = 0; yPos < ttCur.cyPixels; yPos++)
              for(xPos = 0; xPos < ttCur.cxPixels; xPos++) {
                // Exact black means an unlit LED; any other color lights it in the message color.
                Color crLED = pix[yPos * ttCur.cxPixels + xPos] == Color.black.getRGB() ? crUnlit : ttCur.cr;
                g.setColor(crLED);
                g.fillOval(xPos * sizeLED, yPos * sizeLED, sizeLED - 1, sizeLED - 1);
              }
          else
            for(yPos = 0; yPos < ttCur.cyPixels; yPos++)
              for(xPos = 0; xPos < ttCur.cxPixels; xPos++) {
                Color crLED = pix[yPos * ttCur.cxPixels + xPos] == Color.black.getRGB() ? crUnlit : ttCur.cr;
                g.setColor(crLED);
                g.fillRect(xPos * sizeLED, yPos * sizeLED, sizeLED - 1, sizeLED - 1);
              }
        g.dispose();
        // Marks the image ready; the mouse handlers also check this before using the link.
        ttCur.bInitialized = true;
      }
      // A fresh Graphics per frame, clipped and translated to the inner area, disposed at the end
      // of the pass.
      g = imDisplay.getGraphics();
      g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
      g.translate(sizeBorder + 1, sizeBorder + 1);

      if(step == 1) {
        if(bWeHaveMouse) {
          String szShow = ttCur.szLink != null ? "Shortcut to " + ttCur.szLink : "";
          getAppletContext().showStatus(szShow);
        }

        // The resting position centers the image and rounds down to the LED grid: inner width 388,
        // image 200 and pitch 4 give (188/2)/4*4 = 92. Text wider than the area gives a negative
        // value that still centers its middle, e.g. -100 for a 300-pixel image in 100 pixels.
        xPosRest = cxClip - ttCur.cxImage;
        xPosRest /= 2;
        xPosRest /= sizeLED;
        xPosRest *= sizeLED;
        yPosRest = cyClip - ttCur.cyImage;
        yPosRest /= 2;
        yPosRest /= sizeLED;
        yPosRest *= sizeLED;

        // LEFTWARD takes the default branch.
        switch(ttCur.in) {
          case tickertext.RIGHTWARD:
            xPos = -ttCur.cxImage + sizeLED;
            break;

          case tickertext.UPWARD:
            // Starts one LED above the last grid-aligned row, e.g. 44 for an inner height of 48 at
            // pitch 4.
            yPos = cyClip / sizeLED * sizeLED - sizeLED;
            break;

          case tickertext.DOWNWARD:
            yPos = -ttCur.cyImage + sizeLED;
            break;

          case tickertext.XINWARD:
            xDelta = sizeLED;
            break;

          case tickertext.XOUTWARD:
            xPos = xPosRest + ttCur.cxPixels / 2 * sizeLED;
            xDelta = sizeLED * 2;
            break;

          case tickertext.YINWARD:
            yDelta = sizeLED;
            break;

          case tickertext.YOUTWARD:
            yPos = yPosRest + ttCur.cyPixels / 2 * sizeLED;
            yDelta = sizeLED * 2;
            break;

          case tickertext.XRINWARD:
            xPos = ttCur.cxPixels / 2 * sizeLED;
            xDelta = sizeLED;
            break;

          case tickertext.XROUTWARD:
            xPos = xPosRest + ttCur.cxPixels / 2 * sizeLED;
            xDelta = sizeLED;
            break;

          case tickertext.YRINWARD:
            yPos = ttCur.cyPixels / 2 * sizeLED;
            yDelta = sizeLED;
            break;

          case tickertext.YROUTWARD:
            yPos = yPosRest + ttCur.cyPixels / 2 * sizeLED;
            yDelta = sizeLED;
            break;

          case tickertext.XLEFTWARD:
            xDelta = sizeLED;
            break;

          case tickertext.XRIGHTWARD:
            xDelta = sizeLED;
            break;

          case tickertext.YUPWARD:
            yDelta = sizeLED;
            break;

          case tickertext.YDOWNWARD:
            yDelta = sizeLED;
            break;

          default:
            // Starts one LED in from the right edge: a width of 388 at pitch 4 gives 384.
            xPos = cxClip / sizeLED * sizeLED - sizeLED;
            break;
        }
        step++;
      }
      // Step 2 moves or reveals the message by one LED per frame and advances once it reaches its
      // resting place.
      if(step == 2)
        switch(ttCur.in) {
          case tickertext.RIGHTWARD:
            g.drawImage(ttCur.imTicker, xPos, yPosRest, this);
            // Erases the strip left of the image that held its previous frame.
            if(xPos > 0) {
              g.clipRect(0, 0, xPos, cyClip);
              g.drawImage(imUnlit, 0, 0, this);
            }
            xPos += sizeLED;
            if(xPos > xPosRest)
              step++;
            break;

          case tickertext.UPWARD:
            // Drawing the unlit grid from yPos downward erases the rows the image leaves behind as
            // it rises.
            g.drawImage(imUnlit, 0, yPos, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPos, this);
            yPos -= sizeLED;
            if(yPos < yPosRest)
              step++;
            break;

          case tickertext.DOWNWARD:
            g.drawImage(imUnlit, 0, yPos, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPos, this);
            yPos += sizeLED;
            if(yPos > yPosRest)
              step++;
            break;

          case tickertext.XINWARD:
            // Two halves close in: one clip grows from the left edge and a second Graphics clips a
            // strip growing from the right edge, both showing the image at rest.
            g.clipRect(0, 0, xPosRest + xDelta, cyClip);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(cxClip / sizeLED * sizeLED - xPosRest - xDelta, 0, xPosRest + xDelta, cyClip);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage / 2 + sizeLED)
              step++;
            break;

          case tickertext.XOUTWARD:
            // A strip around the middle widens by one LED on each side per frame, showing the
            // resting image.
            g.clipRect(xPos, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            xDelta += sizeLED * 2;
            xPos -= sizeLED;
            if(xPos < xPosRest)
              step++;
            break;

          case tickertext.YINWARD:
            g.clipRect(0, 0, cxClip, yPosRest + yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(0, cyClip / sizeLED * sizeLED - yPosRest - yDelta, cxClip, yPosRest + yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage / 2 + sizeLED)
              step++;
            break;

          case tickertext.YOUTWARD:
            g.clipRect(0, yPos, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            yDelta += sizeLED * 2;
            yPos -= sizeLED;
            if(yPos < yPosRest)
              step++;
            break;

          case tickertext.XRINWARD:
            // Left and right strips each grow by one LED per frame, with the image drawn at
            // offsets that move with each strip, until they meet at the middle.
            g.clipRect(0, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPos + xDelta - ttCur.cxImage, yPosRest, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(cxClip / sizeLED * sizeLED - xDelta, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, 
            		cxClip / sizeLED * sizeLED - (xDelta + xPos) - sizeLED, yPosRest,
            		this);
            xDelta += sizeLED;
            if(xDelta > cxClip / 2)
              step++;
            break;

          case tickertext.XROUTWARD:
            g.clipRect(xPos - xDelta, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPos - xDelta, yPosRest, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(xPos, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPos + xDelta - ttCur.cxImage, yPosRest, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage / 2 + sizeLED)
              step++;
            break;

          case tickertext.YRINWARD:
            g.clipRect(0, 0, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPos + yDelta - ttCur.cyImage, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(0, cyClip / sizeLED * sizeLED - yDelta, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, 
            		xPosRest, cyClip / sizeLED * sizeLED - (yDelta + yPos) - sizeLED, this);
            yDelta += sizeLED;
            if(yDelta > cyClip / 2)
              step++;
            break;

          case tickertext.YROUTWARD:
            g.clipRect(0, yPos - yDelta, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPos - yDelta, this);
            g.dispose();
            g = imDisplay.getGraphics();
            g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
            g.translate(sizeBorder + 1, sizeBorder + 1);
            g.clipRect(0, yPos, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPos + yDelta - ttCur.cyImage, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage / 2 + sizeLED)
              step++;
            break;

          // NONE shows the message at rest at once.
          case tickertext.NONE:
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            step++;
            break;

          case tickertext.XLEFTWARD:
            g.clipRect(cxClip / sizeLED * sizeLED - xPosRest - xDelta, 0, xPosRest + xDelta, cyClip);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage)
              step++;
            break;

          case tickertext.XRIGHTWARD:
            g.clipRect(0, 0, xPosRest + xDelta, cyClip);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage)
              step++;
            break;

          case tickertext.YUPWARD:
            g.clipRect(0, cyClip / sizeLED * sizeLED - yPosRest - yDelta, cxClip, yPosRest + yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage)
              step++;
            break;

          case tickertext.YDOWNWARD:
            g.clipRect(0, 0, cxClip, yPosRest + yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage)
              step++;
            break;

          // LEFTWARD: unlit fill to the right of the image erases the column it just left.
          default:
            g.drawImage(ttCur.imTicker, xPos, yPosRest, this);
            if(xPos + ttCur.cxImage < cxClip / sizeLED * sizeLED) {
              g.clipRect(xPos + ttCur.cxImage, 0, cxClip - xPos, cyClip);
              g.drawImage(imUnlit, 0, 0, this);
            }
            xPos -= sizeLED;
            if(xPos < xPosRest)
              step++;
            break;
        }

      // Step 3 redraws the message cleanly at rest; with a pre-flash delay it stays here one pass
      // sleeping that delay.
      if(step == 3) {
        g.dispose();
        g = imDisplay.getGraphics();
        g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
        g.translate(sizeBorder + 1, sizeBorder + 1);
        g.drawImage(imUnlit, 0, 0, this);
        g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
        if(sleep == 0 && ttCur.nPreFlash != 0)
          sleep = ttCur.nPreFlash;
        else {
          sleep = 0;
          step++;
        }
      }

      if(step == 4)
        if(sleep == 0) {
          // Three hold cases: no pause holds one frame of the message speed, a pause without
          // blinks sleeps the pause once, and blinking splits the pause into 2×count frames, so a
          // pause of 3000 with 3 blinks gives 500 ms frames.
          if(ttCur.nPause == 0)
            sleep = ttCur.speed;
          else if(ttCur.nFlash == 0)
            sleep = ttCur.nPause;
          else {
            sleep = ttCur.nPause / (ttCur.nFlash * 2);
            if(sleep == 0)
              sleep = 1;
            nFlash = 1;
          }
        } else if(nFlash == 0) {
          sleep = 0;
          step++;
        } else {
          // Odd counts blank the message and even counts restore it, so 3 blinks run off, on, off,
          // on, off, on and the message ends shown.
          if((nFlash & 1) != 0)
            g.drawImage(imUnlit, 0, 0, this);
          else
            g.drawImage(ttCur.imTicker, xPosRest, yPosRest, this);
          nFlash++;

          if(nFlash > ttCur.nFlash * 2) {
            sleep = 0;
            nFlash = 0;
            step++;
          }
        }

      // Step 5 sleeps the post-flash delay once, in the same way as step 3.
      if(step == 5)
        if(sleep == 0 && ttCur.nPostFlash != 0)
          sleep = ttCur.nPostFlash;
        else {
          sleep = 0;
          step++;
        }

      // The exit starts from the resting position, and xPosRest and yPosRest are reused as the
      // exit target.
      if(step == 6) {
        xPos = xPosRest;
        yPos = yPosRest;

        switch(ttCur.out) {
          case tickertext.RIGHTWARD:
            xPos += sizeLED;
            // The image has fully left once its left edge reaches the right edge of the grid.
            xPosRest = cxClip / sizeLED * sizeLED;

            break;

          case tickertext.UPWARD:
            yPos -= sizeLED;
            yPosRest = -ttCur.cyImage;

            break;

          case tickertext.DOWNWARD:
            yPos += sizeLED;
            yPosRest = cyClip / sizeLED * sizeLED;

            break;

          case tickertext.XINWARD:
            xDelta = sizeLED;

            break;

          case tickertext.XOUTWARD:
            xPos += ttCur.cxPixels / 2 * sizeLED;
            xDelta = sizeLED * 2;

            break;

          case tickertext.YINWARD:
            yDelta = sizeLED;
            break;

          case tickertext.YOUTWARD:
            yPos += ttCur.cyPixels / 2 * sizeLED;
            yDelta = sizeLED * 2;

            break;

          case tickertext.XRINWARD:
            // XRINWARD squeezes toward the grid-aligned middle of the area.
            xPos = cxClip / 2 / sizeLED * sizeLED;
            xDelta = sizeLED;

            break;

          case tickertext.XROUTWARD:
            xPos += ttCur.cxPixels / 2 * sizeLED;
            xDelta = sizeLED;

            break;

          case tickertext.YRINWARD:
            yPos = cyClip / 2 / sizeLED * sizeLED;
            yDelta = sizeLED;

            break;

          case tickertext.YROUTWARD:
            yPos += ttCur.cyPixels / 2 * sizeLED;
            yDelta = sizeLED;

            break;

          case tickertext.XLEFTWARD:
            xDelta = sizeLED;
            break;

          case tickertext.XRIGHTWARD:
            xDelta = sizeLED;

            break;

          case tickertext.YUPWARD:
            yDelta = sizeLED;

            break;

          case tickertext.YDOWNWARD:
            yDelta = sizeLED;
            break;

          default:
            xPos -= sizeLED;
            xPosRest = -ttCur.cxImage;

            break;
        }
        step++;
      }

      // Step 7 removes the message one LED per frame, then moves on to step 8.
      if(step == 7)
        switch(ttCur.out) {
          case tickertext.RIGHTWARD:
            g.drawImage(ttCur.imTicker, xPos, yPosRest, this);
            if(xPos > 0) {
              g.clipRect(0, 0, xPos, cyClip);
              g.drawImage(imUnlit, 0, 0, this);
            }
            xPos += sizeLED;
            if(xPos >= xPosRest)
              step++;
            break;

          case tickertext.UPWARD:
            g.drawImage(ttCur.imTicker, xPosRest, yPos, this);
            // The unlit grid drawn below the image wipes the row it uncovered.
            g.drawImage(imUnlit, 0, yPos + ttCur.cyImage, this);
            yPos -= sizeLED;
            if(yPos <= yPosRest)
              step++;
            break;

          case tickertext.DOWNWARD:
            g.drawImage(ttCur.imTicker, xPosRest, yPos, this);
            g.drawImage(imUnlit, 0, yPos - sizeLED - cyClip / sizeLED * sizeLED, this);
            yPos += sizeLED;
            if(yPos >= yPosRest)
              step++;
            break;

          case tickertext.XINWARD:
            g.drawImage(imUnlit, xPosRest + xDelta - cxClip / sizeLED * sizeLED, 0, this);
            g.drawImage(imUnlit, xPosRest + ttCur.cxImage - xDelta, 0, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage / 2 + sizeLED)
              step++;
            break;

          case tickertext.XOUTWARD:
            g.clipRect(xPos, 0, xDelta, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            xDelta += sizeLED * 2;
            xPos -= sizeLED;
            if(xPos < xPosRest)
              step++;
            break;

          case tickertext.YINWARD:
            g.drawImage(imUnlit, 0, yPosRest + yDelta - cyClip / sizeLED * sizeLED, this);
            g.drawImage(imUnlit, 0, yPosRest + ttCur.cyImage - yDelta, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage / 2 + sizeLED)
              step++;
            break;

          case tickertext.YOUTWARD:
            g.clipRect(0, yPos, cxClip, yDelta);
            g.drawImage(imUnlit, 0, 0, this);
            yDelta += sizeLED * 2;
            yPos -= sizeLED;
            if(yPos < yPosRest)
              step++;
            break;

          case tickertext.XRINWARD:
            // Shifts the left part right and the right part left by one LED around xPos, squeezing
            // the picture toward the middle, and fills the edges with unlit LEDs.
            g.copyArea(0, 0, xPos, cyClip, sizeLED, 0);
            g.copyArea(xPos + sizeLED, 0, xPos - sizeLED, cyClip, -sizeLED, 0);
            g.drawImage(imUnlit, xDelta - cxClip / sizeLED * sizeLED, 0, this);
            g.drawImage(imUnlit, cxClip / sizeLED * sizeLED - xDelta, 0, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxPixels / 2 * sizeLED)
              step++;
            break;

          case tickertext.XROUTWARD:
            // Shifts both parts outward from xPos and fills the widening gap in the middle with
            // unlit LEDs.
            g.copyArea(0, 0, xPos, cyClip, -sizeLED, 0);
            g.copyArea(xPos, 0, cxClip / sizeLED * sizeLED - xPos, cyClip, sizeLED, 0);
            g.clipRect(xPos - xDelta, 0, xDelta * 2, cyClip);
            g.drawImage(imUnlit, 0, 0, this);
            xDelta += sizeLED;
            if(xDelta > cxClip / 2 + sizeLED)
              step++;
            break;

          case tickertext.YRINWARD:
            g.copyArea(0, 0, cxClip, yPos, 0, sizeLED);
            g.copyArea(0, yPos + sizeLED, cxClip, yPos - sizeLED, 0, -sizeLED);
            g.drawImage(imUnlit, 0, yDelta - cyClip / sizeLED * sizeLED, this);
            g.drawImage(imUnlit, 0, cyClip / sizeLED * sizeLED - yDelta, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyPixels / 2 * sizeLED)
              step++;
            break;

          case tickertext.YROUTWARD:
            g.copyArea(0, 0, cxClip, yPos, 0, -sizeLED);
            g.copyArea(0, yPos, cxClip, cyClip / sizeLED * sizeLED - yPos, 0, sizeLED);
            g.clipRect(0, yPos - yDelta, cxClip,
                       yDelta * 2);
            g.drawImage(imUnlit, 0, 0, this);
            yDelta += sizeLED;
            if(yDelta > cyClip / 2 + sizeLED)
              step++;
            break;

          case tickertext.NONE:
            step++;
            break;

          case tickertext.XLEFTWARD:
            g.drawImage(imUnlit, xPosRest + ttCur.cxImage - xDelta, 0, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage)
              step++;
            break;

          case tickertext.XRIGHTWARD:
            g.drawImage(imUnlit, xPosRest + xDelta - cxClip / sizeLED * sizeLED, 0, this);
            xDelta += sizeLED;
            if(xDelta > ttCur.cxImage)
              step++;
            break;

          case tickertext.YUPWARD:
            g.drawImage(imUnlit, 0, yPosRest + ttCur.cyImage - yDelta, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage)
              step++;
            break;

          case tickertext.YDOWNWARD:
            g.drawImage(imUnlit, 0, yPosRest + yDelta - cyClip / sizeLED * sizeLED, this);
            yDelta += sizeLED;
            if(yDelta > ttCur.cyImage)
              step++;
            break;

          default:
            g.drawImage(ttCur.imTicker, xPos, yPosRest, this);
            if(xPos + ttCur.cxImage < cxClip / sizeLED * sizeLED) {
              g.clipRect(xPos + ttCur.cxImage, 0, cxClip - xPos, cyClip);
              g.drawImage(imUnlit, 0, 0, this);
            }
            xPos -= sizeLED;
            if(xPos <= xPosRest)
              step++;
            break;
        }

      // Step 8 clears the area, except after a NONE exit which leaves the message up, then picks
      // the next message, wrapping to the head.
      if(step == 8) {
        if(ttCur.out != tickertext.NONE) {
          g.dispose();
          g = imDisplay.getGraphics();
          g.clipRect(sizeBorder, sizeBorder, cxClip, cyClip);
          g.translate(sizeBorder + 1, sizeBorder + 1);
          g.drawImage(imUnlit, 0, 0, this);
        }
        // A reload replaces the whole list; if it fails or yields no messages the thread ends.
        if(!bTimeToRefresh)
          ttCur = ttCur.next != null ? ttCur.next : ttHead;
        else {
          ttHead = null;
          ttTail = null;
          ttCur = null;

          if(!loadFile() || ttHead == null)
            return;

          ttCur = ttHead;
          bTimeToRefresh = false;
        }
        step = 1;
      }
      g.dispose();
      // Requests a screen update within a fifth of the frame delay.
      repaint(ttCur.speed / 5);

      try {
        // A pending step delay (pre-flash, pause, blink or post-flash) replaces the frame delay
        // for this pass.
        Thread.sleep(sleep == 0 ? ttCur.speed : sleep);
      } catch(InterruptedException e) {
        break;
      }
    }
  }

  // week 0: fixed day of month; week > 0: n-th weekday; week < 0: n-th weekday from month end
  private final Date calcDSTDate(int year, int month, int week, int day, int time, Date d) {
    // Returns the DST boundary as a Date whose UTC fields hold the given wall-clock time, the same
    // form as the Date runKicker compares it with; time is seconds since midnight and month runs 1
    // to 12.
    int hour, minute, second;
    hour = time / 3600;
    minute = time % 3600 / 60;
    second = time % 60;
    month--;
    Date dDst = null;

    if(week == 0) {
      dDst = new Date(year, month, day, hour, minute, second);
    } else if(week > 0) {
      dDst = new Date(year, month, 1, hour, minute, second);
      // Moves from the 1st to the first matching weekday, then on by whole weeks: a month starting
      // on Wednesday (3) with day 0 gives (7+0-3)%7 = 4 days, the 5th, and week 2 adds 7 more.
      dDst.setTime(dDst.getTime() + (long)((7 + day - dDst.getDay()) % 7 + (week - 1) * 7) * 86400 * 1000);
    } else {
      dDst = new Date(year, month + 1, 1, hour, minute, second);
      // Starts at the 1st of the next month (month 12 rolls into January through Date
      // normalization), moves to the first matching weekday there, then back week*7 days, so week
      // -1 gives the last such weekday of the month.
      dDst.setTime(dDst.getTime() + (long)((7 + day - dDst.getDay()) % 7 + week * 7) * 86400 * 1000);
    }

    // Subtracting the local offset turns the local-field Date into one whose UTC fields carry
    // those values; the second check corrects when that move crossed a local DST change.
    int tz = calcTimezoneOffset(dDst);
    dDst.setTime(dDst.getTime() - (long) tz * 60000);
    int tz1;
    if((tz1 = calcTimezoneOffset(dDst)) > tz)
      dDst.setTime(dDst.getTime() - (long) (tz1 - tz) * 60000);

    return dDst;
  }

  // rounds the local offset to the nearest half hour
  private final int calcTimezoneOffset(Date d) {
    // Rounds the offset to the nearest half hour: 47 minutes becomes 60, while -330 stays -330.
    int n = d.getTimezoneOffset();

    if(n >= 0)
      n = (n + 15) / 30 * 30;
    else
      n = (n - 15) / 30 * 30;
    return n;
  }

  /**
   * Repaints as images report progress; returning true keeps the updates coming.
   */
  public boolean imageUpdate(Image img, int x, int y, int width, int height, int infoflags) {
    repaint(50);
    return true;
  }

  /**
   * Skips the default clear before paint, since the offscreen image covers the whole area.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paintAll(Graphics g) {
    paint(g);
  }

  /**
   * Copies the offscreen frame, or during a file load shows a gray panel with a centered loading
   * or error message.
   */
  public void paint(Graphics g) {
    if(!bLoadingFile)
      g.drawImage(imDisplay, 0, 0, this);
    else {
      FontMetrics fm = g.getFontMetrics();
      Rectangle rClip = bounds();
      String szMessage = !bErrorLoadingFile ? "Loading text strings..." :
        "Error loading text strings!";

      g.setColor(Color.lightGray);
      g.fillRect(0, 0, rClip.width, rClip.height);
      g.setColor(Color.black);
      g.drawString(szMessage, (rClip.width - fm.stringWidth(szMessage)) / 2, rClip.height / 2);
    }
  }

  /**
   * Starts the animation thread, plus the refresh timer when fileRefresh is nonzero; threads
   * already running are left alone.
   */
  public void start() {
    if(kicker == null) {
      kicker = new Thread(this);
      kicker.start();
    }
    if(fileRefresh != 0 && refresh == null) {
      refresh = new Thread(this);
      refresh.start();
    }
  }

  /**
   * Stops and forgets both threads; nulling kicker also fails the animation loop's condition, and
   * a later start() begins runKicker again from the first message.
   */
  public void stop() {
    if(kicker != null) {
      kicker.stop();
      kicker = null;
    }
    if(refresh != null) {
      refresh.stop();
      refresh = null;
    }
  }
}
