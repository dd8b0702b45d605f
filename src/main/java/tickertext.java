/*
 * Holds the settings of one ticker entry as mutable public fields with default values, plus a next
 * reference so entries can be chained into a singly linked list; the class has no behaviour of its
 * own.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

final class tickertext
{
    /**
     * Defaults to null, which ends a chain built through this field.
     */
    public tickertext next = null;

    public boolean bInitialized = false;

    public int    in               = 0;
    public int    out              = 0;
    public int    speed            = 100;
    public int    nPause           = 0;
    public int    nPreFlash        = 0;
    public int    nFlash           = 0;
    public int    nPostFlash       = 0;
    public int    cxPixels         = 0;
    public int    cyPixels         = 0;
    public int    cxImage          = 0;
    public int    cyImage          = 0;
    public int    tz               = -1;
    public int    sm               = 4;
    public int    sw               = 1;
    public int    sd               = 0;
    /**
     * Both st and et default to 2*60*60, which is 7200, while shift defaults to 3600.
     */
    public int    st               = 2*60*60;
    public int    em               = 10;
    public int    ew               = -1;
    public int    ed               = 0;
    public int    et               = 2*60*60;
    public int    shift            = 3600;
    public Color  cr               = null;
    public Font   font             = null;
    public Image  imTicker         = null;
    public String szString         = null;
    public String szLink           = null;
    public String szFrame          = null;
    public boolean bReverseString  = false;

    /**
     * Seventeen distinct int codes, 0 through 16, with NONE at 12 between the first twelve codes
     * and the last four.
     */
    public final static int LEFTWARD    = 0;
    public final static int RIGHTWARD   = 1;
    public final static int UPWARD      = 2;
    public final static int DOWNWARD    = 3;
    public final static int XINWARD     = 4;
    public final static int XOUTWARD    = 5;
    public final static int YINWARD     = 6;
    public final static int YOUTWARD    = 7;
    public final static int XRINWARD    = 8;
    public final static int XROUTWARD   = 9;
    public final static int YRINWARD    = 10;
    public final static int YROUTWARD   = 11;
    public final static int NONE        = 12;
    public final static int XLEFTWARD   = 13;
    public final static int XRIGHTWARD  = 14;
    public final static int YUPWARD     = 15;
    public final static int YDOWNWARD   = 16;

    /**
     * The empty constructor leaves every field at the defaults above, and because the class is
     * final, only code in the same package can call it.
     */
    protected tickertext() {}
}
