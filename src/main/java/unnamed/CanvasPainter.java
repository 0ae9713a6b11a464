/*
 * One class covers several roles, and the constructor used decides which fields are set and which
 * methods may be called. A Graphics-backed instance is a painter: shape and clip calls go straight
 * to the Graphics, and text goes through its textRenderer. The renderer calls back drawText or
 * drawSubstring with this painter, and those apply the renderer's Font and colour to the painter's
 * Graphics. A Font-backed instance is such a renderer. A SettingsStore/Config instance is a UI
 * event queue that postEvent fills and run drains on the UI thread. A key/value instance is a
 * Persistable value request, and the Panel constructors give a from/to pair.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CanvasPainter implements Runnable, Persistable, Paintable, TextRenderer,
                         PanelHost, CommandListener, FontFactory {

    /**
     * Builds the request message: a nested message in field 1 carries the key in field 2 and the
     * value in field 3. sendRequest queues instances built this way.
     */
    private CanvasPainter(String key, ValueEntry value) {
        payload = new MessageBuffer(MessageSchema.VALUE_REQUEST);
        MessageBuffer fieldEntry = payload.newMessage(1);
        payload.setMessage(1, fieldEntry);
        fieldEntry.setString(2, key);
        fieldEntry.setString(3, value.getValue());
    }

    public CanvasPainter(Graphics graphics) {
        this.graphics = graphics;
        // Text drawn before setTextRenderer is called uses the Font the Graphics has at
        // construction time.
        textRenderer = RendererCache.wrap(new CanvasPainter(graphics.getFont()));
    }

    public CanvasPainter(Panel from, Panel to) {
        origin = from;
        destination = to;
    }

    /**
     * Only instances built here have a queue, a handler and a dispatcher, so run, postEvent,
     * scheduleTimer and showMessage need this constructor.
     */
    public CanvasPainter(SettingsStore handler, Config dispatcher) {
        eventQueue = new Vector();
        this.handler = handler;
        this.dispatcher = dispatcher;
    }

    public Panel getFrom() {
        return origin;
    }

    public Panel getTo() {
        return destination;
    }

    public MessageBuffer getPayload() {
        return payload;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public CanvasPainter(boolean isEditor) {}

    public CanvasPainter(boolean isEditor, boolean isReadOnly) {}

    public CanvasPainter() {
        this(false);
    }

    public CanvasPainter(Panel from, Panel to, MessageBuffer message) {
        this(from, to);
        payload = message;
    }

    public void showMessage(int messageCode, boolean isError) {
        // getDialogStrings returns title, body and a Boolean yes/no flag, in that order.
        Object dialogData[] = getDialogStrings(messageCode, isError);
        handler.showDialog((String) dialogData[0], (String) dialogData[1],
                      ((Boolean) dialogData[2]).booleanValue());
    }

    /**
     * Drains the queue one event at a time. The lock is held only while the head is removed, so
     * handlers run unlocked and may post more events. If a post made while this loop runs
     * schedules another run, that run just finds the queue empty and returns.
     */
    public void run() {
        do {
            Object evt[];
            synchronized (eventQueue) {
                if (eventQueue.isEmpty()) {
                    return;
                }
                evt = (Object[]) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            }
            // Each event's failure is logged under "UI" and the loop goes on with the next event.
            try {
                // Types are compared by reference, so posters must pass these same string
                // literals, which Java interns. Unknown types are ignored, and evt[1] holds the
                // argument: a Persistable, an Integer error code or a PanelHost.
                String eventType = (String) evt[0];
                if (eventType == "timer") {
                    handler.onTimer();
                } else if (eventType == "datarequest") {
                    handler.handleDataRequest((Persistable) evt[1]);
                } else if (eventType != "gpsfix") {
                    if (eventType != "gpserror") {
                        if (eventType != "loginrequest") {
                            if (eventType != "photomapcellid") {
                                if (eventType == "etaRequest") {
                                    handler.requestEta((PanelHost) evt[1], true);
                                }
                            } else {
                                handler.onPhotoMapCellId();
                            }
                        } else {
                            handler.onLoginRequest();
                        }
                    } else {
                        handler.onGpsError(((Integer) evt[1]).intValue());
                    }
                } else {
                    handler.onGpsFix();
                }
            } catch (Throwable e) {
                Logger.logError("UI", e);
            }
        } while (true);
    }

    /**
     * Keeps at most one timer event pending: if one is already queued, nothing is added.
     */
    public void scheduleTimer() {
        synchronized (eventQueue) {
            for (int i = 0; i < eventQueue.size(); i++) {
                Object evt[] = (Object[]) eventQueue.elementAt(i);
                if (evt[0] == "timer") {
                    return;
                }
            }
        }
        postEvent(timerEvent);
    }

    public void postPair(Object first, Object second) {
        postEvent(new Object[] {
            first, second
        });
    }

    /**
     * Only the post that finds the queue empty asks the dispatcher for a run, and later posts are
     * drained by that same run. The dispatch request is made outside the lock.
     */
    public void postEvent(Object event[]) {
        boolean needDispatch = false;
        synchronized (eventQueue) {
            if (eventQueue.isEmpty()) {
                needDispatch = true;
            }
            eventQueue.addElement(event);
        }
        if (needDispatch) {
            dispatcher.runOnUiThread(this);
        }
    }

    public TextRenderer createTextRenderer(int sizeCategory, boolean bold, boolean italic,
                                            int color, boolean colored) {
        // Style bits follow MIDP Font: 1 is bold, 2 italic; size categories 1, 2, 3 map to small,
        // medium, large, and other values pass through unchanged.
        int fontStyle = !bold ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        if (italic) {
            fontStyle |= Font.STYLE_ITALIC;
        }

        int sizeConstant;
        switch (sizeCategory) {
        case 1:
            sizeConstant = Font.SIZE_SMALL;
            break;
        case 2:
            sizeConstant = Font.SIZE_MEDIUM;
            break;
        case 3:
            sizeConstant = Font.SIZE_LARGE;
            break;
        default:
            sizeConstant = sizeCategory;
            break;
        }

        Font platformFont = Font.getFont(Fonts.face, fontStyle, sizeConstant);
        TextRenderer renderer;
        // A coloured renderer forces its colour on every draw; otherwise text takes whatever
        // colour the Graphics currently has.
        if (colored) {
            renderer = new CanvasPainter(platformFont, color);
        } else {
            renderer = new CanvasPainter(platformFont, false);
        }

        // When glyphSheet is set, every renderer made here is wrapped in SessionCore together with
        // it.
        if (glyphSheet != null) {
            renderer = new SessionCore(renderer, glyphSheet);
        }

        return RendererCache.wrap(renderer);
    }

    public CanvasPainter(Font font) {
        useColor = false;
        this.font = font;
    }

    /**
     * useColor makes applyTextStyle set this colour before each draw.
     */
    public CanvasPainter(Font font, int color) {
        useColor = true;
        this.font = font;
        this.color = color;
    }

    public CanvasPainter(Font font, boolean colored) {
        useColor = true;
        this.font = font;
        // The earlier assignment is overwritten, so useColor ends up equal to colored.
        useColor = colored;
    }

    public CanvasPainter(Navigator host) {
        this.host = host;
    }

    public static void sendRequest(String key, ValueEntry value) {
        AppState.getInstance().enqueue(new CanvasPainter(key, value));
    }

    public boolean isEnabled() { return false; }

    /**
     * Writes an int length prefix, then the message bytes. The DataOutput must also be an
     * OutputStream, such as a DataOutputStream. Any failure, including the cast, is rethrown
     * unchecked through rethrow.
     */
    public void writeTo(DataOutput dataOutput) {
        try {
            dataOutput.writeInt(payload.getSerializedSize());
            payload.writeTo((OutputStream) dataOutput);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public boolean isVisible() { return false; }

    /**
     * The response is parsed and the result always reports success.
     */
    public boolean readFrom(DataInput dataInput) {
        SearchResult.readProto(MessageSchema.VALUE_RESPONSE, dataInput);
        return true;
    }

    public int getKind() { return 45; }

    /**
     * showYesNo starts true, and only message 3 with isWarning set clears it. Messages 1 and 2
     * share one string pair, and unknown ids fall to strings 6 and 5. For example, (3, true) gives
     * title 8, body 7 and false.
     */
    public static Object[] getDialogStrings(int messageId, boolean isWarning) {
        boolean showYesNo = true;
        String title;
        String body;
        switch (messageId) {
        case 0:
            title = Platform.getString(3);
            body  = Platform.getString(2);
        break;
        case 1:
        case 2:
            title = Platform.getString(13);
            body  = Platform.getString(12);
        break;
        case 3:
            title = Platform.getString(8);
            if (!isWarning) {
                body = Platform.getString(4);
                showYesNo = true;
            } else {
                body = Platform.getString(7);
                showYesNo = false;
            }
        break;
        case 4:
            // For this message the body is empty.
            title = "$" + "{I18N_EMBED." + "BLACKBERRY_MDS_ERROR" + "}";
            body = "";
        break;
        case 5:
            title = Platform.getString(11);
            body  = Platform.getString(10);
            showYesNo = true;
        break;
        default:
            title = Platform.getString(6);
            body  = Platform.getString(5);
        break;
        }
        return (new Object[] {
            title, body, new Boolean(showYesNo)
        });
    }

    /**
     * Always returns false after setting the colour.
     */
    public boolean applyColor(int argb) {
        setColor(argb);
        return false;
    }

    public void setTextRenderer(TextRenderer r) {
        textRenderer = r;
    }

    public void setColor(int argb) {
        graphics.setColor(argb);
    }

    public void setTextColor(int value) {
        color = value;
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void drawLineSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, x3, y3);
        graphics.drawLine(x3, y3, x2, y2);
    }

    public void drawRectangle(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRoundedRect(int x, int y, int width, int height, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, width, height, arcW, arcH);
    }

    public void fillRectangle(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRoundedRect(int x, int y, int width, int height, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, width, height, arcW, arcH);
    }

    public void fillTriangleShape(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawArcOutline(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArcShape(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    private static Graphics graphicsOf(CanvasPainter painter) {
        return painter.graphics;
    }

    /**
     * The font and colour are set on the painter's Graphics and left there after the call. The
     * top-left anchor makes y the top of the line, not the baseline.
     */
    public void drawSubstring(CanvasPainter painter, String text, int offset, int len, int x, int y) {
        Graphics g = graphicsOf(painter);
        applyTextStyle(g);
        g.drawSubstring(text, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(CanvasPainter painter, String text, int x, int y) {
        Graphics g = graphicsOf(painter);
        applyTextStyle(g);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Intersects the request with the current clip. For a clip of (0,0,100,100) and a request of
     * (80,90,50,50), the result is (80,90,20,10). A request that misses the clip gives a zero-size
     * rectangle, not a negative one.
     */
    public void clipTo(int x, int y, int width, int height) {
        int curX = getClipX();
        int curY = getClipY();
        int curRight = curX + getClipWidth();
        int curBottom = curY + getClipHeight();
        int newX = Math.max(curX, x);
        int newY = Math.max(curY, y);
        int newRight = Math.min(curRight, x + width);
        int newBottom = Math.min(curBottom, y + height);
        graphics.clipRect(newX, newY, Math.max(newRight - newX, 0), Math.max(newBottom - newY, 0));
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getCurrentColor() {
        return graphics.getColor();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public int getBaseline() {
        return font.getBaselinePosition();
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getTextColor() {
        return color;
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public int substringWidth(String text, int offset, int len) {
        return font.substringWidth(text, offset, len);
    }

    public int measureWidth(String text) {
        return font.stringWidth(text);
    }

    public boolean drawBitmap(Image2 image, int dstX, int dstY, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH) {
        return NavigationView.drawHalfScaled(image, this, dstX, dstY, dstW, dstH, srcX, srcY, srcW, srcH);
    }

    public void drawImageAt(Image2 image, int x, int y) {
        Image javaImage = image.image;
        // An Image2 without a platform image is skipped and nothing is drawn.
        if (javaImage != null) {
            graphics.drawImage(javaImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawSubstringAt(String text, int offset, int len, int x, int y) {
        // The renderer calls back into this painter's Graphics, so the renderer chooses font and
        // colour while this painter supplies the surface.
        textRenderer.drawSubstring(this, text, offset, len, x, y);
    }

    public void drawTextAt(String text, int x, int y) {
        textRenderer.drawText(this, text, x, y);
    }

    /**
     * Only commands that Config maps to an owner are forwarded. host is set only by the Navigator
     * constructor.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (Config.findCommandOwner(cmd) != null) {
            host.onCommand(Config.findCommandOwner(cmd), disp);
        }
    }

    public void requestData(Persistable data) {
        // isEnabled on this class returns false, so its own instances are never queued here.
        if (data.isEnabled()) {
            postPair("datarequest", data);
        }
    }

    private void applyTextStyle(Graphics g) {
        if (useColor) {
            g.setColor(color);
        }
        g.setFont(font);
    }

    /**
     * Lets checked exceptions escape without being declared. It never returns; the return type
     * only lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One shared array is used for every timer post; scheduleTimer looks for "timer" in its first
     * slot.
     */
    private static final Object timerEvent[] = {
        "timer"
    };

    private Navigator host;
    private SettingsStore handler;
    private Config dispatcher;
    private Vector eventQueue;
    private Font font;
    public KeyHandler glyphSheet;
    private boolean useColor;
    private int color;
    private TextRenderer textRenderer;
    public Graphics graphics;
    public MessageBuffer payload;
    public Panel origin;
    public Panel destination;

}
