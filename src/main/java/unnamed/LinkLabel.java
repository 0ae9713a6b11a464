package unnamed;

public final class LinkLabel extends Item {
   private final TextRenderer font;
   private final int indent;
   private final String suffix;
   public final String labelText;
   public final String url;
   private Controller marquee;

   public final boolean takesFocus() {
      return true;
   }

   private int getAvailableWidth() {
      return this.width - this.indent - 2;
   }

   public static int measureSampleWidth(TextRenderer renderer) {
      return renderer.measureWidth("XX");
   }

   public final int handleKey(TextRange key) {
      if (!this.isCurrent()) {
         return super.handleKey(key);
      } else {
         switch(key.action) {
         case 7:
            return -3;
         default:
            return super.handleKey(key);
         }
      }
   }

   private boolean isScrolling() {
      return !this.isCurrent() || this.marquee == null?false:true;
   }

   public final void tick(int timeMs) {
      if (this.isScrolling()) {
         this.updateBounds();
      }

   }

   public final void onPositionChanged(int oldX, int oldWidth) {
      if (oldWidth != this.width) {
         this.updateLabel();
      }

   }

   public LinkLabel(int x, int y, int width, TextRenderer font, String labelText, String urlOrRouteId, int indent) {
      super(x, y, width, font.getLineHeight() + BaseWidget.getDefaultSpacing() * 2);
      this.font = font;
      this.labelText = labelText;
      this.indent = indent;
      if (urlOrRouteId.startsWith("/")) {
         urlOrRouteId = "gmm" + CellRecord.getInstance().getServerAddress().substring(4) + urlOrRouteId;
      }

      this.url = urlOrRouteId;
      this.suffix = this.url.startsWith("gmm:")?"":" \u0001\ued09";
      this.updateLabel();
   }

   public final void onDraw(CanvasPainter painter, int x, int y) {
      int widthInPx = this.getAvailableWidth();
      if (!this.isCurrent()) {
         if (this.marquee != null) {
            this.marquee.reset();
         }
      } else {
         BlockBox.paintNodeFrame(painter, x, y, this);
      }

      this.font.setTextColor(-14006936);
      if (!this.isScrolling()) {
         int available = widthInPx - this.font.measureWidth(this.suffix);
         String text;
         truncate: {
            if (this.font.measureWidth(this.labelText) > available) {
               int limit = available - this.font.measureWidth("...");

               for (int end = 2; end < this.labelText.length(); ++end) {
                  if (this.font.substringWidth(this.labelText, 0, end) > limit) {
                     text = (new StringBuffer()).append(this.labelText.substring(0, end - 1)).append("...").append(this.suffix).toString();
                     break truncate;
                  }
               }

               text = (new StringBuffer()).append(this.labelText).append(this.suffix).toString();
            } else {
               text = (new StringBuffer()).append(this.labelText).append(this.suffix).toString();
            }
         }

         this.font.drawText(painter, text, x + this.indent, y + BaseWidget.getDefaultSpacing());
      } else {
         this.marquee.paint(painter, x + this.indent, y + BaseWidget.getDefaultSpacing());
      }

      this.font.setTextColor(-16777216);
   }

   private void updateLabel() {
      if (this.font.measureWidth(this.labelText) > this.getAvailableWidth() - this.font.measureWidth(this.suffix)) {
         this.marquee = new Controller(this.font,
                 (new StringBuffer()).append(this.labelText).append(this.suffix).toString(),
                 this.getAvailableWidth(),
                 -14006936);
      } else {
         this.marquee = null;
      }

   }
}
