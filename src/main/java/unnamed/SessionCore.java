/*
 * Bundles several unrelated roles in one class, each chosen by the constructor or factory used and
 * each touching only its own fields: a glyph handler that delegates to two KeyHandlers, a text
 * renderer that wraps another renderer, a hub over location sources that picks the best one and
 * relays its events to ChangeListeners, a record stored as '\004'-separated text, a session
 * request written to and response read from a data stream, a status message for a check box or
 * choice, and an icon holder that decodes raw bytes lazily. Methods of one role read fields that
 * other constructors leave null, so an instance should only be used through the role it was built
 * for.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class SessionCore
  implements KeyHandler, Runnable, TextRenderer, SourceProvider, Persistable
{
  /**
   * TextLayout writes the measured width into element 0. The array is static, so measurement calls
   * on every instance share it and serialize by locking it.
   */
  private static final int[] scratch = new int[2];
  private TextRenderer inner;
  private LoginPanel handler;
  public MessageBuffer message;
  public Bytes point;
  public Bytes nextPoint;
  public Bytes previousPoint;
  private Vector names;
  private KeyHandler first;
  private KeyHandler second;
  private CheckBox2 checkBox;
  private Controller choices;
  private Vector listeners;
  public Image2 cachedResult;
  public byte[] rawData;
  public String hostName;
  public int index;
  public Platform[] sources;
  public Image2 iconImage;
  public boolean pending;
  public String label;
  public int state;
  public MessageBuffer response;
  public long iconId;
  public MessageBuffer header;
  public boolean cancelled;
  public String key;
  public char iconChar;
  public MessageBuffer trailer;

  public void reset()
  {
    // Both cached images are dropped before the data, and setData(null) then returns state to 0
    // unless it is 2.
    clearDecoded();
    setData((byte[])null);
  }

  public int getLevel()
  {
    // The long read from header field 1 is narrowed to int, so bits above 32 are dropped.
    // getPriority does the same with trailer field 4.
    return (int)SearchResult.readLongOrNegative(this.header, 1);
  }

  public int getPriority()
  {
    return (int)SearchResult.readLongOrNegative(this.trailer, 4);
  }

  public final int getTextColor()
  {
    return this.inner.getTextColor();
  }

  public final int getBaseline()
  {
    return this.inner.getBaseline();
  }

  public final int getLineHeight()
  {
    return this.inner.getLineHeight();
  }

  public boolean hasKey()
  {
    return !StringUtil.isEmpty(this.key);
  }

  public void markIdle()
  {
    // State 3 is set only by setData with data. markIdle never overwrites it, and markStopped and
    // markStarted only move between 0 and 1.
    if (this.state != 3)
      this.state = 2;
  }

  public void markStopped()
  {
    if (this.state == 1)
      this.state = 0;
  }

  public void markStarted()
  {
    if (this.state == 0)
      this.state = 1;
  }

  public SessionCore(boolean enabled, String cellInfo)
  {
    this.listeners = new Vector(2);
    this.sources = new Platform[0];
    // pending starts true, so the first start() defers the sources through a background thread
    // instead of starting them at once.
    this.pending = true;
    this.cancelled = false;
    // Sources are built only when enabled or for the "foo" build type; otherwise sources stays
    // empty and every selectBest query sees no entry.
    if ((enabled) || ("foo".equals(AppState.getBuildType())))
    {
      Vector items = new Vector();
      if ((!Platform.isRestricted()) && (cellInfo != null))
        items.addElement(new PresetSource(this, cellInfo));
      // The cell-ID source is added unless the setting is explicitly false. Because the preset
      // source is added first, it is the earlier candidate in selectBest's scan.
      if (Platform.getInstance().getBoolean("UseCellid", true))
        items.addElement(new CellIdSource(this));
      // Leaves the zero-length array when no source qualified, so loops over sources never meet
      // null.
      if (items.size() > 0)
      {
        this.sources = new Platform[items.size()];
        items.copyInto(this.sources);
      }
    }
  }

  public boolean replaceSide(KeyHandler candidate)
  {
    boolean accepted = false;
    String name = candidate.getName();
    // Matching is by name only, first before second. Only first is searched recursively when it is
    // itself a SessionCore, so a composite nested in second is never searched.
    if (this.first.getName().equals(name))
    {
      this.first = candidate;
      return true;
    }
    if (this.second.getName().equals(name))
    {
      this.second = candidate;
      return true;
    }

    if ((this.first instanceof SessionCore))
      accepted = ((SessionCore)this.first).replaceSide(candidate);

    return accepted;
  }

  public void notifyEvent(int status, Platform source)
  {
    Platform best = selectBest();
    // Events are relayed when no best source exists or when the sender is the best one. notifyCode
    // below needs an exact match, so with no best source a non-null sender's code is dropped.
    if ((best != null) && (best != source))
      return;

    synchronized (this.listeners)
    {
      // The vector is locked while iterating, so the loop sees a stable set of listeners.
      for (int i = 0; i < this.listeners.size(); i++)
        ((ChangeListener)this.listeners.elementAt(i)).onChanged(status, this);
    }
  }

  public void notifyCode(Bytes code, Platform source)
  {
    Platform best = selectBest();
    if (best != source)
      return;

    synchronized (this.listeners)
    {
      for (int i = 0; i < this.listeners.size(); i++)
        ((ChangeListener)this.listeners.elementAt(i)).onChanged(code, this);
    }
  }

  public final int measureWidth(String text)
  {
    synchronized (scratch)
    {
      // A null painter makes TextLayout only measure. The width is read inside the same lock so
      // another thread cannot overwrite scratch first.
      TextLayout.drawText(null, this.inner, text, 0, 0, scratch, this.second);
      return scratch[0];
    }
  }

  public final int substringWidth(String text, int start, int end)
  {
    synchronized (scratch)
    {
      TextLayout.drawStyledText(null, this.inner, text, start, end, 0, 0, scratch, this.second);
      return scratch[0];
    }
  }

  public final void drawSubstring(CanvasPainter g, String text, int start, int end, int x, int y)
  {
    // TextLayout may switch the painter's renderer while drawing; the finally block restores the
    // caller's renderer even if drawing throws.
    TextRenderer font = g.getTextRenderer();
    try
    {
      TextLayout.drawStyledText(g, this.inner, text, start, end, x, y, null, this.second);
    }
    finally
    {
      g.setTextRenderer(font);
    }
  }

  public final void drawText(CanvasPainter g, String text, int x, int y)
  {
    TextRenderer font = g.getTextRenderer();
    try
    {
      TextLayout.drawText(g, this.inner, text, x, y, null, this.second);
    }
    finally
    {
      g.setTextRenderer(font);
    }
  }

  public static SessionCore parse(String s)
  {
    // Missing trailing fields default to "" for strings and null for the two extra points. For
    // example, "p\004k" gives key "k", empty hostName and label, and null previousPoint and
    // nextPoint; parts[0] is always required.
    String[] parts = StringUtil.split(s, '\004');
    Bytes point = Bytes.fromString(parts[0]);
    String key = parts.length > 1 ? parts[1] : "";
    String hostName = parts.length > 2 ? parts[2] : "";
    String label = parts.length > 3 ? parts[3] : "";
    Bytes previousPoint = parts.length > 4 ? Bytes.fromString(parts[4]) : null;
    Bytes nextPoint = parts.length > 5 ? Bytes.fromString(parts[5]) : null;
    return new SessionCore(point, key, hostName, label, previousPoint, nextPoint);
  }

  public CellInfo getSource()
  {
    // A cellid of -1 means the device property was missing, so no cell is known.
    int cellid = readConfigInt("cellid", 16);
    if (cellid != -1)
    {
      // A value of "GSM" maps to 3 and any other value to 5; an absent property leaves rat at -1.
      String netRat = System.getProperty("com.lge.net.rat");
      int rat = -1;
      if (netRat != null)
        rat = "GSM".equals(netRat) ? 3 : 5;
      // The LAC is read as hexadecimal, like cellid, while the network and country codes are read
      // as decimal. createNow receives the current country and network codes before the home ones.
      int lac = readConfigInt("lac", 16);
      int hplmn = readConfigInt("hmnc", 10);
      int plmn = readConfigInt("cmnc", 10);
      int hslid = readConfigInt("hmcc", 10);
      int slid = readConfigInt("cmcc", 10);
      return CellInfo.createNow(null, rat, cellid, lac, -1, slid, plmn, hslid, hplmn, -1);
    }
    return CellInfo.defaultVersion();
  }

  public MessageBuffer toMessage()
  {
    MessageBuffer m = new MessageBuffer(MessageSchema.STATUS);
    // The index goes in field 1 and the state-dependent value in field 2.
    m.setInt(1, this.index);
    int temp;
    // The status value depends on the variant: state 0 (forCheckBox) sends the text field's selection
    // as 1 or 0, state 1 (forChoice) sends the controller's value, and any other state sends -1.
    if (this.state == 0)
      temp = this.checkBox.checked ? 1 : 0;
    else if (this.state == 1)
      temp = this.choices.getSelectedIndex();
    else
      temp = -1;
    m.setInt(2, temp);
    return m;
  }

  public MessageBuffer buildQuery()
  {
    MessageBuffer m = new MessageBuffer(MessageSchema.QUERY);
    m.addString(1, this.hostName);
    m.addString(2, this.label);
    // An empty key is omitted rather than sent as an empty field 3.
    if (!StringUtil.isEmpty(this.key))
      m.addString(3, this.key);
    return m;
  }

  private SessionCore(LoginPanel handler, String label, Bytes key, int x, int y, String id, String dataPrefix, String fieldName, String codedKey, String method)
  {
    this.handler = handler;
    this.message = new MessageBuffer(MessageSchema.SESSION_REQUEST);
    fillConfig(this.message, true, codedKey, method);
    // The nested request is created from field 2's schema and stored back there before it is
    // filled. The y value goes in as given, while x is converted from fixed point to degrees.
    MessageBuffer manageMleSessionRequest = this.message.newMessage(2);
    this.message.setMessage(2, manageMleSessionRequest);
    manageMleSessionRequest.setString(3, label);
    manageMleSessionRequest.setString(4, key.toString());
    manageMleSessionRequest.setInt(5, y);
    manageMleSessionRequest.setString(6, id);
    manageMleSessionRequest.setString(7, dataPrefix);
    manageMleSessionRequest.setString(8, fieldName);
    manageMleSessionRequest.setInt(9, Rasterizer.fixedToDegrees(x));
  }

  private SessionCore(LoginPanel handler)
  {
    this.handler = handler;
    this.message = new MessageBuffer(MessageSchema.SESSION_REQUEST);
    // This request carries only the record header, without the client block that holds the key and
    // method.
    fillConfig(this.message, false, null, null);
  }

  public SessionCore(Bytes point, String key, String hostName, String label, Bytes previousPoint, Bytes nextPoint)
  {
    this.point = point;
    this.key = key;
    this.hostName = hostName;
    this.label = label;
    this.previousPoint = previousPoint;
    this.nextPoint = nextPoint;
  }

  public SessionCore(Route route, String hostName, String label, String key)
  {
    this.hostName = hostName;
    this.label = label;
    this.key = key;
  }

  private SessionCore(IconCache cache, byte[] data, long iconId, char iconChar)
  {
    this.iconChar = iconChar;
    this.iconId = iconId;
    this.rawData = data;
  }

  public SessionCore(KeyHandler first, KeyHandler second)
  {
    this.first = first;
    this.second = second;
  }

  public SessionCore(TextRenderer inner, KeyHandler second)
  {
    this.inner = inner;
    this.second = second;
  }

  private SessionCore(int index, int state)
  {
    this.index = index;
    this.state = state;
  }

  public Image2 decode(int index)
  {
    // The index is stored on every call, even when a cached image is returned. The data is
    // unpacked and decoded only once; with no rawData and no cache the result is null.
    this.index = index;
    if ((this.cachedResult == null) && (this.rawData != null))
    {
      byte[] bytes = Board.unpack(this.rawData);
      this.cachedResult = Platform.getInstance().getImageFactory().createImage(bytes, 0, bytes.length);
    }
    return this.cachedResult;
  }

  public static Image2 getIconImage(SessionCore session)
  {
    if (session.iconImage == null)
    {
      // Unlike decode, the bytes are used without unpacking. rawData must be non-null whenever no
      // icon is cached, and setData clears the cache so new data is decoded again.
      session.iconImage = Platform.getInstance().getImageFactory().createImage(session.rawData, 0, session.rawData.length);
    }
    return session.iconImage;
  }

  public int getLeftBearing(char alias)
  {
    // The second handler answers whenever the first does not accept the character, even if the
    // second does not accept it either.
    return this.first.accepts(alias) ? this.first.getLeftBearing(alias) : this.second.getLeftBearing(alias);
  }

  public int getAdvanceWidth(char alias)
  {
    return this.first.accepts(alias) ? this.first.getAdvanceWidth(alias) : this.second.getAdvanceWidth(alias);
  }

  public boolean accepts(char alias)
  {
    return (this.first.accepts(alias)) || (this.second.accepts(alias));
  }

  public boolean drawGlyph(char aliasChar, CanvasPainter g, int x, int y)
  {
    // The second handler is tried only when the first reports that it drew nothing.
    return (this.first.drawGlyph(aliasChar, g, x, y)) || (this.second.drawGlyph(aliasChar, g, x, y));
  }

  private static void fillConfig(MessageBuffer payload, boolean includeClient, String codedKey, String method)
  {
    // Field 1 of the payload holds an inner message, whose field 1 is a record header with field
    // 16 set to 2. Its field 2 is a client header only when requested.
    MessageBuffer payloadInner = new MessageBuffer(MessageSchema.REQUEST_PAYLOAD);
    payload.setMessage(1, payloadInner);
    MessageBuffer commRecordHeader = new MessageBuffer(MessageSchema.RECORD_HEADER);
    commRecordHeader.setInt(16, 2);
    payloadInner.setMessage(1, commRecordHeader);
    if (includeClient)
    {
      MessageBuffer appClientHeader = payloadInner.newMessage(2);
      payloadInner.setMessage(2, appClientHeader);
      appClientHeader.setString(3, codedKey);
      appClientHeader.setString(4, method);
    }
  }

  // The first ready source is taken; later ones replace it when more than 11 s newer or more accurate.
  private Platform selectBest()
  {
    // Readiness is checked only for the first pick, and null entries are skipped. Equal accuracy
    // keeps the earlier source. For example, with A at lastUpdate 1000 and B at 13000, B wins
    // because 13000 > 12000.
    Platform best = null;
    for (int i = 0; i < this.sources.length; i++)
    {
      Platform source = this.sources[i];
      boolean useSource = false;
      if (source != null)
        if (best != null)
          if (source.lastUpdate > best.lastUpdate + 11000)
            useSource = true;
          else if (source.getAccuracy() < best.getAccuracy())
            useSource = true;
          else
            useSource = false;
        else
          useSource = source.ready;
      if (useSource)
        best = this.sources[i];
    }
    return best;
  }

  public boolean hasActiveSource()
  {
    Platform e = selectBest();
    if (e != null)
    {
      // A valid best source answers alone. Otherwise any source with the flag counts, and with no
      // best source the answer is false; hasSecure follows the same rule.
      if (e.isValid())
        return e.active;
      for (int i = 0; i < this.sources.length; i++)
        if (this.sources[i].active)
          return true;
    }
    return false;
  }

  public boolean hasSecure()
  {
    Platform e = selectBest();
    if (e != null)
    {
      if (e.isValid())
        return e.isSecure();
      for (int i = 0; i < this.sources.length; i++)
        if (this.sources[i].isSecure())
          return true;
    }
    return false;
  }

  public synchronized void start()
  {
    // Clearing cancelled lets a start after stop() proceed. Later calls start every source
    // immediately instead of waiting.
    this.cancelled = false;

    if (this.pending)
    {
      this.pending = false;
      new Thread(this).start();
    }
    else
    {
      for (int i = 0; i < this.sources.length; i++)
        this.sources[i].start();
    }
  }

  // Waits briefly so that a quick stop() can cancel before the sources are started.
  public void run()
  {
    try
    {
      Thread.sleep(2000L);
    }
    catch (InterruptedException ignored)
    {
    }
    synchronized (this)
    {
      if (this.cancelled)
      {
        // Setting pending back to true makes the next start() go through the delayed thread again.
        this.pending = true;
        return;
      }
    }
    synchronized (this)
    {
      // cancelled is checked again under the lock, so a stop() between the two blocks still
      // prevents the start.
      if (!this.cancelled)
        for (int i = 0; i < this.sources.length; i++)
          this.sources[i].start();
    }
  }

  public synchronized void stop()
  {
    // The flag is set before the sources stop, so a delayed run thread that wakes afterwards sees
    // it and does not restart them.
    this.cancelled = true;
    for (int i = 0; i < this.sources.length; i++)
      this.sources[i].stop();
  }

  public void releaseAll()
  {
    for (int i = 0; i < this.sources.length; i++)
      this.sources[i].release();
  }

  /**
   * The layout is point, key, hostName, label, previousPoint and nextPoint, separated by '\004'.
   * Null fields are written empty, so parse reads them back as "" or null. point must not be
   * null.
   */
  public void appendTo(StringBuffer buffer)
  {
    buffer.append(this.point.toString());
    buffer.append('\004');
    buffer.append(StringUtil.orEmpty(this.key));
    buffer.append('\004');
    buffer.append(StringUtil.orEmpty(this.hostName));
    buffer.append('\004');
    buffer.append(StringUtil.orEmpty(this.label));
    buffer.append('\004');
    if (this.previousPoint != null)
      buffer.append(this.previousPoint.toString());
    buffer.append('\004');
    if (this.nextPoint != null)
      buffer.append(this.nextPoint.toString());
  }

  public final int charWidth(char alias)
  {
    // The '\001' character takes no width; every other character is measured by the wrapped
    // renderer.
    if (alias != '\001')
      return this.inner.charWidth(alias);
    return 0;
  }

  public boolean hasFix()
  {
    Platform e = selectBest();
    return (e != null) && (e.isValid());
  }

  public boolean isAvailable()
  {
    Platform e = selectBest();
    return (e != null) && (e.isAvailable());
  }

  public int getAccuracy()
  {
    Platform e = selectBest();
    if (e != null)
      return e.getAccuracy();
    // With no source available, 99999 is returned as the accuracy; getProviderName returns "none"
    // in the same case.
    return 99999;
  }

  public String getProviderName()
  {
    Platform e = selectBest();
    if (e != null)
      return e.getProviderName();
    return "none";
  }

  public int getCellId()
  {
    Platform e = selectBest();
    if (e != null)
      return e.cellId;
    return -1;
  }

  public int getLac()
  {
    Platform e = selectBest();
    if (e == null)
      return -1;
    return e.lac;
  }

  public Bytes getCode()
  {
    Platform e = selectBest();
    if (e == null)
      return null;
    return e.lastPosition;
  }

  public boolean hasSource()
  {
    return selectBest() != null;
  }

  public boolean isEnabled()
  {
    return true;
  }

  public boolean isVisible()
  {
    return true;
  }

  public static boolean isDisabled()
  {
    return false;
  }

  public boolean isSuccessful()
  {
    // Requires readFrom to have run first, since response is set only there.
    return this.response.getBoolean(1);
  }

  public void addListener(ChangeListener listener)
  {
    this.listeners.addElement(listener);
  }

  public void addLine(String text, TextRenderer font)
  {
    // Texts and fonts are appended together, so index i of getLineTexts matches index i of
    // getLineFonts. This needs the vectors created by SessionCore(int).
    this.names.addElement(text);
    this.listeners.addElement(font);
  }

  public void setData(byte[] data)
  {
    this.rawData = data;
    // Clearing data keeps state 2 and otherwise resets it to 0. New data sets state 3 and drops
    // only the icon image, leaving cachedResult in place.
    if (data == null)
    {
      if (this.state != 2)
        this.state = 0;
    }
    else
    {
      this.state = 3;
      this.iconImage = null;
    }
  }

  public void clearDecoded()
  {
    this.cachedResult = null;
    this.iconImage = null;
  }

  public final void setTextColor(int value)
  {
    this.inner.setTextColor(value);
  }

  public void writeTo(DataOutput output)
    throws IOException
  {
    // The serialized size is written as an int prefix before the bytes. output must also be an
    // OutputStream for the cast to work.
    output.writeInt(this.message.getSerializedSize());
    this.message.writeTo((OutputStream)output);
  }

  public boolean readFrom(DataInput input)
  {
    // Fields 2 and 3 are kept as header and trailer before the handler is called, so the handler
    // can read them. This needs a handler, which only create and createFrom set.
    this.response = SearchResult.readProto(MessageSchema.SESSION_RESPONSE, input);
    this.header = this.response.getMessage(2);
    this.trailer = this.response.getMessage(3);
    this.handler.onResponse(this);
    return true;
  }

  public Image2 decodePayload()
  {
    // The image bytes sit in field 3 of header's field-2 message and are unpacked before decoding.
    byte[] data = Board.unpack(this.header.getMessage(2).getBytes(3));
    return Platform.getInstance().getImageFactory().createImage(data, 0, data.length);
  }

  public String getUserName()
  {
    return this.header.getMessage(2).getString(4);
  }

  public String getName()
  {
    // A composite of handlers named "A" and "B" is named "AB", which replaceSide can match as a
    // whole.
    return this.first.getName() + this.second.getName();
  }

  private static int readConfigInt(String suffix, int radix)
  {
    // The suffix is appended to the device's network property prefix and parsed in the given
    // radix.
    return Preferences.getIntProperty(new StringBuffer().append("com.lge.net.").append(suffix).toString(), radix);
  }

  public static SessionCore create(LoginPanel handler, String label, Bytes key, int x, int y, String id, String dataPrefix, String fieldName, String codedKey, String method)
  {
    return new SessionCore(handler, label, key, x, y, id, dataPrefix, fieldName, codedKey, method);
  }

  public static SessionCore createFrom(LoginPanel handler)
  {
    return new SessionCore(handler);
  }

  public static String[] getLineTexts(SessionCore session)
  {
    // The result is a copy, so later addLine calls do not change an array already returned.
    String[] temp = new String[session.names.size()];
    session.names.copyInto(temp);
    return temp;
  }

  public static TextRenderer[] getLineFonts(SessionCore session)
  {
    TextRenderer[] temp = new TextRenderer[session.listeners.size()];
    session.listeners.copyInto(temp);
    return temp;
  }

  public KeyHandler[] getSides()
  {
    return new KeyHandler[] { this.first, this.second };
  }

  public static SessionCore forCheckBox(int index, CheckBox2 panel)
  {
    // State 0 and 1 select how toMessage fills field 2 for the check box or the choice.
    SessionCore session = new SessionCore(index, 0);
    session.checkBox = panel;
    return session;
  }

  public static SessionCore forChoice(int index, Controller panel)
  {
    SessionCore session = new SessionCore(index, 1);
    session.choices = panel;
    return session;
  }

  public SessionCore(int size)
  {
    this.names = new Vector(size);
    this.listeners = new Vector(size);
  }

  public SessionCore(boolean flag)
  {
  }

  public SessionCore()
  {
  }

  public static char getIconChar(SessionCore session)
  {
    return session.iconChar;
  }

  public int getKind()
  {
    return 49;
  }

  public SessionCore(IconCache cache, byte[] data, long iconId, char iconChar, BaseMenuScreen screen)
  {
    // The screen argument is not stored; construction is the same as the private four-argument
    // form.
    this(cache, data, iconId, iconChar);
  }
}
