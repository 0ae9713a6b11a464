/*
 * Serves several roles, each chosen by the constructor used: a splash screen with a progress bar
 * and error text, touch zoom buttons, a location tracker that recentres the map on a fix and draws
 * accuracy and bearing markers, a zoom session that navigates after a 1200 ms settle delay and
 * shows a downscaled preview meanwhile, and a panorama renderer that remaps tile blocks through a
 * lookup table held in a second instance. Many fields mean different things in different roles;
 * startupState, for instance, is the splash stage, the hint stage or a pixel shift. Rendering
 * needs setBufferSize, then prepareFrame, then renderFrame.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.IOException;

public final class NavigationView
        implements ItemHost, Measurable {

    private Platform imageFactory;
    private AppState map;
    private MapLayer panoramaLayer;
    private ResourceManager resourceManager;
    private MainCanvas splashCanvas;
    private Tile locationSource;
    private ProgressBar progressBar;
    private SettingsStore controller;
    private NavigationView lookupView;
    private AppState statusView;
    private TextRenderer font;
    private ButtonWidget prevButton;
    private TextRenderer versionFont;
    private ButtonWidget nextButton;
    /**
     * Last stage of the location hint sequence. showNextHint moves from stage 2 to this stage once
     * the source is locked.
     */
    private static final int DONE_STATE = 3;
    /**
     * Vertical gap in pixels between the stacked splash elements. drawSplash counts three such
     * gaps when centring the stack and uses one more above the footer.
     */
    private static final int SPLASH_GAP = 10;
    /**
     * Hint stage that handleFix sets after it has reported the accuracy. showNextHint waits in
     * this stage for a lock.
     */
    private static final int STARTUP_STATE = 2;
    /**
     * Holds the splash icon in the splash role, the zoom preview image during a zoom session, and
     * the tile block image in the renderer role.
     */
    private Image2 frameBuffer;
    /**
     * Width of one tile block in the renderer, set by setScale. renderFrame draws four blocks of
     * this size.
     */
    private int frameBlockWidth;
    private Image2 splashLogoImage;
    private Image2 companyLogo;
    private Element targetViewport;
    private Element startViewport;
    private Bytes startCenter;
    /**
     * In the renderer, the heading used by the last built frame. In the lookup-table instance, the
     * stage 2 tile width the table was built for.
     */
    private int lastZoomLevel;
    /**
     * Height of one tile block in the renderer. In the lookup-table instance, it stores the stage
     * 2 tile height, which prepareFrame compares to detect a change.
     */
    private int frameBlockHeight;
    /**
     * Multi-line text that drawSplash prints at the top left, one entry per newline-separated
     * line.
     */
    private String errorMessage;
    private int lastWidth;
    /**
     * Footer text of the splash role. In the renderer, it is the state key of the last built
     * frame.
     */
    private String startingText;
    private int zoomLevel;
    private Pane locationPopup;
    private String versionText;
    /**
     * Wall-clock time in milliseconds after which tickTimeout commits the zoom session. Each zoom
     * step moves it 1200 ms past the current time.
     */
    private long settleTime;
    /**
     * In the lookup-table instance, the scale percentage applied to the table step. In the
     * renderer, the stage of the last built frame.
     */
    private int compassSize;
    /**
     * Set while a zoom session or location action is in progress. In the renderer, it holds
     * resourceManager.isAnimated() instead.
     */
    private boolean animating;
    private int mapHeight;
    /**
     * Marks a zoom session as settled after its target was committed. In the renderer, it keeps
     * the pendingRender value of the last frame.
     */
    private boolean modelValid;
    /**
     * Output buffer of mapWidth * mapHeight pixels that renderFrame fills quadrant by quadrant.
     */
    private int framePixels[];
    /**
     * Half-scale map capture during a zoom session, tile block pixels in the renderer, and packed
     * lookup entries in the lookup-table instance.
     */
    public int imageBuf[];
    /**
     * Current tile stage in the renderer. In the lookup-table instance, the number of table
     * columns, which is half the map width.
     */
    public int renderQuality;
    public int lastHeight;
    public int mapWidth;
    /**
     * Splash progress stage, location hint stage, or, in the renderer, the right shift that
     * setScale derives from the stage.
     */
    public int startupState;
    /**
     * Set when the map should be recentred on the next position update. In the renderer, it marks
     * a frame built while some tiles were still missing.
     */
    public boolean pendingRender;

    public NavigationView() {
    }

    /**
     * Zoom-button role. In touch mode, two buttons sit on the bottom row: prevButton one button
     * width in from the left and nextButton at x 0.
     */
    public NavigationView(AppState view) {
        map = view;
        targetViewport = view.getViewport();
        Preferences.register(this);
        if (Platform.isTouchMode()) {
            prevButton = new ButtonWidget(getLeftInset(), getBottomEdge(), '\ued2f', '\ued30');
            nextButton = new ButtonWidget(zeroOffset(), getBottomEdge(), '\ued31', '\ued32');
        } else {
            nextButton = null;
            prevButton = null;
        }
    }

    /**
     * Location role. this() leaves every other field at its default. In touch mode, only
     * prevButton is created, at the right edge; drawOverlays and drawCrosshair use it and
     * nextButton stays null.
     */
    public NavigationView(GoogleNav googleNav, Tile location, SettingsStore settings, AppState mapView, AppState status) {
        this();
        locationSource = location;
        controller = settings;
        map = mapView;
        statusView = status;
        if (Platform.isTouchMode()) {
            prevButton = new ButtonWidget(getRightOffset(), getBottomEdge(), '\ued39', '\ued3a');
        }
    }

    public NavigationView(MainCanvas canvas) {
        errorMessage = "";
        startingText = "";
        versionText = "";
        splashCanvas = canvas;
        font = StyleFactory.createPlainStyle(false);
        versionFont = StyleFactory.createSizedStyle(1, true, 0xffaaaaaa);
        Platform platform = Platform.getInstance();
        versionText = "v" + platform.getVersion();
        // If either image fails to load, the splash cannot be laid out, so the failure is rethrown
        // unchecked with both resource paths in the message.
        try {
            frameBuffer = platform.getImageFactory().loadImage("/splash_screen_icon.png");
            splashLogoImage = platform.getImageFactory().loadImage("/splash_screen_text.png");
        }
        catch (IOException ioexception) {
            throw new RuntimeException("/splash_screen_icon.png or /splash_screen_text.png");
        }
        // The bar is as wide as the text logo and a third of a line tall. With a 15 pixel line, it
        // is 5 pixels high.
        int barHeight = font.getLineHeight() / 3;
        progressBar = new ProgressBar(0, 0, splashLogoImage.getWidth(), barHeight, font, font, splashLogoImage.getWidth(), barHeight, "");
        progressBar.barStyle = 1;
        progressBar.setGradient(0xff000000, 0xff000000);
        CellRecord maphost = CellRecord.getCurrentInstance();
        if (maphost.isAmpUrl()) {
            errorMessage = "TEST VERSION - DO NOT DISTRIBUTE";
        }
        // Carrier builds show either the carrier bitmap or, when there is none, its alternative
        // text inside the footer format. If formatting throws, the raw text is used instead.
        if (maphost.isCarrierDevice()) {
            companyLogo = maphost.getBitmap();
            String s;
            if (companyLogo == null) {
                s = maphost.getCobrandingAltText();
            } else {
                s = "";
            }
            try {
                startingText = StringUtil.format(Labels.footerFormat, s);
            }
            catch (Throwable throwable) {
                startingText = s;
            }
        }
    }

    /**
     * Renderer role. The lookup table lives in a second instance built with only the scale
     * percentage; prepareFrame fills in that instance's fields.
     */
    public NavigationView(MapLayer layer, int scalePercent) {
        imageFactory = Platform.getInstance().getImageFactory();
        panoramaLayer = layer;
        resourceManager = ResourceManager.getInstance();
        lookupView = new NavigationView(scalePercent);
    }

    /**
     * Lookup-table holder. Only compassSize is set here, and prepareFrame computes everything else
     * the first time it runs.
     */
    public NavigationView(int scalePercent) {
        compassSize = scalePercent;
    }

    public int getZoomLevel(Element viewport) {
        return 2;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }

    public void bindToView() {
        Preferences.register(this);
    }

    /**
     * Builds a multi-line report from the message, the exception class and the splash stage
     * reached. drawSplash prints it line by line at the top of the screen.
     */
    public void reportError(Exception exception) {
        errorMessage = "Error: \n";
        errorMessage = errorMessage + exception.getMessage();
        errorMessage = errorMessage + "\n";
        errorMessage = errorMessage + "Exception: \n";
        errorMessage = errorMessage + exception.getClass().toString();
        errorMessage = errorMessage + "\n";
        errorMessage = errorMessage + "Init Stage: " + startupState;
    }

    /**
     * While the controller is showing and a GPS popup is open, any key closes the popup and is
     * consumed; action 7 also shows a status message. Otherwise the '0' key recentres through
     * setActive(false).
     */
    public boolean handleKeyEvent(TextRange key) {
        if (controller.isShowing() && hasPopup()) {
            if (key.action == 7) {
                controller.showMessage(Platform.getString(245), 2);
            }
            locationPopup = null;
            return true;
        }
        if (key.getKeyChar() == '0') {
            setActive(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ten stages map to a full bar. For example, stage 3 gives 100 * 3 / 10 = 30 percent. The
     * value is not clamped, so stage 11 passes 110.
     */
    public void advanceProgress() {
        startupState++;
        progressBar.setPercent((100 * startupState) / 10);
        splashCanvas.refresh();
    }

    /**
     * tryNavigate builds a preview, and tickTimeout commits, only when this is true. It needs
     * startViewport, which startNavigation sets.
     */
    private boolean hasCachedTarget() {
        return startViewport.isFinerThan(targetViewport);
    }

    /**
     * Clears the pending recentre so that updateLocation does not move the map away from the
     * committed viewport.
     */
    private void commitTarget() {
        pendingRender = false;
        map.navigate(targetViewport);
    }

    /**
     * Recentres on the current fix in every case. When flag is true and a fix exists, it also
     * marks the session active.
     */
    public void setActive(boolean flag) {
        if (flag && locationSource.hasFix()) {
            animating = true;
        }
        handleFix(false);
    }

    public void releaseBuffers() {
        imageBuf = null;
        frameBuffer = null;
    }

    /**
     * Ends the zoom session's data: the preview, target, start point and capture. The next
     * startNavigation then captures a fresh start state.
     */
    private void resetState() {
        frameBuffer = null;
        targetViewport = null;
        startCenter = null;
        startViewport = null;
        imageBuf = null;
    }

    /**
     * "& -2" clears the lowest bit, so odd sizes round down to even. For example, 101 by 75
     * becomes 100 by 74, and renderFrame's four half-size quadrants then cover the buffer exactly.
     */
    public void setBufferSize(int width, int height) {
        width &= -2;
        height &= -2;
        if (width != mapWidth || height != mapHeight) {
            mapWidth = width;
            mapHeight = height;
            // The old buffer is released and gc is requested before the new one is allocated, so
            // both arrays need not be in memory at once. The buffer is rebuilt only when the size
            // changes.
            framePixels = null;
            System.gc();
            framePixels = new int[width * height];
        }
    }

    /**
     * The row stride is renderQuality, which updateZoom sets to the quarter width.
     */
    private int pixelAt(int x, int y) {
        return imageBuf[y * renderQuality + x];
    }

    /**
     * Starts or continues a zoom session, then aims it at the absolute level. The result is the
     * same as tryNavigate's.
     */
    public boolean navigateTo(int level, AppState projector) {
        startNavigation();
        return tryNavigate(Element.forLevel(level), projector);
    }

    /**
     * Copies the whole image with a row stride equal to its width, so pixels must hold at least
     * width * height entries.
     */
    private static void copyImage(Image2 image, int pixels[]) {
        int width = image.getWidth();
        image.getRgb(pixels, 0, width, 0, 0, width, image.getHeight());
    }

    // Incremental step table: each entry holds the current value, which grows as the error term allows.
    private static void fillPattern(int ai[], int i) {
        // Traced for i = 1: error starts at -1, and k = 0..4 store 1, 1, 2, 3, 4. Only the first
        // step takes the negative branch; each later step increments i.
        int error = 1 - 2 * i;
        for (int k = 0; k < ai.length; k++) {
            ai[k] = i;
            if (error < 0) {
                error = error + 4 * k + 6;
            } else {
                i++;
                error = error + 4 * (k - i) + 2;
            }
        }
    }

    /**
     * Clamps (x, y) into a width by height image, so edge pixels are repeated when a sample falls outside.
     */
    private static int sampleClamped(int pixels[], int width, int height, int x, int y) {
        // Coordinates are clamped independently, so a sample at (-3, height + 2) reads the
        // bottom-left pixel. The index x + y * width assumes a row stride equal to width.
        if (x < 0) {
            x = 0;
        } else if (x >= width) {
            x = width - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= height) {
            y = height - 1;
        }
        return pixels[x + y * width];
    }

    /**
     * Brings i into the range 0 to j - 1 by repeated addition or subtraction. For example,
     * wrapValue(-5, 64) is 59 and wrapValue(130, 64) is 2. j must be positive, or the first loop
     * never ends for negative i.
     */
    private static int wrapValue(int i, int j) {
        for (; i < 0; i += j) {
        }
        for (; i >= j; i -= j) {
        }
        return i;
    }

    private void setZoomInEnabled(boolean enabled) {
        prevButton.enabled = enabled;
    }

    private void setZoomOutEnabled(boolean enabled) {
        nextButton.enabled = enabled;
    }

    private static int zeroOffset() {
        return 0;
    }

    /**
     * x of the second zoom button, one standard button width from the left edge.
     */
    private int getLeftInset() {
        return 0 + LayoutMetrics.getInstance().getButtonWidth();
    }

    /**
     * y that places a standard-height button just above the bottom margin. For example, with a 320
     * screen height, a 20 topMargin and a 40 button height, it gives 260.
     */
    private static int getBottomEdge() {
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        return metrics.screenHeight - (metrics.topMargin + metrics.getButtonHeight());
    }

    /**
     * x that puts a standard-width button flush with the right screen edge.
     */
    private static int getRightOffset() {
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        return metrics.screenWidth - metrics.getButtonWidth();
    }

    /**
     * startupState is reused here as a shift: stage 2 gives 0, stage 0 gives 2. Each block
     * dimension is the compass view's largest source coordinate shifted down by that amount, plus
     * one. For example, a max x of 99 at stage 1 gives (99 >> 1) + 1 = 50.
     */
    private void setScale(int stage) {
        renderQuality = stage;
        startupState = 2 - stage;
        frameBlockWidth = (lookupView.mapWidth >> startupState) + 1;
        frameBlockHeight = (lookupView.startupState >> startupState) + 1;
    }

    /**
     * Steps one level from the session's current target, not from the map's viewport, so repeated
     * presses during one session add up before anything is committed.
     */
    public boolean stepZoom(boolean out, AppState projector) {
        startNavigation();
        Element viewport;
        if (out) {
            viewport = targetViewport.zoomOut();
        } else {
            viewport = targetViewport.zoomIn();
        }
        return tryNavigate(viewport, projector);
    }

    /**
     * Accuracy radius converted to pixels at the map's current viewport.
     */
    private int getPixelDistance() {
        return map.getViewport().toPixels(locationSource.getAccuracy());
    }

    /**
     * The circle outline has more alpha on an inverted map. It returns -1 when isLocationValid is
     * false.
     */
    public int getAccuracyOutlineColor() {
        if (isLocationValid()) {
            if (map.isInverted()) {
                return 0x400000ff;
            }
            return 0x200000ff;
        }
        return -1;
    }

    public int getAccuracyFillColor() {
        if (isLocationValid()) {
            if (!map.isInverted()) {
                return 0x100000ff;
            }
            return 0x180000ff;
        }
        return -1;
    }

    private boolean hasPopup() {
        return locationPopup != null;
    }

    /**
     * Checks the start centre and the two corners of a view-sized rectangle around it, offset at
     * the target viewport. If the map holds all three, no preview is needed.
     */
    private boolean isTargetOnScreen() {
        Bytes topLeft = startCenter.offset(-map.viewWidth / 2, -map.viewHeight / 2, targetViewport);
        Bytes bottomRight = startCenter.offset(map.viewWidth / 2, map.viewHeight / 2, targetViewport);
        return map.contains(startCenter, true) && map.contains(topLeft, true) && map.contains(bottomRight, true);
    }

    /**
     * Puts the buttons back where the zoom-button constructor placed them, using the current
     * metrics. It needs both buttons, so only the touch-mode zoom-button role can call it.
     */
    public void layoutZoomButtons() {
        if (Platform.isTouchMode()) {
            LayoutMetrics metrics = LayoutMetrics.getInstance();
            prevButton.setBounds(getLeftInset(), getBottomEdge(), metrics.getButtonWidth(), metrics.getButtonHeight());
            nextButton.setBounds(0, getBottomEdge(), metrics.getButtonWidth(), metrics.getButtonHeight());
        }
    }

    /**
     * Rebuilds an open GPS popup for the current metrics and moves the location button back to the
     * right edge.
     */
    public void drawOverlays() {
        if (hasPopup()) {
            showGpsMessage();
        }
        if (prevButton != null) {
            LayoutMetrics metrics = LayoutMetrics.getInstance();
            prevButton.setBounds(getRightOffset(), getBottomEdge(), metrics.getButtonWidth(), metrics.getButtonHeight());
        }
    }

    /**
     * The location button is painted only while the source is acquiring and the crosshair option
     * is enabled.
     */
    public void drawCrosshair(CanvasPainter painter) {
        if (prevButton != null && locationSource.isAcquiring() && DisplayOptions.isCrosshairEnabled()) {
            prevButton.paintClipped(painter, 0, 0);
        }
    }

    public void drawLayer(CanvasPainter painter) {
        if (Platform.isTouchMode()) {
            if (Platform.isTouchMode()) {
                Element viewport;
                // During a zoom session, the buttons reflect the pending target and not the level
                // still on screen.
                if (targetViewport == null) {
                    viewport = map.getViewport();
                } else {
                    viewport = targetViewport;
                }
                // Zoom in stays enabled only while a finer viewport exists and its level is below
                // the maximum for the map centre.
                if (viewport.zoomIn() != null && viewport.zoomLevel < map.maxLevelFor(map.getCenter())) {
                    setZoomInEnabled(true);
                } else {
                    setZoomInEnabled(false);
                }
                if (viewport.zoomOut() == null) {
                    setZoomOutEnabled(false);
                } else {
                    setZoomOutEnabled(true);
                }
            }
            prevButton.paintClipped(painter, 0, 0);
            nextButton.paintClipped(painter, 0, 0);
        }
    }

    /**
     * The popup is centred on the screen, with a bold first line and plain second and third lines.
     * The GPS_FIX preference records that it was shown, and updateLocation reads it before showing
     * the popup again on later fixes.
     */
    private void showGpsMessage() {
        FontFactory fontfactory = Platform.getInstance().getFontFactory();
        TextRenderer plain = fontfactory.createTextRenderer(1, false, false, 0xff000000, false);
        TextRenderer bold = fontfactory.createTextRenderer(1, true, false, 0xff000000, false);
        String text;
        if (Platform.isTouchMode()) {
            text = Platform.getString(466);
        } else {
            text = Platform.getString(186);
        }
        String lines[] = StringUtil.split(text, '\n');
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        locationPopup = metrics.buildPopup(lines, new TextRenderer[] {
            bold, plain, plain
        }, metrics.screenWidth / 2, metrics.screenHeight / 2);
        animating = true;
        Preferences.setBoolean("GPS_FIX", true);
    }

    public void drawSplash(CanvasPainter painter) {
        int width = splashCanvas.getCanvasWidth();
        int height = splashCanvas.getCanvasHeight();
        painter.setColor(-1);
        painter.fillRectangle(0, 0, width, height);
        painter.setColor(0xff000000);
        int y = 0;
        int line = 0;
        // Error lines are drawn from the top with 4 pixels added to the line height, so they can
        // overlap the centred stack below them.
        String lines[] = StringUtil.split(errorMessage, '\n');
        int lineHeight = font.getLineHeight() + 4;
        for (; line < lines.length; line++) {
            painter.drawTextAt(lines[line], 0, y);
            y += lineHeight;
        }

        // Centres the stack of icon, text logo, bar and version line with three gaps between them.
        // For example, a 320 pixel height with a 60 icon, 20 logo, 4 bar and 16 line gives (320 -
        // 100 - 30) / 2 = 95.
        int top = (height - (frameBuffer.getHeight() + splashLogoImage.getHeight() + progressBar.barHeight + font.getLineHeight()) - SPLASH_GAP * 3) / 2;
        painter.drawImageAt(frameBuffer, (width - frameBuffer.getWidth()) / 2, top);
        top += frameBuffer.getHeight() + SPLASH_GAP;
        painter.drawImageAt(splashLogoImage, (width - splashLogoImage.getWidth()) / 2, top);
        top += splashLogoImage.getHeight() + SPLASH_GAP;
        progressBar.drawAt(painter, (width - progressBar.barWidth) / 2, top);
        top += progressBar.barHeight + SPLASH_GAP;
        painter.setTextRenderer(versionFont);
        painter.drawTextAt(versionText, (width - versionFont.measureWidth(versionText)) / 2, top);
        // The footer shows the carrier bitmap if one was loaded. Otherwise it shows the footer
        // text, bottom-aligned one gap above the bottom edge, and nothing when that text is empty.
        if (companyLogo == null) {
            if (!startingText.equals("")) {
                painter.setTextRenderer(font);
                painter.drawTextAt(startingText, (width - font.measureWidth(startingText)) / 2, height - font.getLineHeight() - SPLASH_GAP);
            }
        } else {
            painter.drawImageAt(companyLogo, (width - companyLogo.getWidth()) / 2, height - companyLogo.getHeight() - SPLASH_GAP);
        }
    }

    /**
     * Once settleTime has passed for an unsettled session, the target is committed. onPause
     * commits and also ends the session when no preview applied. This is the only case that
     * returns true. A settled session ends after drawPlaceholder has dropped the preview.
     */
    public boolean tickTimeout() {
        if (animating) {
            if (!modelValid) {
                if (System.currentTimeMillis() > settleTime) {
                    if (hasCachedTarget()) {
                        commitTarget();
                    } else {
                        onPause();
                    }
                    modelValid = true;
                    return true;
                }
            } else if (frameBuffer == null) {
                animating = false;
                pendingRender = false;
                resetState();
            }
        }
        return false;
    }

    public boolean canNavigate() {
        // True when the source is available and either locked or still acquiring without a fix.
        return locationSource.isAvailable() && (locationSource.isLocked() || !locationSource.hasFix() && locationSource.isAcquiring());
    }

    public boolean hasFix() {
        return locationSource.isAcquiring() && locationSource.hasFix();
    }

    public Bytes getGeoPoint() {
        return locationSource.getPosition();
    }

    /**
     * Combines position and accuracy so that callers can detect a change. It is 0 whenever no
     * accuracy circle would be drawn.
     */
    public int getAccuracyHash() {
        if (isLocationValid()) {
            return getGeoPoint().hashCode() * 29 + locationSource.getAccuracy();
        } else {
            return 0;
        }
    }

    /**
     * Marker diameter is twice the accuracy, in the units getAccuracy uses. drawMarker converts it
     * to pixels.
     */
    public int getMarkerWidth() {
        if (locationSource.hasFix()) {
            return locationSource.getAccuracy() * 2;
        } else {
            return 0;
        }
    }

    public int getMarkerHeight() {
        if (locationSource.hasFix()) {
            return locationSource.getAccuracy() * 2;
        } else {
            return 0;
        }
    }

    /**
     * The accuracy circle is drawn only when the accuracy exceeds 30 and its radius is over 8
     * pixels at the current viewport.
     */
    private boolean isLocationValid() {
        return locationSource.hasFix() && locationSource.getAccuracy() > 30 && getPixelDistance() > 8;
    }

    /**
     * Clears any pending recentre and popup. In non-touch mode, an active flag set while the
     * controller is showing produces a hint message and is cleared.
     */
    public void onStart() {
        pendingRender = false;
        locationPopup = null;
        if (animating && controller.isShowing() && !Platform.isTouchMode()) {
            statusView.notifyUser(Platform.getString(183), 2);
            animating = false;
        }
    }

    /**
     * Commits the pending target and ends the session. It does nothing when no session is active.
     */
    public void onPause() {
        if (animating) {
            commitTarget();
            animating = false;
            pendingRender = false;
            resetState();
        }
    }

    /**
     * A new session starts only when none is running or the last one has settled. Otherwise the
     * original start centre and viewport are kept, so the preview stays relative to the first
     * frame. Each call pushes the deadline 1200 ms ahead.
     */
    private void startNavigation() {
        if (!animating || modelValid) {
            resetState();
            animating = true;
            startCenter = map.getCenter();
            startViewport = map.getViewport();
            targetViewport = startViewport;
        }
        pendingRender = true;
        modelValid = false;
        settleTime = System.currentTimeMillis() + 1200L;
    }

    /**
     * Extends the settle delay only while a session has not yet settled.
     */
    public void refreshTimeout() {
        if (animating && !modelValid) {
            settleTime = System.currentTimeMillis() + 1200L;
        }
    }

    private void handleFix(boolean zoomClose) {
        if (locationSource.hasFix()) {
            pendingRender = true;
            MapItem mapitem = controller.getSelectedItem();
            if (mapitem != null) {
                mapitem.hideBubble();
            }
            // Zooms close first: level 15, then level 19 where the position has detailed coverage.
            // The loop below then zooms back out as needed.
            if (zoomClose) {
                map.navigate(Element.forLevel(15));
                if (AppState.hasDetailedCoverage(locationSource.getPosition())) {
                    map.navigate(Element.forLevel(19));
                }
            }
            // Zooms out one level at a time until the accuracy radius in pixels is at most half
            // the screen width and half the screen height, then centres on the position.
            while (true) {
                int distance = getPixelDistance();
                if (distance <= LayoutMetrics.getInstance().screenHeight / 2 && distance <= LayoutMetrics.getInstance().screenWidth / 2) {
                    controller.centerOn(locationSource.getPosition(), true);
                    // With the source unlocked, this leaves silently only when startupState is
                    // outside 0 to 3. In every other case, the accuracy is reported and the hint
                    // stage resets to 2.
                    if (startupState != 0 && startupState != 1 && startupState != STARTUP_STATE && !locationSource.isLocked()
                            && (startupState != DONE_STATE || locationSource.isLocked())) {
                        break;
                    }
                    int accuracy = locationSource.getAccuracy();
                    if (accuracy >= 0) {
                        // round the accuracy shown to the user
                        if (accuracy <= 100) {
                            if (accuracy > 10) {
                                accuracy -= accuracy % 10;
                            }
                        } else {
                            accuracy -= accuracy % 100;
                        }
                        String message = StringUtil.format(Platform.getString(184), String.valueOf(accuracy));
                        if (!MapHost.getInstance().isVerboseMode()) {
                        }
                        statusView.notifyUser(message, 2);
                    }
                    startupState = STARTUP_STATE;
                    break;
                }
                // step on to the next viewport until the accuracy radius fits on screen
                map.navigate(map.getViewport().zoomOut());
            }
        } else if (locationSource.isAcquiring()) {
            // Without a fix, an unlocked source only gets a status message. A locked one is marked
            // for recentring on the next update.
            if (!locationSource.isLocked()) {
                String message = Platform.getString(481);
                if (!MapHost.getInstance().isVerboseMode()) {
                }
                statusView.notifyUser(message, 2);
            } else {
                pendingRender = true;
                MapItem mapitem = controller.getSelectedItem();
                if (mapitem != null) {
                    mapitem.hideBubble();
                }
            }
        }
        // Runs on every path, so the source's change flag is cleared even when nothing was shown.
        locationSource.clearChanged();
    }

    /**
     * Advances the hint stages once a fix exists and the session has settled. Stage 0 moves to 1
     * when no recentre is pending. Stage 2 moves to 3 once the source is locked and no other
     * message is showing. It returns true when a stage changes.
     */
    public boolean showNextHint() {
        if (locationSource.hasFix() && modelValid) {
            if (startupState == 0 && !pendingRender && controller.isShowing() && !Platform.isTouchMode()) {
                statusView.notifyUser(Platform.getString(183), 2);
                startupState = 1;
                return true;
            }
            if (startupState == STARTUP_STATE && locationSource.isLocked() && !statusView.isMessageShowing() && controller.isShowing()) {
                startupState = DONE_STATE;
                if (!Platform.isTouchMode()) {
                    statusView.notifyUser(Platform.getString(178), 2);
                }
                return true;
            }
        }
        return false;
    }

    public boolean updateLocation() {
        if (locationSource.hasFix()) {
            Bytes position = locationSource.getPosition();
            // On a fix before the session settles, with tracking on: if no fix was ever recorded,
            // the map always zooms to the fix and shows the popup. Otherwise it does so only when
            // the last fix is under 8 s old and more than 3 hours (10800000 ms) after startTime.
            if (!modelValid && controller.isTracking()) {
                boolean hadFix = Preferences.getBoolean("GPS_FIX", false);
                boolean shouldCenter = true;
                if (hadFix) {
                    long lastFix = controller.lastFixTime;
                    boolean recent = lastFix + 8000 > System.currentTimeMillis();
                    boolean stale = controller.startTime + 10800000L < lastFix;
                    shouldCenter = stale && recent;
                }
                if (shouldCenter) {
                    handleFix(true);
                    if (!hadFix) {
                        showGpsMessage();
                    }
                }
            }
            modelValid = true;
            // Recentres only when a recentre is pending and the position differs from the map
            // centre. With more than 20 satellites, it also switches to following. It returns true
            // only after recentring.
            if (pendingRender && !position.equals(map.getCenter())) {
                controller.centerOn(position, true);
                if ((long) locationSource.getSatelliteCount() > 20) {
                    controller.followLocation();
                }
                return true;
            }
        }
        return false;
    }

    private boolean tryNavigate(Element viewport, AppState projector) {
        // Every attempt, even a rejected one, pushes the settle deadline 1200 ms ahead.
        settleTime = System.currentTimeMillis() + 1200L;
        // A null viewport or a level above the maximum for the current centre is rejected. The
        // projector, if given, shows a message, and the result is false.
        if (viewport != null && viewport.zoomLevel <= map.maxLevelFor(map.getCenter())) {
            targetViewport = viewport;
            // If the map already holds the whole target view around the start centre, the map
            // navigates at once and no preview is built.
            if (isTargetOnScreen()) {
                map.navigate(targetViewport);
            } else if (hasCachedTarget()) {
                // The capture is taken once per session, only while the map still shows the start
                // viewport and a coarser level exists. It renders four quadrants into one
                // half-resolution buffer.
                if (imageBuf == null && map.getViewport() == startViewport && startViewport.zoomOut() != null) {
                    try {
                        int halfWidth = (map.viewWidth + 1) / 2;
                        int halfHeight = (map.viewHeight + 1) / 2;
                        Image2 image = Platform.getInstance().getImageFactory().createImage(halfWidth, halfHeight);
                        int pixels[] = new int[halfWidth * halfHeight];
                        int halfPixels[] = new int[halfWidth * halfHeight];
                        renderQuadrant(image, pixels, halfPixels, 0, 0, halfWidth, halfHeight);
                        renderQuadrant(image, pixels, halfPixels, halfWidth, 0, halfWidth, halfHeight);
                        renderQuadrant(image, pixels, halfPixels, 0, halfHeight, halfWidth, halfHeight);
                        renderQuadrant(image, pixels, halfPixels, halfWidth, halfHeight, halfWidth, halfHeight);
                        // When the next coarser level is more than twice as coarse, the half-size
                        // capture is thinned further by ratio / 2. For a ratio of 4, that halves
                        // it again, to a quarter of the view.
                        int ratio = startViewport.zoomOut().ratioTo(startViewport);
                        if (ratio > 2) {
                            imageBuf = downsample(halfPixels, halfWidth, halfHeight, ratio / 2);
                        } else {
                            imageBuf = halfPixels;
                        }
                    }
                    catch (OutOfMemoryError _ex) {
                        imageBuf = null;
                    }
                }
                map.navigate(targetViewport);
                Element start = startViewport;
                Element target = targetViewport;
                Image2 preview;
                try {
                    // The preview is built only when the target is coarser than the start. A
                    // target coarser than the capture level is thinned by target.ratioTo(coarser),
                    // and the final size is the view divided by target.ratioTo(start).
                    if (start.isFinerThan(target) && imageBuf != null) {
                        Element coarser = start.zoomOut();
                        int previewPixels[];
                        if (coarser.isFinerThan(target)) {
                            int width = map.viewWidth / coarser.ratioTo(start);
                            int height = map.viewHeight / coarser.ratioTo(start);
                            int factor = target.ratioTo(coarser);
                            previewPixels = downsample(imageBuf, width, height, factor);
                        } else {
                            previewPixels = imageBuf;
                        }
                        if (previewPixels != null) {
                            int previewWidth = map.viewWidth / target.ratioTo(start);
                            int previewHeight = map.viewHeight / target.ratioTo(start);
                            preview = Platform.getInstance().getImageFactory().createImage(previewPixels, previewWidth, previewHeight, false);
                        } else {
                            preview = null;
                        }
                    } else {
                        preview = null;
                    }
                }
                catch (OutOfMemoryError _ex) {
                    imageBuf = null;
                    System.gc();
                    preview = null;
                }
                frameBuffer = preview;
                return true;
            }
            // The target was neither on screen nor coarser than the start. Nothing is navigated
            // yet; tickTimeout commits it through onPause once the deadline passes.
            return true;
        }
        if (projector != null) {
            projector.notifyUser(Platform.getString(257), 2);
        }
        return false;
    }

    public boolean prepareFrame(LayoutMetrics state, int heading, boolean defaultStage) {
        zoomLevel = heading;
        if (!state.disabled) {
            NavigationView table = lookupView;
            int halfWidth = mapWidth / 2;
            int halfHeight = mapHeight / 2;
            TileSnapshot timing = panoramaLayer.getSnapshot();
            int tileWidth = state.getStageWidth(2);
            int tileHeight = state.getStageHeight(2);
            // The table is rebuilt only when it is missing or when the map half-size or the stage
            // 2 tile size has changed. Later frames reuse it.
            if (table.imageBuf == null || table.renderQuality != halfWidth || table.lastHeight != halfHeight || table.frameBlockHeight != tileHeight || table.lastZoomLevel != tileWidth) {
                timing.begin();
                table.renderQuality = halfWidth;
                table.lastHeight = halfHeight;
                table.lastZoomLevel = tileWidth;
                table.frameBlockHeight = tileHeight;
                table.lastWidth = state.getFocalLength(2);
                // Derived from the stage 0 height. For example, a height of 1000 gives 200 * 1000
                // / 500 = 400, shifted left 2 to 1600.
                table.zoomLevel = 200 * state.getStageHeight(0) / 500 << 2;
                int size = table.renderQuality * table.lastHeight;
                if (table.imageBuf == null || table.imageBuf.length < size) {
                    table.imageBuf = new int[size];
                }
                int rows = table.lastHeight * 2;
                // The step is a fixed-point value with 8 fractional bits, scaled by compassSize
                // as a percentage. x * step >> 8 below gives the integer offset for each column.
                int step = (table.zoomLevel << 8) / rows * table.compassSize / 100;
                int radius = table.lastWidth;
                int offsets[] = new int[table.renderQuality];
                int columns[] = new int[table.renderQuality];
                int offset = 0;
                for (int x = 0; x < table.renderQuality; x++) {
                    offset = x * step >> 8;
                    offsets[x] = offset;
                    // Column x becomes a source x from Rasterizer.atan2Fixed(offset, radius),
                    // scaled by the stage 2 tile width and shifted right 16.
                    columns[x] = Rasterizer.atan2Fixed(offset, radius) * table.lastZoomLevel >> 16;
                }

                int out = 0;
                // Sized to hold the largest row offset. rowPattern gives each row the starting
                // value for its own column pattern.
                int rowPattern[] = new int[((table.lastHeight - 1) * step >> 8) + 1];
                fillPattern(rowPattern, radius);
                int pattern[] = new int[offset + 1];
                // each lookup entry packs the source x in the low and the source y in the high 16 bits
                for (int y = 0; y < table.lastHeight; y++) {
                    int rowOffset = y * step >> 8;
                    fillPattern(pattern, rowPattern[rowOffset]);
                    // Source y is radius * rowOffset divided by the pattern entry at the column's
                    // offset.
                    int scaled = radius * rowOffset;
                    for (int x = 0; x < table.renderQuality; x++) {
                        table.imageBuf[out] = columns[x] | scaled / pattern[offsets[x]] << 16;
                        out++;
                    }
                }

                // The last column of the first row and the first column of the last row hold the
                // largest source x and y. setScale shifts them to size the tile blocks.
                table.mapWidth = table.pixelAt(table.renderQuality - 1, 0) & 0xffff;
                table.startupState = table.pixelAt(0, table.lastHeight - 1) >> 16 & 0xffff;
                timing.end();
            }
            state.mapLayer.resetTiles();
            int stage;
            if (!defaultStage) {
                // The stage is the resource manager's maximum, or the default maximum when
                // defaultStage is set, and never above state.topMargin.
                stage = resourceManager.getMaxStage();
            } else {
                stage = ResourceManager.getDefaultMaxStage();
            }
            setScale(Math.min(stage, state.topMargin));
            animating = resourceManager.isAnimated();
            // A dry run with no painter over the full 2 by 2 block area only counts tile
            // readiness, which decides whether to drop to stage 0.
            int coverage = drawTiles(null, state, -frameBlockWidth, -frameBlockHeight, frameBlockWidth * 2, frameBlockHeight * 2, renderQuality, zoomLevel, animating);
            pendingRender = false;
            if (renderQuality > 0) {
                boolean baseStage;
                // Animated: stage 0 is used only when no tile is ready, and pendingRender marks a
                // partial set. Static: any missing tile means stage 0.
                if (animating) {
                    baseStage = coverage == 2;
                    pendingRender = coverage == 1;
                } else {
                    baseStage = coverage != 0;
                }
                if (baseStage) {
                    setScale(0);
                }
            }
            // With the same key, heading, stage and size as the last frame, a rebuild is reported
            // only when animation is on, the last frame was built with pendingRender set (kept in
            // modelValid), and pendingRender is now clear.
            if (state.stateKey.equals(startingText) && lastZoomLevel == zoomLevel && compassSize == renderQuality && lastWidth == mapWidth && lastHeight == mapHeight && (!animating || !modelValid || pendingRender)) {
                return false;
            }
        } else {
            setScale(0);
        }
        return true;
    }

    /**
     * Builds a mapWidth by mapHeight image from four tile blocks. Each block is remapped
     * through the compass lookup table into one quadrant around the centre. setBufferSize and
     * prepareFrame must have run first so that framePixels and the lookup table match the map size.
     */
    public Image2 renderFrame(LayoutMetrics state) {
        if (state.disabled) {
            Image2 image = imageFactory.createImage(mapWidth, mapHeight);
            CanvasPainter graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRectangle(0, 0, image.getWidth(), image.getHeight());
            return image;
        }
        // Lookup entries are at stage 2 scale. Each one is shifted right by startupState (2 -
        // stage) to index into the smaller block of a coarser stage.
        int blockArea = frameBlockWidth * frameBlockHeight;
        // The block buffer and its image are reallocated together whenever the block area changes.
        // They must always match frameBlockWidth * frameBlockHeight.
        if (imageBuf == null || imageBuf.length != blockArea) {
            imageBuf = null;
            System.gc();
            imageBuf = new int[blockArea];
            frameBuffer = imageFactory.createImage(frameBlockWidth, frameBlockHeight);
        }
        CanvasPainter painter = frameBuffer.getGraphics();
        state.mapLayer.zoomIn();
        // The render state's flag is true when the current stage is below the maximum stage.
        TileSnapshot timing = panoramaLayer.getRenderState(renderQuality != resourceManager.getMaxStage());
        timing.begin();

        drawTiles(painter, state, 0, 0, frameBlockWidth, frameBlockHeight, renderQuality, zoomLevel, animating);
        copyImage(frameBuffer, imageBuf);
        int columns = lookupView.renderQuality;
        int rows = lookupView.lastHeight;
        int lookup[] = lookupView.imageBuf;
        // Bottom-right quadrant: rows run downward and columns run right from the centre. With
        // mapWidth 100, a row ends 50 pixels past the centre, at the next row's start, and the
        // 50-pixel skip brings it back to the next centre.
        int dst = mapWidth / 2 + mapHeight / 2 * mapWidth;
        int skip = mapWidth / 2;
        int src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> startupState;
                int y = (entry >> 16 & 0xffff) >> startupState;
                framePixels[dst] = imageBuf[y * frameBlockWidth + x];
                dst++;
                src++;
            }
            dst += skip;
        }

        // Top-right quadrant: this block is drawn above the centre, so rows run upward and block
        // rows are flipped. Skipping -(100 + 50) moves from the row's end to the centre of the row
        // above.
        drawTiles(painter, state, 0, -frameBlockHeight, frameBlockWidth, frameBlockHeight, renderQuality, zoomLevel, animating);
        copyImage(frameBuffer, imageBuf);
        columns = lookupView.renderQuality;
        rows = lookupView.lastHeight;
        lookup = lookupView.imageBuf;
        dst = mapWidth / 2 + (mapHeight / 2 - 1) * mapWidth;
        skip = -(mapWidth + mapWidth / 2);
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> startupState;
                int y = (entry >> 16 & 0xffff) >> startupState;
                int flippedY = frameBlockHeight - y - 1;
                framePixels[dst] = imageBuf[flippedY * frameBlockWidth + x];
                src++;
                dst++;
            }
            dst += skip;
        }

        // Bottom-left quadrant: columns are written leftward from centre - 1 with block x flipped.
        // Skipping 150 moves from one pixel before the row start to centre - 1 of the row below.
        drawTiles(painter, state, -frameBlockWidth, 0, frameBlockWidth, frameBlockHeight, renderQuality, zoomLevel, animating);
        copyImage(frameBuffer, imageBuf);
        columns = lookupView.renderQuality;
        rows = lookupView.lastHeight;
        lookup = lookupView.imageBuf;
        dst = mapWidth / 2 - 1 + mapHeight / 2 * mapWidth;
        skip = mapWidth + mapWidth / 2;
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> startupState;
                int y = (entry >> 16 & 0xffff) >> startupState;
                int flippedX = frameBlockWidth - x - 1;
                src++;
                framePixels[dst] = imageBuf[y * frameBlockWidth + flippedX];
                dst--;
            }
            dst += skip;
        }

        // Top-left quadrant: both axes are flipped. Rows run upward and columns leftward, and
        // skipping -50 moves to centre - 1 of the row above.
        drawTiles(painter, state, -frameBlockWidth, -frameBlockHeight, frameBlockWidth, frameBlockHeight, renderQuality, zoomLevel, animating);
        copyImage(frameBuffer, imageBuf);
        columns = lookupView.renderQuality;
        rows = lookupView.lastHeight;
        lookup = lookupView.imageBuf;
        dst = mapWidth / 2 - 1 + (mapHeight / 2 - 1) * mapWidth;
        skip = -(mapWidth / 2);
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> startupState;
                int y = (entry >> 16 & 0xffff) >> startupState;
                int flippedY = frameBlockHeight - y - 1;
                int flippedX = frameBlockWidth - x - 1;
                framePixels[dst] = imageBuf[flippedY * frameBlockWidth + flippedX];
                src++;
                dst--;
            }
            dst += skip;
        }

        if (renderQuality > 0 && ResourceManager.isSmoothing()) {
            state.mapLayer.discardStaleTiles();
        }
        Image2 image = imageFactory.createImage(framePixels, mapWidth, mapHeight, false);
        timing.end();
        // Records the inputs this frame was built from. prepareFrame compares against them to decide
        // whether a rebuild is needed.
        startingText = state.stateKey;
        lastZoomLevel = zoomLevel;
        compassSize = renderQuality;
        lastWidth = mapWidth;
        lastHeight = mapHeight;
        modelValid = pendingRender;
        return image;
    }

    // Returns 0 when every visited tile is ready, 1 when only some are, 2 when none are.
    public static int drawTiles(CanvasPainter painter, LayoutMetrics state, int offsetX, int offsetY, int width, int height, int stage, int position,
            boolean allowCache) {
        int tileWidth = state.getStageWidth(stage);
        MapLayer layer = state.mapLayer;
        int wrapWidth = state.getStageWidth(stage);
        // Maps position - state.screenHeight + 32768, masked to 16 bits, onto the stage width. For
        // example, 0x4000 on a 1024 width gives 256.
        int startX = wrapValue(wrapWidth * (position - state.screenHeight + 32768 & 0xffff) >> 16, wrapWidth);
        int halfHeight = state.getStageHeight(stage) >> 1;
        // Rounds the tile width up to a multiple of 64. Width 1000 gives padding 64 - 39 - 1 = 24,
        // so 1024. Width 1024 gives 0.
        int padding = 64 - (tileWidth - 1) % 64 - 1;
        int paddedWidth = tileWidth + padding;
        int rowCount = state.getRowCount(stage);
        if (painter != null) {
            painter.setClip(0, 0, width, height);
            painter.setColor(0);
            painter.fillRectangle(0, 0, width, height);
        }
        int tileY = halfHeight + offsetY;
        int screenY;
        // A start inside the stage is pulled up to the tile boundary. A start above it leaves
        // blank space and begins at row 0.
        if (tileY >= 0) {
            screenY = -(tileY % 64);
        } else {
            screenY = -tileY;
            tileY = 0;
        }
        boolean allReady = true;
        int firstX = wrapValue(startX + offsetX, tileWidth);
        int firstScreenX = -(firstX % 64);
        boolean anyReady = false;
        // The tile cache is used only when actually drawing and allowCache is set.
        boolean useCache = painter != null && allowCache;
        while (screenY < height) {
            int row = tileY >> 6;
            if (row >= rowCount) {
                break;
            }
            int tileX = firstX;
            int screenX = firstScreenX;
            while (screenX < width) {
                int column = tileX >> 6;
                if (!layer.isTileReady(stage, column, row, true)) {
                    allReady = false;
                } else {
                    anyReady = true;
                }
                if (painter != null) {
                    Image2 image = layer.getTileImage(stage, column, row, useCache);
                    if (image != null) {
                        painter.drawImageAt(image, screenX, screenY);
                    }
                }
                screenX += 64;
                tileX += 64;
                // After the padded last tile, x wraps to 0 and the screen position is pulled back
                // by the padding, so tile 0 follows the real content without a gap.
                if (tileX >= paddedWidth) {
                    screenX -= padding;
                    tileX = 0;
                }
            }
            screenY += 64;
            tileY += 64;
        }
        if (!allReady) {
            if (anyReady) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public void drawMarker(CanvasPainter painter, int frame) {
        if (isLocationValid() && !MapHost.isBusy()) {
            Element viewport = map.getViewport();
            Point point = map.toScreen(getGeoPoint());
            // The accuracy circle is placed by its top-left corner, half its size up and left of
            // the position.
            int width = viewport.toPixels(getMarkerWidth());
            int height = viewport.toPixels(getMarkerHeight());
            point.x -= width / 2;
            point.y -= height / 2;
            LayoutMetrics.getInstance();
            LayoutMetrics.drawIndicator(painter, point, width, height, getAccuracyOutlineColor(), getAccuracyFillColor());
        }
        if (hasFix()) {
            LayoutMetrics.getInstance();
            if (!LayoutMetrics.hasIcons()) {
                return;
            }
            Point position = map.toScreen(locationSource.getPosition());
            // The frame counter cycles through the icon images.
            Image2 icon = LayoutMetrics.icons[frame % LayoutMetrics.icons.length];
            int size = icon.getHeight();
            painter.drawImageAt(icon, position.x - size / 2, position.y - size / 2);
            if (locationSource.getSatelliteCount() >= 1) {
                int bearing = locationSource.getBearing();
                // The tip lies 4/3 icon size from the centre along the bearing. The base sits at
                // 3/8 of the tip vector, and the side corners are a quarter of the tip vector
                // turned at right angles. For example, tip (40, 0) gives base (15, 0) and corners
                // (15, 10) and (15, -10).
                int dy = -size * Predicate.sinOf(bearing) * 4 / 3;
                int dx = size * Predicate.cosOf(bearing) * 4 / 3;
                int tipY = Predicate.divideRounded(dy, Predicate.ONE);
                int tipX = Predicate.divideRounded(dx, Predicate.ONE);
                int baseX = Predicate.divideRounded(tipX * 3, 8);
                int baseY = Predicate.divideRounded(tipY * 3, 8);
                int leftX = -tipY / 4 + baseX;
                int leftY = tipX / 4 + baseY;
                int rightX = tipY / 4 + baseX;
                int rightY = -tipX / 4 + baseY;
                painter.setColor(0x6baf);
                painter.fillTriangleShape(position.x + tipX, position.y + tipY, position.x + leftX, position.y + leftY, position.x + rightX, position.y + rightY);
                painter.setColor(0x9cff);
                painter.drawTriangleOutline(position.x + tipX, position.y + tipY, position.x + leftX, position.y + leftY, position.x + rightX, position.y + rightY);
            }
        } else {
            // The popup is tied to a fix, so losing the fix drops it.
            locationPopup = null;
        }
        if (hasPopup()) {
            Point anchor = map.toScreen(locationSource.getPosition());
            // The popup pointer sits just up and right of the location point, and the popup is
            // centred horizontally at the top.
            locationPopup.setPointer(anchor.x + 3, anchor.y - 3);
            int left = (LayoutMetrics.getInstance().screenWidth - locationPopup.width) / 2;
            locationPopup.paintClipped(painter, left, 0);
        }
    }

    public void drawPlaceholder(CanvasPainter painter) {
        if (animating && hasCachedTarget() && !isTargetOnScreen()) {
            Point point = map.toScreen(startCenter);
            // The preview is the start view divided by the zoom ratio and centred on the start
            // point. The ratio > 0 check avoids a division by zero.
            int ratio = targetViewport.ratioTo(startViewport);
            if (ratio > 0) {
                int width = map.viewWidth / ratio;
                int height = map.viewHeight / ratio;
                point.x -= width / 2;
                point.y -= height / 2;
                // After the session settles, the preview is dropped once it lies fully off screen
                // or the map data covers its area. A null frameBuffer then lets tickTimeout end
                // the session.
                if (animating && modelValid && (point.x > map.viewWidth || point.x + width < 0 || point.y > map.viewHeight || point.y + height < 0)) {
                    frameBuffer = null;
                    imageBuf = null;
                    return;
                }
                if (animating && modelValid) {
                    Bytes topLeft = startCenter.offset(-width / 2, -height / 2, targetViewport);
                    Bytes bottomRight = startCenter.offset(width / 2, height / 2, targetViewport);
                    if (map.contains(startCenter, true) && map.contains(topLeft, true) && map.contains(bottomRight, true)) {
                        frameBuffer = null;
                        imageBuf = null;
                        return;
                    }
                }
                if (frameBuffer != null) {
                    painter.drawImageAt(frameBuffer, point.x, point.y);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the top-left pixel of each k by k cell. For example, 100 by 60 with k 3 gives 33 by
     * 20. It returns null when either output side would be 0.
     */
    private static int[] downsample(int pixels[], int width, int height, int k) {
        int outWidth = width / k;
        int outHeight = height / k;
        if (outWidth != 0 && outHeight != 0) {
            int out[] = new int[outWidth * outHeight];
            for (int row = 0; row < outHeight; row++) {
                int dst = row * outWidth;
                int src = row * k * width;
                for (int col = 0; col < outWidth; col++) {
                    out[dst] = pixels[src];
                    dst++;
                    src += k;
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Renders the navigator into a width by height image shifted by (-x, -y). Every second pixel is
     * then written into the half-size position (x/2, y/2) of halfPixels, which uses a row stride of
     * width. Four calls with the quarter offsets fill one half-scale view.
     */
    private void renderQuadrant(Image2 image, int pixels[], int halfPixels[], int x, int y, int width, int height) {
        CanvasPainter painter = image.getGraphics();
        // Each pass clears to white, and the translation is undone after rendering so the shared
        // image can take the next quadrant.
        painter.setColor(-1);
        painter.fillRectangle(0, 0, width, height);
        painter.translate(-x, -y);
        map.render(painter, false, false, false, false);
        painter.translate(x, y);
        image.getRgb(pixels, 0, width, 0, 0, width, height);
        // Keeps the top-left pixel of each 2 by 2 cell, offset to the quadrant's half-size origin.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                halfPixels[(row + y / 2) * width + (col + x / 2)] = pixels[row * width * 2 + col * 2];
            }

        }

    }

    /**
     * Doubles a srcWidth by srcHeight block of the source into a width by height image and draws it
     * at (x, y). It returns false without drawing unless both sides are exactly twice the block size.
     */
    public static boolean drawHalfScaled(Image2 image, CanvasPainter painter, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight) {
        if (width != srcWidth * 2 || height != srcHeight * 2) {
            return false;
        }
        int srcPixels[] = new int[srcWidth * srcHeight];
        int outPixels[] = new int[width * height];
        image.getRgb(srcPixels, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
        for (int row = 0; row < srcHeight; row++) {
            int src = row * srcWidth;
            // Seeding with the first pixel makes the first blended column equal that pixel.
            int current = srcPixels[src];
            int rowStart = row * width * 2;
            for (int col = 0; col < srcWidth; col++) {
                int previous = current;
                current = srcPixels[src];
                // average of the neighbouring pixels, channel by channel
                int blended = (((current ^ previous) & ~0x10101) >> 1) + (current & previous);
                int dst = col * 2 + rowStart;
                outPixels[dst] = blended;
                outPixels[dst + 1] = current;
                // Each source row fills two output rows, so the same pair is also written one
                // output width lower.
                int below = dst + width;
                outPixels[below] = blended;
                outPixels[below + 1] = current;
                src++;
            }
        }
        painter.drawImageAt(Platform.getInstance().getImageFactory().createImage(outPixels, width, height, false), x, y);
        return true;
    }

    public static Image2 scaleImage(Image2 image, int x, int y, int width, int height, int targetWidth, int targetHeight, int mode) {
        if (x == 0 && y == 0 && height == image.getHeight() && width == image.getWidth()) {
            // Exact halving of the whole image with mode 1 averages each 2 by 2 block per channel.
            // For example, reds 0x10, 0x20, 0x30 and 0x40 give 0x28. No alpha bits are set in the
            // result.
            if (width == targetWidth * 2 && height == targetHeight * 2 && mode == 1) {
                int srcWidth = image.getWidth();
                int srcHeight = image.getHeight();
                int src[] = new int[srcHeight * srcWidth];
                int outHeight = srcHeight >> 1;
                int outWidth = srcWidth >> 1;
                int srcRow = 0;
                int outRow = 0;
                image.getRgb(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
                int out[] = new int[outWidth * outHeight];
                for (int row = 0; row < outHeight; row++) {
                    for (int col = 0; col < outWidth; col++) {
                        int index = srcRow + (col << 1);
                        int p0 = src[index];
                        int p1 = src[index + 1];
                        int p2 = src[index + srcWidth];
                        int p3 = src[index + srcWidth + 1];
                        out[outRow + col] = ((p0 & 0xff0000) + (p1 & 0xff0000) + (p2 & 0xff0000) + (p3 & 0xff0000) >> 2 & 0xff0000)
                                | ((p0 & 0xff00) + (p1 & 0xff00) + (p2 & 0xff00) + (p3 & 0xff00) >> 2 & 0xff00)
                                | ((p0 & 0xff) + (p1 & 0xff) + (p2 & 0xff) + (p3 & 0xff) >> 2);
                    }
                    outRow += outWidth;
                    srcRow += srcWidth << 1;
                }
                return Platform.getInstance().getImageFactory().createImage(out, outWidth, outHeight, false);
            }
            // Exact doubling of the whole image with mode 0 repeats each pixel into a 2 by 2
            // block.
            if (width * 2 == targetWidth && height * 2 == targetHeight && mode == 0) {
                int srcWidth = image.getWidth();
                int srcHeight = image.getHeight();
                int outHeight = srcHeight << 1;
                int pixels[] = new int[(srcHeight << 1) * (srcWidth << 1)];
                int outWidth = srcWidth << 1;
                int offset = 0;
                // each source row is read into the first half of a pair of output rows
                image.getRgb(pixels, 0, srcWidth << 2, 0, 0, srcWidth, srcHeight);
                for (int row = 0; row < outHeight; row += 2) {
                    // Expands right to left, because col >> 1 is never greater than col, so pixels
                    // not yet read are never overwritten. The copy then duplicates the row below.
                    for (int col = outWidth - 1; col >= 0; col -= 2) {
                        int pixel = pixels[offset + (col >> 1)];
                        pixels[offset + col] = pixel;
                        pixels[offset + col - 1] = pixel;
                    }
                    System.arraycopy(pixels, offset, pixels, offset + outWidth, outWidth);
                    offset += outWidth << 1;
                }
                return Platform.getInstance().getImageFactory().createImage(pixels, outWidth, outHeight, false);
            }
        }
        int out[] = new int[targetWidth * targetHeight];
        int src[] = new int[width * height];
        image.getRgb(src, 0, width, x, y, width, height);
        int srcY = 0;
        // Steps are 16.16 fixed point. For example, width 300 to target 200 gives (300 << 16) /
        // 200 = 98304, which is 1.5 pixels.
        int stepX = (width << 16) / targetWidth;
        int stepY = (height << 16) / targetHeight;
        for (int row = 0; row < targetHeight; row++) {
            int dst = row * targetWidth;
            int srcX = 0;
            boolean hasAlpha = (mode & 2) != 0;
            if ((mode & 1) != 0) {
                // Bilinear mode takes 1 + the integer part of the step samples across each output
                // pixel: with a 1.5 step, that is 2 samples 0.75 pixels apart. It takes one sample
                // vertically.
                int samplesX = 1 + (stepX >> 16);
                int samplesY = 1;
                int subStepX = stepX / samplesX;
                int subStepY = 0;
                int sampleCount = samplesX * samplesY;
                for (int remaining = targetWidth; remaining > 0; remaining--) {
                    int blue = 0;
                    int alpha = 0;
                    int green = 0;
                    int red = 0;
                    int sampleY = srcY;
                    for (int sy = 0; sy < samplesY; sy++) {
                        int sampleX = srcX;
                        for (int sx = 0; sx < samplesX; sx++) {
                            int py = sampleY >> 16;
                            int px = sampleX >> 16;
                            int topLeft = sampleClamped(src, width, height, px, py);
                            int topRight = sampleClamped(src, width, height, px + 1, py);
                            int bottomLeft = sampleClamped(src, width, height, px, py + 1);
                            int bottomRight = sampleClamped(src, width, height, px + 1, py + 1);
                            int fracY = (sampleY & 0xffff) >> 8;
                            int fracX = (sampleX & 0xffff) >> 8;
                            // The four weights come from 8-bit fractions and always sum to 65536.
                            // Each channel's weighted sum is its value shifted left 16.
                            int wTopLeft = (256 - fracX) * (256 - fracY);
                            int wBottomLeft = (256 - fracX) * fracY;
                            int wTopRight = fracX * (256 - fracY);
                            int wBottomRight = fracX * fracY;
                            blue += (topLeft & 0xff) * wTopLeft + (bottomLeft & 0xff) * wBottomLeft + (topRight & 0xff) * wTopRight + (bottomRight & 0xff) * wBottomRight;
                            red += (topLeft >> 16 & 0xff) * wTopLeft + (bottomLeft >> 16 & 0xff) * wBottomLeft + (topRight >> 16 & 0xff) * wTopRight
                                    + (bottomRight >> 16 & 0xff) * wBottomRight;
                            green += (topLeft >> 8 & 0xff) * wTopLeft + (bottomLeft >> 8 & 0xff) * wBottomLeft + (topRight >> 8 & 0xff) * wTopRight
                                    + (bottomRight >> 8 & 0xff) * wBottomRight;
                            if (hasAlpha) {
                                alpha += (topLeft >> 24 & 0xff) * wTopLeft + (bottomLeft >> 24 & 0xff) * wBottomLeft + (topRight >> 24 & 0xff) * wTopRight
                                        + (bottomRight >> 24 & 0xff) * wBottomRight;
                            }
                            sampleX += subStepX;
                        }
                        sampleY += subStepY;
                    }
                    // After dividing by the sample count, red already sits in bits 16 to 23, green
                    // moves down 8 and blue down 16.
                    int rgb = red / sampleCount & 0xff0000 | green / sampleCount >> 8 & 0xff00 | blue / sampleCount >> 16 & 0xff;
                    int alphaBits;
                    if (hasAlpha) {
                        // With bit 2 set, the averaged alpha moves up 8 into the top byte.
                        // Otherwise every pixel is opaque.
                        alphaBits = alpha / sampleCount << 8 & ~0xffffff;
                    } else {
                        alphaBits = 0xff000000;
                    }
                    srcX += stepX;
                    out[dst] = alphaBits | rgb;
                    dst++;
                }
            } else {
                for (int remaining = targetWidth; remaining > 0; remaining--) {
                    int py = srcY >> 16;
                    int px = srcX >> 16;
                    // Nearest mode copies a source pixel only when its coordinates fall inside the
                    // source.
                    if (px >= 0 && py >= 0 && px < width && py < height) {
                        out[dst] = src[px + py * width];
                        dst++;
                    }
                    srcX += stepX;
                }
            }
            srcY += stepY;
        }
        Platform platform = Platform.getInstance().getImageFactory();
        return platform.createImage(out, targetWidth, targetHeight, (mode & 2) != 0);
    }
}
