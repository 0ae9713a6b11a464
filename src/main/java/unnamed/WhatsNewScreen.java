/*
 * Builds a one-time notice screen. buildContent() draws a title, an accent text, a caption and an
 * image onto one offscreen image, adds it as a sprite row and adds two centred text lines under
 * it. shouldShowWhatsNew() decides from the locale and a stored record whether the screen should
 * appear, and onDeactivate() updates that record.
 */
package unnamed;

import java.io.IOException;

/**
 * Shown at most once per stored state: closing it (onDeactivate) writes a version byte of 1 and
 * shouldShowWhatsNew() only fires while the stored byte is below 1.
 */
public final class WhatsNewScreen extends AbstractScreen {
   /**
    * Shared by buildContent() and addLine() to create the text renderers.
    */
   private final FontFactory fontFactory = Platform.getInstance().getFontFactory();

   public final int handleKey(TextRange keyEvent) {
      // Event type 8 and the right soft key, which shows OK, close the screen (return 1); every
      // other event goes to the list and returns 4.
      if (keyEvent.action != 8 && keyEvent.action != 6) {
         commandSet.handleKey(keyEvent);
         return 4;
      } else {
         return 1;
      }
   }

   public final CommandSpec getLeftCommand() {
      return null;
   }

   public final CommandSpec getRightCommand() {
      return Focus.OK;
   }

   public final void onDeactivate() {
      super.onDeactivate();
      FileStore fileStore = Platform.getInstance().getFileStore();
      // Flushing writes the record at once, so the screen is not shown again even if the app stops
      // soon after.
      fileStore.writeRecord("whatsnew", new byte[]{(byte)1});
      fileStore.flush();
   }

   public WhatsNewScreen(NavigationController controller) {
      super(controller);
   }

   private void addLine(String s) {
      TextRenderer renderer = fontFactory.createTextRenderer(1, false, false, -16777216, true);
      BaseMenuScreen.addPlainText(commandSet, s, renderer).align = 1;
   }

   public final void buildContent() {
      this.container = this.fonts.createPane(false, false);
      this.commandSet = (ListContainer)this.container.getChild();
      fontFactory.createTextRenderer(1, true, false, -16777216, true);
      int width = BaseMenuScreen.getWidthOf(this.commandSet);
      TextRenderer headingRenderer = fontFactory.createTextRenderer(2, true, false, -16777216, true);
      TextRenderer accentRenderer = fontFactory.createTextRenderer(1, false, false, -65536, true);
      TextRenderer captionRenderer = fontFactory.createTextRenderer(1, false, false, -8355712, true);
      String title = Platform.getString(425);
      String accentText = Platform.getString(432);
      String captionText = Platform.getString(429);
      String pegmanName = this.fonts.resolveResource("pegman");
      Image2 pegman;
      try {
         pegman = Platform.getInstance().getImageFactory().loadImage(pegmanName);
      } catch (IOException e) {
         Logger.logError("WhatsNewScreen", e);
         pegman = Platform.getInstance().getImageFactory().createImage(1, 1);
      }

      // Example: a 20-pixel image gives minGap 14 and extra 6, so the canvas ends 6 pixels below
      // where the image starts; a 10-pixel image gives 11 and -1.
      int minGap = Math.min(pegman.getHeight() + 1, 14);
      int extra = pegman.getHeight() - minGap;
      int titleWidth = headingRenderer.measureWidth(title);
      int totalHeight = 4 + headingRenderer.getLineHeight() + 1 + captionRenderer.getLineHeight() + 5 + extra;
      int spaceWidth = accentRenderer.measureWidth(" ");
      Image2 canvasImage = Platform.getInstance().getImageFactory().createImage(width, totalHeight);
      CanvasPainter painter = canvasImage.getGraphics();
      painter.setTextRenderer(headingRenderer);
      painter.drawTextAt(title, (width - titleWidth) / 2, 4);
      painter.setTextRenderer(accentRenderer);
      // accentText is drawn just right of the centred title, one space width past its right edge.
      painter.drawTextAt(accentText, (width + titleWidth) / 2 + spaceWidth, 2);
      painter.setTextRenderer(captionRenderer);
      painter.drawTextAt(captionText, (width - captionRenderer.measureWidth(captionText)) / 2, 4 + headingRenderer.getLineHeight() + 1);
      // The image is centred, shifted 13 pixels to the right, and starts 5 pixels below the
      // caption line.
      painter.drawImageAt(pegman, (width - pegman.getWidth()) / 2 + 13, 4 + headingRenderer.getLineHeight() + 1 + captionRenderer.getLineHeight() + 5);
      ImageSprite sprite = new ImageSprite(canvasImage);
      sprite.onSizeChanged(canvasImage.getWidth(), canvasImage.getHeight());
      BaseMenuScreen.addItem(this.commandSet, sprite);
      this.addLine(Platform.getString(472));
      this.addLine(Platform.getString(431));
   }

   public static boolean shouldShowWhatsNew() {
      String locale = Platform.getLocale();
      // Locales are compared in lower case; a null locale matches none of them and returns false.
      if (locale != null) {
         locale = locale.toLowerCase();
      }

      boolean isKnownLocale = "en".equals(locale) || "en_us".equals(locale) || "fr".equals(locale) || "fr_fr".equals(locale) || "ja".equals(locale);
      if (isKnownLocale) {
         byte[] stored = Platform.getInstance().getFileStore().readRecord("whatsnew");
         byte stateVersion = 0;
         // A missing or empty record counts as version 0, so the screen is shown.
         if (stored != null && stored.length != 0) {
            stateVersion = stored[0];
         }

         if (1 > stateVersion) {
            return true;
         }
      }

      return false;
   }
}
