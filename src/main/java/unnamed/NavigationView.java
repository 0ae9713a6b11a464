package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.IOException;

public final class NavigationView
        implements ItemHost, Measurable {

    private Platform m_platform;
    private AppState m_view_navigator;
    private MapLayer m_tiles;
    private ResourceManager m_resource_manager;
    private MainCanvas m_loading_surface;
    private Tile m_location_source;
    private ProgressBar m_progress_bar;
    private SettingsStore m_location_source2;
    private NavigationView m_compass_view;
    private AppState m_loading_surface2;
    private TextRenderer m_font;
    private ButtonWidget m_prev_button;
    private TextRenderer m_version_font;
    private ButtonWidget m_next_button;
    private static int s_done_state = 3;
    private static int s_splash_gap = 10;
    private static int s_startup_state = 2;
    private Image2 m_frame_buffer;
    private int m_frame_block_width;
    private Image2 m_splash_logo_image;
    private Image2 m_company_logo;
    private Element m_map_target;
    private Element m_map_viewport;
    private Bytes m_prev_target;
    private int m_last_zoom_level;
    private int m_frame_block_height;
    private String m_error_message;
    private int m_last_width;
    private String m_starting_text;
    private int m_zoom_level;
    private Pane m_location_popup;
    private String m_version_text;
    private long m_animation_timer;
    private int m_compass_size;
    private boolean m_animating;
    private int m_map_height;
    private boolean m_model_valid;
    private int m_image_buf2[];
    public int m_image_buf[];
    public int m_render_quality;
    public int m_last_height;
    public int m_map_width;
    public int m_startup_state;
    public boolean m_pending_render;

    public NavigationView() {
    }

    public NavigationView(AppState loading_surface) {
        m_view_navigator = loading_surface;
        m_map_target = loading_surface.getViewport();
        Preferences.register(this);
        if (Platform.isTouchMode()) {
            m_prev_button = new ButtonWidget(getLeftInset(), getBottomEdge(), '\ued2f', '\ued30');
            m_next_button = new ButtonWidget(zeroOffset(), getBottomEdge(), '\ued31', '\ued32');
        } else {
            m_next_button = null;
            m_prev_button = null;
        }
    }

    public NavigationView(GoogleNav googlenav, Tile tile, SettingsStore display, AppState projector, AppState projector1) {
        this();
        m_location_source = tile;
        m_location_source2 = display;
        m_view_navigator = projector;
        m_loading_surface2 = projector1;
        if (Platform.isTouchMode()) {
            m_prev_button = new ButtonWidget(getRightOffset(), getRightEdge(), '\ued39', '\ued3a');
        }
    }

    /**
     * Splash screen setup. A missing splash image fails construction with a RuntimeException.
     */
    public NavigationView(MainCanvas maincanvas) {
        m_error_message = "";
        m_starting_text = "";
        m_version_text = "";
        m_loading_surface = maincanvas;
        m_font = StyleFactory.createPlainStyle(false);
        m_version_font = StyleFactory.createSizedStyle(1, true, 0xffaaaaaa);
        Platform platform = Platform.getInstance();
        m_version_text = "v" + platform.getVersion();
        try {
            m_frame_buffer = platform.getImageFactory().loadImage("/splash_screen_icon.png");
            m_splash_logo_image = platform.getImageFactory().loadImage("/splash_screen_text.png");
        }
        catch (IOException ioexception) {
            throw new RuntimeException("/splash_screen_icon.png or /splash_screen_text.png");
        }
        int barHeight = m_font.getHeight2() / 3;
        m_progress_bar = new ProgressBar(0, 0, m_splash_logo_image.getWidth(), barHeight, m_font, m_font, m_splash_logo_image.getWidth(), barHeight, "");
        m_progress_bar.m_style2 = 1;
        m_progress_bar.setGradient(0xff000000, 0xff000000);
        CellRecord maphost = CellRecord.getCurrentInstance();
        if (maphost.isAmpUrl()) {
            m_error_message = "TEST VERSION - DO NOT DISTRIBUTE";
        }
        if (maphost.isCarrierDevice()) {
            m_company_logo = maphost.getBitmap();
            String s;
            if (m_company_logo == null) {
                s = maphost.getCobrandingAltText();
            } else {
                s = "";
            }
            try {
                // If the footer format fails, the plain fallback text is used instead.
                m_starting_text = StringUtil.format(Labels.footerFormat, s);
            }
            catch (Throwable throwable) {
                m_starting_text = s;
            }
        }
    }

    public NavigationView(MapLayer maplayer, int i) {
        m_platform = Platform.getInstance().getImageFactory();
        m_tiles = maplayer;
        m_resource_manager = ResourceManager.getInstance();
        m_compass_view = new NavigationView(i);
    }

    public NavigationView(int i) {
        m_compass_size = i;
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

    public void reportError(Exception exception) {
        m_error_message = "Error: \n";
        m_error_message = m_error_message + exception.getMessage();
        m_error_message = m_error_message + "\n";
        m_error_message = m_error_message + "Exception: \n";
        m_error_message = m_error_message + exception.getClass().toString();
        m_error_message = m_error_message + "\n";
        m_error_message = m_error_message + "Init Stage: " + m_startup_state;
    }

    /**
     * While a popup is open, any key closes it and is consumed. Key code 7 also shows a message
     * first.
     */
    public boolean handleKeyEvent(TextRange keyevent) {
        if (m_location_source2.isShowing() && hasPopup()) {
            if (keyevent.toEnd == 7) {
                m_location_source2.showMessage(Platform.getString(245), 2);
            }
            m_location_popup = null;
            return true;
        }
        if (keyevent.getToChar() == '0') {
            setActive(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The progress bar assumes 10 startup stages, so stage 3 shows 30%.
     */
    public void advanceProgress() {
        m_startup_state++;
        m_progress_bar.setPercent((100 * m_startup_state) / 10);
        m_loading_surface.refresh();
    }

    private boolean hasCachedTarget() {
        return m_map_viewport.isFinerThan(m_map_target);
    }

    private void commitTarget() {
        m_pending_render = false;
        m_view_navigator.navigate(m_map_target);
    }

    public void setActive(boolean flag) {
        if (flag && m_location_source.hasFix()) {
            m_animating = true;
        }
        handleFix(false);
    }

    public void releaseBuffers() {
        m_image_buf = null;
        m_frame_buffer = null;
    }

    private void resetState() {
        m_frame_buffer = null;
        m_map_target = null;
        m_prev_target = null;
        m_map_viewport = null;
        m_image_buf = null;
    }

    /**
     * Both sizes are made even by clearing the low bit, so 101 becomes 100 and the centre split
     * into quadrants is exact. The buffer is replaced only when the size changes.
     */
    public void setBufferSize(int i, int j) {
        i &= -2;
        j &= -2;
        if (i != m_map_width || j != m_map_height) {
            m_map_width = i;
            m_map_height = j;
            m_image_buf2 = null;
            // The old buffer is released and a collection is requested before the new allocation,
            // so both arrays need not fit in memory at once.
            System.gc();
            m_image_buf2 = new int[i * j];
        }
    }

    /**
     * The row stride is m_render_quality, which updateZoom sets to the quarter width.
     */
    private int pixelAt(int i, int j) {
        return m_image_buf[j * m_render_quality + i];
    }

    /**
     * Begins or continues a navigation session, then jumps to the viewport at the given index.
     */
    public boolean navigateTo(int i, AppState projector) {
        startNavigation();
        return tryNavigate(Element.forLevel(i), projector);
    }

    private static void copyImage(Image2 image2, int ai[]) {
        int i2 = image2.getWidth();
        image2.getRgb(ai, 0, i2, 0, 0, i2, image2.getHeight());
    }

    // Incremental step table: each entry holds the current value, which grows as the error term allows.
    private static void fillPattern(int ai[], int i) {
        // The error starts at 1 - 2i, so a larger start value delays the first increment.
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
     * Clamps (k, l) into an i by j image, so edge pixels are repeated when a sample falls outside.
     */
    private static int sampleClamped(int ai[], int i, int j, int k, int l) {
        if (k < 0) {
            k = 0;
        } else if (k >= i) {
            k = i - 1;
        }
        if (l < 0) {
            l = 0;
        } else if (l >= j) {
            l = j - 1;
        }
        return ai[k + l * i];
    }

    /**
     * Returns i brought into [0, j) by repeated adding or subtracting. j must be positive, or the
     * loops never end. The cost grows with how far i is out of range.
     */
    private static int wrapValue(int i, int j) {
        for (; i < 0; i += j) {
        }
        for (; i >= j; i -= j) {
        }
        return i;
    }

    private void setOverlayVisible(boolean flag) {
        m_prev_button.enabled = flag;
    }

    private void setSecondaryVisible(boolean flag) {
        m_next_button.enabled = flag;
    }

    private static int zeroOffset() {
        return 0;
    }

    private int getLeftInset() {
        return 0 + LayoutMetrics.getInstance().getButtonWidth();
    }

    private static int getRightEdge() {
        LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
        return layoutmetrics.screenHeight - (layoutmetrics.topMargin + layoutmetrics.getButtonHeight());
    }

    private static int getBottomEdge() {
        LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
        return layoutmetrics.screenHeight - (layoutmetrics.topMargin + layoutmetrics.getButtonHeight());
    }

    private static int getRightOffset() {
        LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
        return layoutmetrics.screenWidth - layoutmetrics.getButtonWidth();
    }

    /**
     * m_startup_state is reused here as a shift: stage 2 gives 0, stage 0 gives 2. Each block
     * dimension is the compass view's largest source coordinate shifted down by that amount, plus
     * one. For example, a max x of 99 at stage 1 gives (99 >> 1) + 1 = 50.
     */
    private void setScale(int i) {
        m_render_quality = i;
        m_startup_state = 2 - i;
        m_frame_block_width = (m_compass_view.m_map_width >> m_startup_state) + 1;
        m_frame_block_height = (m_compass_view.m_startup_state >> m_startup_state) + 1;
    }

    public boolean navigateToSide(boolean flag, AppState projector) {
        startNavigation();
        Element viewport;
        if (flag) {
            viewport = m_map_target.zoomOut();
        } else {
            viewport = m_map_target.zoomIn();
        }
        return tryNavigate(viewport, projector);
    }

    private int getPixelDistance() {
        return m_view_navigator.getViewport().toPixels(m_location_source.getAccuracy());
    }

    public int getOverlayColorOff() {
        if (isLocationValid()) {
            if (m_view_navigator.isInverted()) {
                return 0x400000ff;
            }
            return 0x200000ff;
        }
        return -1;
    }

    public int getOverlayFillColor() {
        if (isLocationValid()) {
            if (!m_view_navigator.isInverted()) {
                return 0x100000ff;
            }
            return 0x180000ff;
        }
        return -1;
    }

    private boolean hasPopup() {
        return m_location_popup != null;
    }

    /**
     * The target counts as on screen only if its centre and both half-view corners are inside the
     * current view.
     */
    private boolean isTargetOnScreen() {
        Bytes bounds = m_prev_target.offset(-m_view_navigator.viewWidth / 2, -m_view_navigator.viewHeight / 2, m_map_target);
        Bytes bounds1 = m_prev_target.offset(m_view_navigator.viewWidth / 2, m_view_navigator.viewHeight / 2, m_map_target);
        return m_view_navigator.contains(m_prev_target, true) && m_view_navigator.contains(bounds, true) && m_view_navigator.contains(bounds1, true);
    }

    public void drawCompass() {
        if (Platform.isTouchMode()) {
            LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
            m_prev_button.setBounds(getLeftInset(), getBottomEdge(), layoutmetrics.getButtonWidth(), layoutmetrics.getButtonHeight());
            m_next_button.setBounds(0, getBottomEdge(), layoutmetrics.getButtonWidth(), layoutmetrics.getButtonHeight());
        }
    }

    public void drawOverlays() {
        if (hasPopup()) {
            showGpsMessage();
        }
        if (m_prev_button != null) {
            LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
            m_prev_button.setBounds(getRightOffset(), getRightEdge(), layoutmetrics.getButtonWidth(), layoutmetrics.getButtonHeight());
        }
    }

    public void drawCrosshair(CanvasPainter graphics2) {
        if (m_prev_button != null && m_location_source.isAcquiring() && DisplayOptions.isCrosshairEnabled()) {
            m_prev_button.paintClipped(graphics2, 0, 0);
        }
    }

    /**
     * The zoom buttons are enabled only when a neighbouring viewport exists. The previous button
     * also needs the current level to be below the maximum for the current bounds.
     */
    public void drawLayer(CanvasPainter graphics2) {
        if (Platform.isTouchMode()) {
            if (Platform.isTouchMode()) {
                Element viewport;
                if (m_map_target == null) {
                    viewport = m_view_navigator.getViewport();
                } else {
                    viewport = m_map_target;
                }
                if (viewport.zoomIn() != null && viewport.zoomLevel < m_view_navigator.maxLevelFor(m_view_navigator.getCenter())) {
                    setOverlayVisible(true);
                } else {
                    setOverlayVisible(false);
                }
                if (viewport.zoomOut() == null) {
                    setSecondaryVisible(false);
                } else {
                    setSecondaryVisible(true);
                }
            }
            m_prev_button.paintClipped(graphics2, 0, 0);
            m_next_button.paintClipped(graphics2, 0, 0);
        }
    }

    /**
     * Showing this message also marks the session as animating and records in preferences that a
     * fix has been seen.
     */
    private void showGpsMessage() {
        FontFactory fontfactory = Platform.getInstance().getFontFactory();
        TextRenderer paint = fontfactory.createTextRenderer(1, false, false, 0xff000000, false);
        TextRenderer paint1 = fontfactory.createTextRenderer(1, true, false, 0xff000000, false);
        String s;
        if (Platform.isTouchMode()) {
            s = Platform.getString(466);
        } else {
            s = Platform.getString(186);
        }
        String as[] = StringUtil.split(s, '\n');
        LayoutMetrics layoutmetrics = LayoutMetrics.getInstance();
        m_location_popup = layoutmetrics.buildPopup(as, new TextRenderer[] {
            paint1, paint, paint
        }, layoutmetrics.screenWidth / 2, layoutmetrics.screenHeight / 2);
        m_animating = true;
        Preferences.setBoolean("GPS_FIX", true);
    }

    public void drawSplash(CanvasPainter graphics2) {
        int width = m_loading_surface.getCanvasWidth();
        int height = m_loading_surface.getCanvasHeight();
        graphics2.setColor(-1);
        graphics2.fillRectangle(0, 0, width, height);
        graphics2.setColor(0xff000000);
        int y = 0;
        int l = 0;
        String as[] = StringUtil.split(m_error_message, '\n');
        int lineHeight = m_font.getHeight2() + 4;
        for (; l < as.length; l++) {
            graphics2.drawTextAt(as[l], 0, y);
            y += lineHeight;
        }

        // Vertically centres icon, text logo, progress bar and version line with three gaps
        // between them.
        int j2 = (height - (m_frame_buffer.getHeight() + m_splash_logo_image.getHeight() + m_progress_bar.m_bar_height + m_font.getHeight2()) - s_splash_gap * 3) / 2;
        graphics2.drawImageAt(m_frame_buffer, (width - m_frame_buffer.getWidth()) / 2, j2);
        j2 += m_frame_buffer.getHeight() + s_splash_gap;
        graphics2.drawImageAt(m_splash_logo_image, (width - m_splash_logo_image.getWidth()) / 2, j2);
        j2 += m_splash_logo_image.getHeight() + s_splash_gap;
        m_progress_bar.drawAt(graphics2, (width - m_progress_bar.m_bar_width) / 2, j2);
        j2 += m_progress_bar.m_bar_height + s_splash_gap;
        graphics2.setTextRenderer(m_version_font);
        graphics2.drawTextAt(m_version_text, (width - m_version_font.measureWidth(m_version_text)) / 2, j2);
        // The fallback footer text is drawn only when there is no logo image and the text is not
        // empty.
        if (m_company_logo == null) {
            if (!m_starting_text.equals("")) {
                graphics2.setTextRenderer(m_font);
                graphics2.drawTextAt(m_starting_text, (width - m_font.measureWidth(m_starting_text)) / 2, height - m_font.getHeight2() - s_splash_gap);
            }
        } else {
            graphics2.drawImageAt(m_company_logo, (width - m_company_logo.getWidth()) / 2, height - m_company_logo.getHeight() - s_splash_gap);
        }
    }

    /**
     * Returns true once, when the timeout expires. A cached start target is committed; otherwise
     * the session is paused. Once settled, the session is cleared when no preview image is left.
     */
    public boolean tickTimeout() {
        if (m_animating) {
            if (!m_model_valid) {
                if (System.currentTimeMillis() > m_animation_timer) {
                    if (hasCachedTarget()) {
                        commitTarget();
                    } else {
                        onPause();
                    }
                    m_model_valid = true;
                    return true;
                }
            } else if (m_frame_buffer == null) {
                m_animating = false;
                m_pending_render = false;
                resetState();
            }
        }
        return false;
    }

    public boolean canNavigate() {
        return m_location_source.isAvailable() && (m_location_source.isLocked() || !m_location_source.hasFix() && m_location_source.isAcquiring());
    }

    public boolean hasFix() {
        return m_location_source.isAcquiring() && m_location_source.hasFix();
    }

    public Bytes getGeoPoint() {
        return m_location_source.getPosition();
    }

    /**
     * Combines position and accuracy with the usual multiply-by-29 mixing. It is 0 when no area is
     * drawn.
     */
    public int getOffset() {
        if (isLocationValid()) {
            return getGeoPoint().hashCode() * 29 + m_location_source.getAccuracy();
        } else {
            return 0;
        }
    }

    /**
     * The width and height are the accuracy diameter (twice the accuracy), or 0 without a fix.
     */
    public int getMarkerWidth() {
        if (m_location_source.hasFix()) {
            return m_location_source.getAccuracy() * 2;
        } else {
            return 0;
        }
    }

    public int getMarkerHeight() {
        if (m_location_source.hasFix()) {
            return m_location_source.getAccuracy() * 2;
        } else {
            return 0;
        }
    }

    /**
     * The accuracy area is drawn only when accuracy is above 30 and its radius covers more than 8
     * pixels on screen.
     */
    private boolean isLocationValid() {
        return m_location_source.hasFix() && m_location_source.getAccuracy() > 30 && getPixelDistance() > 8;
    }

    public void onStart() {
        m_pending_render = false;
        m_location_popup = null;
        if (m_animating && m_location_source2.isShowing() && !Platform.isTouchMode()) {
            m_loading_surface2.notifyUser(Platform.getString(183), 2);
            m_animating = false;
        }
    }

    /**
     * Commits the pending target before clearing the session. Pausing outside a session does
     * nothing.
     */
    public void onPause() {
        if (m_animating) {
            commitTarget();
            m_animating = false;
            m_pending_render = false;
            resetState();
        }
    }

    /**
     * A new session starts only when none is running or the previous one has settled. Otherwise
     * the original start viewport and bounds are kept, so repeated steps share one snapshot.
     */
    private void startNavigation() {
        if (!m_animating || m_model_valid) {
            resetState();
            m_animating = true;
            m_prev_target = m_view_navigator.getCenter();
            m_map_viewport = m_view_navigator.getViewport();
            m_map_target = m_map_viewport;
        }
        m_pending_render = true;
        m_model_valid = false;
        // The session settles 1200 ms after the last step. See tickTimeout.
        m_animation_timer = System.currentTimeMillis() + 1200L;
    }

    /**
     * Pushes the timeout out only while a session is still unsettled.
     */
    public void refreshTimeout() {
        if (m_animating && !m_model_valid) {
            m_animation_timer = System.currentTimeMillis() + 1200L;
        }
    }

    /**
     * With a fix, the view is centred on the position and steps to the next viewport until the
     * accuracy radius fits within half the screen in both directions. A true flag first jumps to a
     * close zoom level.
     */
    private void handleFix(boolean flag) {
        if (m_location_source.hasFix()) {
            m_pending_render = true;
            MapItem mapitem = m_location_source2.getSelectedItem();
            if (mapitem != null) {
                mapitem.hideBubble();
            }
            if (flag) {
                m_view_navigator.navigate(Element.forLevel(15));
                if (AppState.hasDetailedCoverage(m_location_source.getPosition())) {
                    m_view_navigator.navigate(Element.forLevel(19));
                }
            }
            while (true) {
                int distance = getPixelDistance();
                if (distance <= LayoutMetrics.getInstance().screenHeight / 2 && distance <= LayoutMetrics.getInstance().screenWidth / 2) {
                    m_location_source2.centerOn(m_location_source.getPosition(), true);
                    if (m_startup_state != 0 && m_startup_state != 1 && m_startup_state != s_startup_state && !m_location_source.isLocked()
                            && (m_startup_state != s_done_state || m_location_source.isLocked())) {
                        break;
                    }
                    int accuracy = m_location_source.getAccuracy();
                    if (accuracy >= 0) {
                        // round the accuracy shown to the user
                        if (accuracy <= 100) {
                            if (accuracy > 10) {
                                accuracy -= accuracy % 10;
                            }
                        } else {
                            accuracy -= accuracy % 100;
                        }
                        String s = StringUtil.format(Platform.getString(184), String.valueOf(accuracy));
                        if (!MapHost.getInstance().isVerboseMode()) {
                        }
                        m_loading_surface2.notifyUser(s, 2);
                    }
                    // The accuracy notice is shown once per startup stage. After it the stage
                    // moves to the startup state.
                    m_startup_state = s_startup_state;
                    break;
                }
                // step on to the next viewport until the accuracy radius fits on screen
                m_view_navigator.navigate(m_view_navigator.getViewport().zoomOut());
            }
        } else if (m_location_source.isAcquiring()) {
            if (!m_location_source.isLocked()) {
                String s = Platform.getString(481);
                if (!MapHost.getInstance().isVerboseMode()) {
                }
                m_loading_surface2.notifyUser(s, 2);
            } else {
                m_pending_render = true;
                MapItem mapitem = m_location_source2.getSelectedItem();
                if (mapitem != null) {
                    mapitem.hideBubble();
                }
            }
        }
        // The change flag is cleared on every path, including when there is no fix and no
        // acquisition.
        m_location_source.clearChanged();
    }

    /**
     * Moves the hint stage 0 -> 1 and startup -> done, one notice per call. It returns true only
     * when a hint was shown.
     */
    public boolean showNextHint() {
        if (m_location_source.hasFix() && m_model_valid) {
            if (m_startup_state == 0 && !m_pending_render && m_location_source2.isShowing() && !Platform.isTouchMode()) {
                m_loading_surface2.notifyUser(Platform.getString(183), 2);
                m_startup_state = 1;
                return true;
            }
            if (m_startup_state == s_startup_state && m_location_source.isLocked() && !m_loading_surface2.isMessageShowing() && m_location_source2.isShowing()) {
                m_startup_state = s_done_state;
                if (!Platform.isTouchMode()) {
                    m_loading_surface2.notifyUser(Platform.getString(178), 2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The first fix while tracking centres the map. If a fix was ever seen before, it centres only
     * when the last fix is under 8 s old and over 3 hours (10,800,000 ms) after the session start.
     */
    public boolean updateLocation() {
        if (m_location_source.hasFix()) {
            Bytes position = m_location_source.getPosition();
            if (!m_model_valid && m_location_source2.isTracking()) {
                boolean hadFix = Preferences.getBoolean("GPS_FIX", false);
                boolean shouldCenter = true;
                if (hadFix) {
                    long lastFix = m_location_source2.lastFixTime;
                    boolean recent = lastFix + 8000 > System.currentTimeMillis();
                    boolean stale = m_location_source2.startTime + 10800000L < lastFix;
                    shouldCenter = stale && recent;
                }
                if (shouldCenter) {
                    handleFix(true);
                    if (!hadFix) {
                        showGpsMessage();
                    }
                }
            }
            m_model_valid = true;
            // While a render is pending, the map follows the position whenever it moves from the
            // current bounds.
            if (m_pending_render && !position.equals(m_view_navigator.getCenter())) {
                m_location_source2.centerOn(position, true);
                if ((long) m_location_source.getSatelliteCount() > 20) {
                    m_location_source2.followLocation();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every attempt restarts the 1200 ms timeout, including rejected ones. A null viewport or one
     * above the maximum level for the current bounds is refused with a message on the given
     * projector, if any.
     */
    private boolean tryNavigate(Element viewport, AppState projector) {
        m_animation_timer = System.currentTimeMillis() + 1200L;
        if (viewport != null && viewport.zoomLevel <= m_view_navigator.maxLevelFor(m_view_navigator.getCenter())) {
            m_map_target = viewport;
            if (isTargetOnScreen()) {
                m_view_navigator.navigate(m_map_target);
            } else if (hasCachedTarget()) {
                // The half-scale snapshot is taken only once per navigation, before the first move
                // away from the starting viewport. It is downsampled further when that next level
                // is more than 2 steps away.
                if (m_image_buf == null && m_view_navigator.getViewport() == m_map_viewport && m_map_viewport.zoomOut() != null) {
                    try {
                        int i = (m_view_navigator.viewWidth + 1) / 2;
                        int j = (m_view_navigator.viewHeight + 1) / 2;
                        Image2 image2 = Platform.getInstance().getImageFactory().createImage(i, j);
                        int ai[] = new int[i * j];
                        int ai1[] = new int[i * j];
                        renderQuadrant(image2, ai, ai1, 0, 0, i, j);
                        renderQuadrant(image2, ai, ai1, i, 0, i, j);
                        renderQuadrant(image2, ai, ai1, 0, j, i, j);
                        renderQuadrant(image2, ai, ai1, i, j, i, j);
                        int k = m_map_viewport.zoomOut().ratioTo(m_map_viewport);
                        if (k > 2) {
                            m_image_buf = downsample(ai1, i, j, k / 2);
                        } else {
                            m_image_buf = ai1;
                        }
                    }
                    catch (OutOfMemoryError _ex) {
                        m_image_buf = null;
                    }
                }
                m_view_navigator.navigate(m_map_target);
                Element viewport1 = m_map_viewport;
                Element viewport2 = m_map_target;
                Image2 preview;
                try {
                    // A preview image is built only when returning toward the start viewport and a
                    // snapshot exists. Its size is the view divided by the distance between the
                    // two levels.
                    if (viewport1.isFinerThan(viewport2) && m_image_buf != null) {
                        Element viewport3 = viewport1.zoomOut();
                        int ai2[];
                        if (viewport3.isFinerThan(viewport2)) {
                            int k1 = m_view_navigator.viewWidth / viewport3.ratioTo(viewport1);
                            int l1 = m_view_navigator.viewHeight / viewport3.ratioTo(viewport1);
                            int j2 = viewport2.ratioTo(viewport3);
                            ai2 = downsample(m_image_buf, k1, l1, j2);
                        } else {
                            ai2 = m_image_buf;
                        }
                        if (ai2 != null) {
                            int k2 = m_view_navigator.viewWidth / viewport2.ratioTo(viewport1);
                            int i3 = m_view_navigator.viewHeight / viewport2.ratioTo(viewport1);
                            preview = Platform.getInstance().getImageFactory().createImage(ai2, k2, i3, false);
                        } else {
                            preview = null;
                        }
                    } else {
                        preview = null;
                    }
                }
                catch (OutOfMemoryError _ex) {
                    m_image_buf = null;
                    System.gc();
                    preview = null;
                }
                m_frame_buffer = preview;
                return true;
            }
            return true;
        }
        if (projector != null) {
            projector.notifyUser(Platform.getString(257), 2);
        }
        return false;
    }

    public boolean updateZoom(LayoutMetrics layoutmetrics, int i, boolean flag) {
        m_zoom_level = i;
        if (!layoutmetrics.disabled) {
            NavigationView compass = m_compass_view;
            int j = m_map_width / 2;
            int k = m_map_height / 2;
            TileSnapshot tilesnapshot = m_tiles.getSnapshot();
            int tileWidth = layoutmetrics.getTileWidth(2);
            int tileHeight = layoutmetrics.getTileHeight(2);
            // The lookup table is rebuilt only when the quarter size or either tile dimension
            // changes. Otherwise the existing table is reused.
            if (compass.m_image_buf == null || compass.m_render_quality != j || compass.m_last_height != k || compass.m_frame_block_height != tileHeight || compass.m_last_zoom_level != tileWidth) {
                tilesnapshot.begin();
                compass.m_render_quality = j;
                compass.m_last_height = k;
                compass.m_last_zoom_level = tileWidth;
                compass.m_frame_block_height = tileHeight;
                compass.m_last_width = layoutmetrics.getZoomStep(2);
                compass.m_zoom_level = 200 * layoutmetrics.getTileHeight(0) / 500 << 2;
                int size = compass.m_render_quality * compass.m_last_height;
                // The buffer is only ever grown. A larger existing buffer is kept, and just its
                // first size entries are filled.
                if (compass.m_image_buf == null || compass.m_image_buf.length < size) {
                    compass.m_image_buf = new int[size];
                }
                int rows = compass.m_last_height * 2;
                // The step is a fixed-point value with 8 fractional bits, scaled by m_compass_size
                // as a percentage. x * step >> 8 below gives the integer offset for each column.
                int step = (compass.m_zoom_level << 8) / rows * compass.m_compass_size / 100;
                int radius = compass.m_last_width;
                int offsets[] = new int[compass.m_render_quality];
                int columns[] = new int[compass.m_render_quality];
                int offset = 0;
                for (int x = 0; x < compass.m_render_quality; x++) {
                    offset = x * step >> 8;
                    offsets[x] = offset;
                    columns[x] = Rasterizer.atan2Fixed(offset, radius) * compass.m_last_zoom_level >> 16;
                }

                int out = 0;
                // Sized to cover the largest row offset, ((rows - 1) * step >> 8), plus one entry
                // for offset 0.
                int rowPattern[] = new int[((compass.m_last_height - 1) * step >> 8) + 1];
                fillPattern(rowPattern, radius);
                int pattern[] = new int[offset + 1];
                // each lookup entry packs the source x in the low and the source y in the high 16 bits
                for (int y = 0; y < compass.m_last_height; y++) {
                    int rowOffset = y * step >> 8;
                    fillPattern(pattern, rowPattern[rowOffset]);
                    int scaled = radius * rowOffset;
                    for (int x = 0; x < compass.m_render_quality; x++) {
                        // The source y goes in the high half. It is radius * rowOffset divided by
                        // the pattern value at this column's offset. The source x (the columns
                        // entry) goes in the low half. Both must stay below 65536, or the halves
                        // overlap.
                        compass.m_image_buf[out] = columns[x] | scaled / pattern[offsets[x]] << 16;
                        out++;
                    }
                }

                // Reads back the largest source x (last column of the first row) and the largest
                // source y (first column of the last row). setScale sizes the frame block from
                // these two values.
                compass.m_map_width = compass.pixelAt(compass.m_render_quality - 1, 0) & 0xffff;
                compass.m_startup_state = compass.pixelAt(0, compass.m_last_height - 1) >> 16 & 0xffff;
                tilesnapshot.end();
            }
            layoutmetrics.mapLayer.resetTiles();
            int stage;
            if (!flag) {
                stage = m_resource_manager.getMaxStage();
            } else {
                stage = ResourceManager.getDefaultMaxStage();
            }
            // The stage is capped by topMargin. setScale turns the stage into the shift used when
            // reading the lookup table.
            setScale(Math.min(stage, layoutmetrics.topMargin));
            m_animating = m_resource_manager.isAnimated();
            // This is a dry run with no graphics, over a block twice the frame size centred on the
            // origin. Only the 0/1/2 readiness result is used.
            int coverage = drawTiles(null, layoutmetrics, -m_frame_block_width, -m_frame_block_height, m_frame_block_width * 2, m_frame_block_height * 2, m_render_quality, m_zoom_level, m_animating);
            m_pending_render = false;
            if (m_render_quality > 0) {
                boolean flag1;
                if (m_animating) {
                    // When animated, the view drops to stage 0 only if no tile is ready. A partial
                    // result leaves a render pending. When not animated, any missing tile drops it
                    // to stage 0.
                    flag1 = coverage == 2;
                    m_pending_render = coverage == 1;
                } else {
                    flag1 = coverage != 0;
                }
                if (flag1) {
                    setScale(0);
                }
            }
            // False means nothing changed since the last renderFrame and there is no pending or
            // unsettled animation, so the last image can stay.
            if (layoutmetrics.stateKey.equals(m_starting_text) && m_last_zoom_level == m_zoom_level && m_compass_size == m_render_quality && m_last_width == m_map_width && m_last_height == m_map_height && (!m_animating || !m_model_valid || m_pending_render)) {
                return false;
            }
        } else {
            setScale(0);
        }
        return true;
    }

    /**
     * Builds an m_map_width by m_map_height image from four tile blocks. Each block is remapped
     * through the compass lookup table into one quadrant around the centre. setBufferSize and
     * updateZoom must have run first so that m_image_buf2 and the lookup table match the map size.
     */
    public Image2 renderFrame(LayoutMetrics layoutmetrics) {
        if (layoutmetrics.disabled) {
            Image2 image2 = m_platform.createImage(m_map_width, m_map_height);
            CanvasPainter graphics = image2.getGraphics();
            graphics.setColor(0);
            graphics.fillRectangle(0, 0, image2.getWidth(), image2.getHeight());
            return image2;
        }
        int l = m_frame_block_width * m_frame_block_height;
        // The block buffer and its image are reallocated together whenever the block area changes.
        // They must always match m_frame_block_width * m_frame_block_height.
        if (m_image_buf == null || m_image_buf.length != l) {
            m_image_buf = null;
            System.gc();
            m_image_buf = new int[l];
            m_frame_buffer = m_platform.createImage(m_frame_block_width, m_frame_block_height);
        }
        CanvasPainter graphics2 = m_frame_buffer.getGraphics();
        layoutmetrics.mapLayer.zoomIn();
        TileSnapshot tilesnapshot = m_tiles.getRenderState(m_render_quality != m_resource_manager.getMaxStage());
        tilesnapshot.begin();

        drawTiles(graphics2, layoutmetrics, 0, 0, m_frame_block_width, m_frame_block_height, m_render_quality, m_zoom_level, m_animating);
        copyImage(m_frame_buffer, m_image_buf);
        int columns = m_compass_view.m_render_quality;
        int rows = m_compass_view.m_last_height;
        int lookup[] = m_compass_view.m_image_buf;
        // Bottom-right quadrant: starts at the centre pixel and walks right and down. After half a
        // row it skips the left half to reach the centre of the next row.
        int dst = m_map_width / 2 + m_map_height / 2 * m_map_width;
        int skip = m_map_width / 2;
        int src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> m_startup_state;
                int y = (entry >> 16 & 0xffff) >> m_startup_state;
                m_image_buf2[dst] = m_image_buf[y * m_frame_block_width + x];
                dst++;
                src++;
            }
            dst += skip;
        }

        // The block above the centre is drawn with offsetY = -block height. Its rows are read
        // bottom-up through flippedY.
        drawTiles(graphics2, layoutmetrics, 0, -m_frame_block_height, m_frame_block_width, m_frame_block_height, m_render_quality, m_zoom_level, m_animating);
        copyImage(m_frame_buffer, m_image_buf);
        columns = m_compass_view.m_render_quality;
        rows = m_compass_view.m_last_height;
        lookup = m_compass_view.m_image_buf;
        // Top-right quadrant: starts one row above the centre and walks right. skip moves back one
        // and a half rows, so output rows go upward.
        dst = m_map_width / 2 + (m_map_height / 2 - 1) * m_map_width;
        skip = -(m_map_width + m_map_width / 2);
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> m_startup_state;
                int y = (entry >> 16 & 0xffff) >> m_startup_state;
                int flippedY = m_frame_block_height - y - 1;
                m_image_buf2[dst] = m_image_buf[flippedY * m_frame_block_width + x];
                src++;
                dst++;
            }
            dst += skip;
        }

        drawTiles(graphics2, layoutmetrics, -m_frame_block_width, 0, m_frame_block_width, m_frame_block_height, m_render_quality, m_zoom_level, m_animating);
        copyImage(m_frame_buffer, m_image_buf);
        columns = m_compass_view.m_render_quality;
        rows = m_compass_view.m_last_height;
        lookup = m_compass_view.m_image_buf;
        // Bottom-left quadrant: starts just left of the centre and walks leftward with x mirrored.
        // skip moves forward one and a half rows to the next row's centre.
        dst = m_map_width / 2 - 1 + m_map_height / 2 * m_map_width;
        skip = m_map_width + m_map_width / 2;
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> m_startup_state;
                int y = (entry >> 16 & 0xffff) >> m_startup_state;
                int flippedX = m_frame_block_width - x - 1;
                src++;
                m_image_buf2[dst] = m_image_buf[y * m_frame_block_width + flippedX];
                dst--;
            }
            dst += skip;
        }

        drawTiles(graphics2, layoutmetrics, -m_frame_block_width, -m_frame_block_height, m_frame_block_width, m_frame_block_height, m_render_quality, m_zoom_level, m_animating);
        copyImage(m_frame_buffer, m_image_buf);
        columns = m_compass_view.m_render_quality;
        rows = m_compass_view.m_last_height;
        lookup = m_compass_view.m_image_buf;
        // Top-left quadrant: mirrored in both x and y. It starts diagonally up-left of the centre,
        // walks left, and skip moves up half a row.
        dst = m_map_width / 2 - 1 + (m_map_height / 2 - 1) * m_map_width;
        skip = -(m_map_width / 2);
        src = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int entry = lookup[src];
                int x = (entry & 0xffff) >> m_startup_state;
                int y = (entry >> 16 & 0xffff) >> m_startup_state;
                int flippedY = m_frame_block_height - y - 1;
                int flippedX = m_frame_block_width - x - 1;
                m_image_buf2[dst] = m_image_buf[flippedY * m_frame_block_width + flippedX];
                src++;
                dst--;
            }
            dst += skip;
        }

        if (m_render_quality > 0 && ResourceManager.isSmoothing()) {
            layoutmetrics.mapLayer.discardStaleTiles();
        }
        Image2 image2 = m_platform.createImage(m_image_buf2, m_map_width, m_map_height, false);
        tilesnapshot.end();
        // Records the inputs this frame was built from. updateZoom compares against them to decide
        // whether a rebuild is needed.
        m_starting_text = layoutmetrics.stateKey;
        m_last_zoom_level = m_zoom_level;
        m_compass_size = m_render_quality;
        m_last_width = m_map_width;
        m_last_height = m_map_height;
        m_model_valid = m_pending_render;
        return image2;
    }

    // Returns 0 when every visited tile is ready, 1 when only some are, 2 when none are.
    public static int drawTiles(CanvasPainter graphics2, LayoutMetrics layoutmetrics, int offsetX, int offsetY, int width, int height, int stage, int position,
            boolean flag) {
        int tileWidth = layoutmetrics.getTileWidth(stage);
        MapLayer maplayer = layoutmetrics.mapLayer;
        int wrapWidth = layoutmetrics.getTileWidth(stage);
        // position is treated as a 16-bit fraction of the tile width, shifted by half of the
        // 16-bit range before it is scaled to pixels and wrapped into [0, width).
        int startX = wrapValue(wrapWidth * (position - layoutmetrics.screenHeight + 32768 & 0xffff) >> 16, wrapWidth);
        int halfHeight = layoutmetrics.getTileHeight(stage) >> 1;
        // Rounds the map width up to a multiple of 64. A width of 100 gives padding 28 and a
        // padded width of 128. The last tile column is only partly real content.
        int padding = 64 - (tileWidth - 1) % 64 - 1;
        int paddedWidth = tileWidth + padding;
        int rowCount = layoutmetrics.getRowCount(stage);
        if (graphics2 != null) {
            graphics2.setClip(0, 0, width, height);
            graphics2.setColor(0);
            graphics2.fillRectangle(0, 0, width, height);
        }
        // A negative starting y leaves a blank band at the top. Drawing starts lower on screen,
        // from map row 0.
        int tileY = halfHeight + offsetY;
        int screenY;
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
        // The tile cache is used only when actually drawing and the flag is set.
        boolean useCache = graphics2 != null && flag;
        while (screenY < height) {
            int row = tileY >> 6;
            if (row >= rowCount) {
                break;
            }
            int tileX = firstX;
            int screenX = firstScreenX;
            while (screenX < width) {
                int column = tileX >> 6;
                if (!maplayer.isTileReady(stage, column, row, true)) {
                    allReady = false;
                } else {
                    anyReady = true;
                }
                if (graphics2 != null) {
                    Image2 image2 = maplayer.getTileImage(stage, column, row, useCache);
                    if (image2 != null) {
                        graphics2.drawImageAt(image2, screenX, screenY);
                    }
                }
                screenX += 64;
                tileX += 64;
                // On wrapping to column 0, the screen x is pulled back by the padding. The first
                // tile then abuts the real end of the previous column instead of the padded end.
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

    public void drawMarker(CanvasPainter graphics2, int i) {
        if (isLocationValid() && !MapHost.isBusy()) {
            Element viewport = m_view_navigator.getViewport();
            Point point = m_view_navigator.toScreen(getGeoPoint());
            int k = viewport.toPixels(getMarkerWidth());
            int l = viewport.toPixels(getMarkerHeight());
            point.x -= k / 2;
            point.y -= l / 2;
            LayoutMetrics.getInstance();
            LayoutMetrics.drawIndicator(graphics2, point, k, l, getOverlayColorOff(), getOverlayFillColor());
        }
        if (hasFix()) {
            LayoutMetrics.getInstance();
            if (!LayoutMetrics.hasIcons()) {
                return;
            }
            Point point1 = m_view_navigator.toScreen(m_location_source.getPosition());
            Image2 image2 = LayoutMetrics.icons[i % LayoutMetrics.icons.length];
            int size = image2.getHeight();
            graphics2.drawImageAt(image2, point1.x - size / 2, point1.y - size / 2);
            if (m_location_source.getSatelliteCount() >= 1) {
                int bearing = m_location_source.getBearing();
                // The heading arrow tip sits 4/3 of the icon size from the centre along the
                // bearing. The sides are a quarter-length perpendicular offset from the base
                // point.
                int dy = -size * Predicate.sinOf(bearing) * 4 / 3;
                int dx = size * Predicate.cosOf(bearing) * 4 / 3;
                int tipY = Predicate.clamp(dy, 250);
                int tipX = Predicate.clamp(dx, 250);
                int baseX = Predicate.clamp(tipX * 3, 8);
                int baseY = Predicate.clamp(tipY * 3, 8);
                int leftX = -tipY / 4 + baseX;
                int leftY = tipX / 4 + baseY;
                int rightX = tipY / 4 + baseX;
                int rightY = -tipX / 4 + baseY;
                graphics2.setColor(0x6baf);
                graphics2.fillTriangleShape(point1.x + tipX, point1.y + tipY, point1.x + leftX, point1.y + leftY, point1.x + rightX, point1.y + rightY);
                graphics2.setColor(0x9cff);
                graphics2.drawTriangleOutline(point1.x + tipX, point1.y + tipY, point1.x + leftX, point1.y + leftY, point1.x + rightX, point1.y + rightY);
            }
        } else {
            // Losing the fix also drops any location popup.
            m_location_popup = null;
        }
        if (hasPopup()) {
            Point point2 = m_view_navigator.toScreen(m_location_source.getPosition());
            m_location_popup.setHighlight(point2.x + 3, point2.y - 3);
            int l1 = (LayoutMetrics.getInstance().screenWidth - m_location_popup.width) / 2;
            m_location_popup.paintClipped(graphics2, l1, 0);
        }
    }

    /**
     * While navigating away from the start viewport, the cached preview is drawn scaled to the
     * level distance. Once settled, the preview is freed as soon as it is entirely off screen or
     * the target is fully visible.
     */
    public void drawPlaceholder(CanvasPainter graphics2) {
        if (m_animating && hasCachedTarget() && !isTargetOnScreen()) {
            Point point = m_view_navigator.toScreen(m_prev_target);
            int j = m_map_target.ratioTo(m_map_viewport);
            if (j > 0) {
                int k = m_view_navigator.viewWidth / j;
                int l = m_view_navigator.viewHeight / j;
                point.x -= k / 2;
                point.y -= l / 2;
                if (m_animating && m_model_valid && (point.x > m_view_navigator.viewWidth || point.x + k < 0 || point.y > m_view_navigator.viewHeight || point.y + l < 0)) {
                    m_frame_buffer = null;
                    m_image_buf = null;
                    return;
                }
                if (m_animating && m_model_valid) {
                    Bytes bounds = m_prev_target.offset(-k / 2, -l / 2, m_map_target);
                    Bytes bounds1 = m_prev_target.offset(k / 2, l / 2, m_map_target);
                    if (m_view_navigator.contains(m_prev_target, true) && m_view_navigator.contains(bounds, true) && m_view_navigator.contains(bounds1, true)) {
                        m_frame_buffer = null;
                        m_image_buf = null;
                        return;
                    }
                }
                if (m_frame_buffer != null) {
                    graphics2.drawImageAt(m_frame_buffer, point.x, point.y);
                    return;
                }
            }
        }
    }

    /**
     * Nearest-neighbour shrink by keeping every k-th pixel of every k-th row. For example, 100x60
     * with k = 3 gives 33x20. It returns null when either result dimension would be 0.
     */
    private static int[] downsample(int ai[], int i, int j, int k) {
        int width = i / k;
        int height = j / k;
        if (width != 0 && height != 0) {
            int ai1[] = new int[width * height];
            for (int row = 0; row < height; row++) {
                int dst = row * width;
                int src = row * k * i;
                for (int col = 0; col < width; col++) {
                    ai1[dst] = ai[src];
                    dst++;
                    src += k;
                }
            }
            return ai1;
        }
        return null;
    }

    /**
     * Renders the navigator into a k by l image shifted by (-i, -j). Every second pixel is then
     * written into the half-size position (i/2, j/2) of ai1, which uses a row stride of k. Four
     * calls with the quarter offsets fill one half-scale view.
     */
    private void renderQuadrant(Image2 image2, int ai[], int ai1[], int i, int j, int k, int l) {
        CanvasPainter graphics2 = image2.getGraphics();
        graphics2.setColor(-1);
        graphics2.fillRectangle(0, 0, k, l);
        // The translation is undone right after rendering, so the image's graphics are left
        // unshifted for the next call.
        graphics2.translate(-i, -j);
        m_view_navigator.render(graphics2, false, false, false, false);
        graphics2.translate(i, j);
        image2.getRgb(ai, 0, k, 0, 0, k, l);
        for (int k1 = 0; k1 < l / 2; k1++) {
            for (int i1 = 0; i1 < k / 2; i1++) {
                ai1[(k1 + j / 2) * k + (i1 + i / 2)] = ai[k1 * k * 2 + i1 * 2];
            }

        }

    }

    /**
     * Doubles a k1 by l1 block of the source into a k by l image and draws it at (i, j). It
     * returns false without drawing unless both sides are exactly twice the block size.
     */
    public static boolean drawHalfScaled(Image2 image2, CanvasPainter graphics2, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if (k != k1 * 2 || l != l1 * 2) {
            return false;
        }
        int ai[] = new int[k1 * l1];
        int ai1[] = new int[k * l];
        image2.getRgb(ai, 0, k1, i1, j1, k1, l1);
        for (int row = 0; row < l1; row++) {
            int src = row * k1;
            int current = ai[src];
            int rowStart = row * k * 2;
            for (int col = 0; col < k1; col++) {
                int previous = current;
                current = ai[src];
                // average of the neighbouring pixels, channel by channel
                int blended = (((current ^ previous) & ~0x10101) >> 1) + (current & previous);
                // Each source pixel fills a 2x2 block. The left column gets the blend with the
                // previous pixel and the right column gets the pixel itself.
                int dst = col * 2 + rowStart;
                ai1[dst] = blended;
                ai1[dst + 1] = current;
                int below = dst + k;
                ai1[below] = blended;
                ai1[below + 1] = current;
                src++;
            }
        }
        graphics2.drawImageAt(Platform.getInstance().getImageFactory().createImage(ai1, k, l, false), i, j);
        return true;
    }

    /**
     * Scales a region of an image to the target size. Two full-image fast paths exist: an exact 2x
     * box-filter shrink (mode 1) and an exact 2x pixel doubling (mode 0). Everything else goes
     * through the general loop. Bit 1 of mode selects bilinear sampling, and bit 2 keeps alpha.
     */
    public static Image2 scaleImage(Image2 image2, int x, int y, int width, int height, int targetWidth, int targetHeight, int mode) {
        if (x == 0 && y == 0 && height == image2.getHeight() && width == image2.getWidth()) {
            if (width == targetWidth * 2 && height == targetHeight * 2 && mode == 1) {
                int srcWidth = image2.getWidth();
                int srcHeight = image2.getHeight();
                int src[] = new int[srcHeight * srcWidth];
                int outHeight = srcHeight >> 1;
                int outWidth = srcWidth >> 1;
                int srcRow = 0;
                int outRow = 0;
                image2.getRgb(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
                int out[] = new int[outWidth * outHeight];
                for (int row = 0; row < outHeight; row++) {
                    for (int col = 0; col < outWidth; col++) {
                        int index = srcRow + (col << 1);
                        int p0 = src[index];
                        int p1 = src[index + 1];
                        int p2 = src[index + srcWidth];
                        int p3 = src[index + srcWidth + 1];
                        // Averages each 2x2 block per channel. Each channel is summed in place and
                        // shifted right by 2, then masked back into its own byte. Alpha is not
                        // carried over.
                        out[outRow + col] = ((p0 & 0xff0000) + (p1 & 0xff0000) + (p2 & 0xff0000) + (p3 & 0xff0000) >> 2 & 0xff0000)
                                | ((p0 & 0xff00) + (p1 & 0xff00) + (p2 & 0xff00) + (p3 & 0xff00) >> 2 & 0xff00)
                                | ((p0 & 0xff) + (p1 & 0xff) + (p2 & 0xff) + (p3 & 0xff) >> 2);
                    }
                    outRow += outWidth;
                    srcRow += srcWidth << 1;
                }
                return Platform.getInstance().getImageFactory().createImage(out, outWidth, outHeight, false);
            }
            if (width * 2 == targetWidth && height * 2 == targetHeight && mode == 0) {
                int srcWidth = image2.getWidth();
                int srcHeight = image2.getHeight();
                int outHeight = srcHeight << 1;
                int pixels[] = new int[(srcHeight << 1) * (srcWidth << 1)];
                int outWidth = srcWidth << 1;
                int offset = 0;
                // each source row is read into the first half of a pair of output rows
                image2.getRgb(pixels, 0, srcWidth << 2, 0, 0, srcWidth, srcHeight);
                for (int row = 0; row < outHeight; row += 2) {
                    // Walks right to left so each source pixel is read before a write can reach
                    // its slot. For col, the source index col >> 1 is never greater than col - 1.
                    for (int col = outWidth - 1; col >= 0; col -= 2) {
                        int pixel = pixels[offset + (col >> 1)];
                        pixels[offset + col] = pixel;
                        pixels[offset + col - 1] = pixel;
                    }
                    // The finished upper row is duplicated into the row below it.
                    System.arraycopy(pixels, offset, pixels, offset + outWidth, outWidth);
                    offset += outWidth << 1;
                }
                return Platform.getInstance().getImageFactory().createImage(pixels, outWidth, outHeight, false);
            }
        }
        int out[] = new int[targetWidth * targetHeight];
        int src[] = new int[width * height];
        image2.getRgb(src, 0, width, x, y, width, height);
        int srcY = 0;
        // Steps are 16.16 fixed point. Scaling a width of 100 down to 50 gives 0x20000, which is
        // two source pixels per output pixel.
        int stepX = (width << 16) / targetWidth;
        int stepY = (height << 16) / targetHeight;
        for (int row = 0; row < targetHeight; row++) {
            int dst = row * targetWidth;
            int srcX = 0;
            boolean hasAlpha = (mode & 2) != 0;
            if ((mode & 1) != 0) {
                // When shrinking by more than 1x horizontally, several sub-samples are averaged
                // per output pixel, one per whole step. Vertically only one sample is taken.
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
                            // The four weights always sum to 65536 (256 * 256). With fracX = 128
                            // and fracY = 0, the two top pixels get 32768 each.
                            int wTopLeft = (256 - fracX) * (256 - fracY);
                            int wBottomLeft = (256 - fracX) * fracY;
                            int wTopRight = fracX * (256 - fracY);
                            int wBottomRight = fracX * fracY;
                            // Channel sums keep their bit position times 65536. This is why red is
                            // masked directly, green is shifted right by 8, blue by 16 and alpha
                            // is shifted left by 8 below.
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
                    int rgb = red / sampleCount & 0xff0000 | green / sampleCount >> 8 & 0xff00 | blue / sampleCount >> 16 & 0xff;
                    int alphaBits;
                    if (hasAlpha) {
                        alphaBits = alpha / sampleCount << 8 & ~0xffffff;
                    } else {
                        // Without alpha, every output pixel is made fully opaque.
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
                    // In the nearest-neighbour path, a sample outside the source is skipped
                    // without advancing dst.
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
