package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A positioned rectangle inside a parent Widget; geometry changes are pushed up the parent chain
 * as dirty regions, and the root keeps the last one in rect.
 */
public class Item implements Persistable {
   public Widget parent;
   public int posY;
   public int posX;
   public int height;
   public int width;
   public boolean visible;
   public boolean frozen;
   /** Layout flags: 1/2/4 left, right, centre and 8/16/32 top, bottom, middle alignment; 256 and
    * 512 stretch to the full width and height. */
   public int flags;
   /** Shrunk to the list's content width when wider (the list helpers set it on what they add). */
   public boolean selectable;
   private Bounds rect;
   public MessageBuffer loadedData;

   public void invalidateLayout() {
      this.refreshBounds(false);
   }

   /** Makes this item its parent's selection, and so each container above it theirs. */
   public void deselect() {
      this.notifyParent();
   }

   /** Drops the selection inside this item (a container's); a plain item only repaints. */
   public void resetSelection() {
      this.invalidateLayout();
   }

   public void onStateChanged(int state) {
   }

   public void onPositionChanged(int y, int width) {
   }

   /**
    * Lays the item out within at most width by height; a container passes it on to its children.
    */
   public void onSizeChanged(int width, int height) {
   }

   public void onDraw(CanvasPainter painter, int x, int y) {
   }

   public final boolean tryActivate(int direction) {
      return this.tryActivateRect(direction, (Bounds)null, true);
   }

   public final boolean tryActivateInto(int direction, Bounds into) {
      return this.tryActivateRect(direction, into, false);
   }

   public final boolean tryActivateAt(int direction, int xOrMode, boolean yOrActivate) {
      return this.measureOutside(direction, xOrMode, new int[]{0, 0}, true, yOrActivate);
   }

   public int getKind() {
      return 43;
   }

   public boolean isPassThrough() {
      return false;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public boolean isAlwaysOnTop() {
      return false;
   }

   public boolean isEnabled() {
      return true;
   }

   public int getHitIndex(TextRange input) {
      return -1;
   }

   public boolean readFrom(DataInput input) {
      this.loadedData = SearchResult.readProto(MessageSchema.INCOMING, input);
      // the reply to request 43 (CellRecord's) defines the route options
      CellRecord.getInstance().loadOptions(this.loadedData, false);
      return true;
   }

   /**
    * Returns the last region propagated to this item as root and clears it, so each region is
    * handed out once; null if none is pending.
    */
   public final Bounds takeCachedRect() {
      Bounds cached = this.rect;
      this.rect = null;
      return cached;
   }

   public void copyBoundsTo(Bounds into) {
      into.x = 0;
      into.y = 0;
      into.width = this.width;
      into.height = this.height;
   }

   public void writeTo(DataOutput output) throws IOException {
      MessageBuffer buffer = new MessageBuffer(MessageSchema.OUTGOING);
      // The length prefix comes from a buffer just created and unfilled, written before the buffer
      // itself.
      output.writeInt(buffer.getSerializedSize());
      buffer.writeTo((OutputStream)output);
   }

   public Item(boolean flag) {
   }

   public void refreshBounds(boolean propagate) {
      this.updateBounds();
   }

   public final void setVisible(boolean visible) {
      if(this.visible != visible) {
         this.visible = visible;
         this.updateBounds();
      }

   }

   public Item asShowing() {
      return this.isCurrent()?this:null;
   }

   public final boolean hasFlag(int flag) {
      return 0 != (this.flags & flag);
   }

   public boolean isCurrent() {
      // A root item counts as current; a child only when its parent has it selected.
      return this.parent == null || this == this.parent.getSelected();
   }

   public final int distanceX(Item target) {
      // Walks up the parent chain, so target must be this item or an ancestor; otherwise the walk
      // reaches a null parent and throws.
      return target != this?this.parent.distanceX(target) + this.posX + this.parent.getOffsetX():0;
   }

   public final int distanceY(Item target) {
      return target != this?this.parent.distanceY(target) + this.posY + this.parent.getOffsetY():0;
   }

   public final boolean tryDismiss() {
      if(this.isPassThrough()) {
         this.notifyParent();
         return true;
      } else {
         return false;
      }
   }

   public int getPriority() {
      return this.isPassThrough()?1000:0;
   }

   public int getWidth() {
      return this.width;
   }

   /** The widest the item wants to be; Integer.MAX_VALUE when it takes any width. */
   public int getMaxWidth() {
      return this.width;
   }

   /** The tallest the item wants to be. */
   public int getMaxHeight() {
      return this.height;
   }

   public int getHeight() {
      return this.height;
   }

   public final int getRight() {
      return this.posX + this.width;
   }

   public final int getBottom() {
      return this.posY + this.height;
   }

   public Item() {
      this.visible = true;
   }

   public Item(int x, int y, int width, int height) {
      this.visible = true;
      this.posX = x;
      this.posY = y;
      this.width = width;
      this.height = height;
   }

   public final void updateBounds() {
      this.propagateBounds(0, 0, this.width, this.height);
   }

   public final boolean isInBounds() {
      return this.isCurrent() && this.isRegionVisible(0, 0, this.width, this.height) || this.isAlwaysOnTop();
   }

   public final void setY(int y) {
      if(this.posY != y) {
         int old_posY = this.posY;
         this.posY = y;
         this.setBoundsAndNotify(this.posX, old_posY, this.width, this.height);
      }

   }

   public final void setX(int x) {
      if(this.posX != x) {
         int old_posX = this.posX;
         this.posX = x;
         this.setBoundsAndNotify(old_posX, this.posY, this.width, this.height);
      }

   }

   public final void setHeight(int height) {
      if(this.height != height) {
         int old_height = this.height;
         this.height = height;
         this.setBoundsAndNotify(this.posX, this.posY, this.width, old_height);
      }

   }

   public final void setWidth(int width) {
      if(this.width != width) {
         int old_width = this.width;
         this.width = width;
         this.setBoundsAndNotify(this.posX, this.posY, old_width, this.height);
      }

   }

   public final void paintClipped(CanvasPainter painter, int x, int y) {
      int drawX = x + this.posX;
      int drawY = y + this.posY;
      // draw only when the item intersects the painter's clip rectangle
      if(this.visible && (painter.getClipY() < drawY + this.height && drawY < painter.getClipY() + painter.getClipHeight()) && (painter.getClipX() < drawX + this.width && drawX < painter.getClipX() + painter.getClipWidth())) {
         this.onDraw(painter, drawX, drawY);
      }

   }

   public final void layoutAligned(int x, int y, int width, int height) {
      if(!this.hasFlag(1)) {
         if(!this.hasFlag(2)) {
            if(this.hasFlag(4)) {
               // Centers within the given span, e.g. span 100 and item width 40 shifts x by 30.
               x += (width - this.width) / 2;
            }
         } else {
            x += width - this.width;
         }
      }

      if(!this.hasFlag(8)) {
         if(!this.hasFlag(16)) {
            if(this.hasFlag(32)) {
               y += (height - this.height) / 2;
            }
         } else {
            y += height - this.height;
         }
      }

      this.setLocation(x, y);
   }

   /**
    * When pass-through, writes how far the point lies outside the item into distance[0] and
    * distance[1], 0 meaning inside on that axis; e.g. direction 130 with width 100 gives 30, and
    * -5 gives 5.
    */
   public boolean measureOutside(int direction, int mode, int[] distance, boolean pixels, boolean notify) {
      if(this.isPassThrough()) {
         int itemWidth = this.width;
         int itemHeight = this.height;
         // distance of the point from the item's area along each axis
         if(direction >= 0) {
            direction = direction > itemWidth?direction - itemWidth:0;
         } else {
            direction = -direction;
         }

         if(mode >= 0) {
            mode = mode > itemHeight?mode - itemHeight:0;
         } else {
            mode = -mode;
         }

         distance[0] = direction;
         distance[1] = mode;
         // Succeeds when the point is inside on both axes, or whenever notify is false; the parent
         // is told only if pixels is set.
         if(direction == 0 && mode == 0 || !notify) {
            if(pixels) {
               this.notifyParent();
            }

            return true;
         }
      }

      return false;
   }

   public boolean tryActivateRect(int direction, Bounds into, boolean mode) {
      // Applies only to a pass-through item that is not already its parent's selection.
      if(!this.isCurrent() && this.isPassThrough()) {
         if(into != null) {
            into.x = 0;
            into.y = 0;
            into.width = this.width;
            into.height = this.height;
         }

         if(mode) {
            this.tryDismiss();
         }

         return true;
      } else {
         return false;
      }
   }

   public final Item getRoot() {
      return this.parent != null?this.parent.getRoot():this;
   }

   public void notifyParent() {
      if(this.parent != null) {
         this.parent.select(this);
      }

   }

   /**
    * Takes the bounds before the change; the old area is passed relative to the new position so
    * that, once translated up the chain, it covers where the item used to be.
    */
   public void setBoundsAndNotify(int old_posX, int old_posY, int old_width, int old_height) {
      this.propagateBounds(old_posX - this.posX, old_posY - this.posY, old_width, old_height);
      // The new area is reported after the old one, so the root's rect ends up holding the new
      // area.
      this.propagateBounds(0, 0, this.width, this.height);
      // Passes the old x and old width, not the new values.
      this.onPositionChanged(old_posX, old_width);
      if(this.parent != null) {
         this.parent.onChildChanged(this);
      }
   }

   public boolean isRegionVisible(int x, int y, int width, int height) {
      if(this.parent != null) {
         int localX = x + this.posX;
         int localY = y + this.posY;
         int parentX = localX + this.parent.getOffsetX();
         int parentY = localY + this.parent.getOffsetY();
         return this.parent.isRegionVisible(parentX, parentY, width, height);
      } else {
         return true;
      }
   }

   /**
    * Translates the region by each ancestor's position and offset until the root, which stores it,
    * reusing its Bounds object when one exists.
    */
   public final void propagateBounds(int x, int y, int width, int height) {
      if(this.parent == null) {
         if(this.rect != null) {
            this.rect.set(x, y, width, height);
         } else {
            this.rect = new Bounds(x, y, width, height);
         }

      } else {
         int localX = x + this.posX;
         int localY = y + this.posY;
         int parentX = localX + this.parent.getOffsetX();
         int parentY = localY + this.parent.getOffsetY();
         this.parent.propagateBounds(parentX, parentY, width, height);
      }
   }

   public final void setBounds(int x, int y, int width, int height) {
      if(this.posX != x || this.posY != y || this.width != width || this.height != height) {
         int old_posX = this.posX;
         int old_posY = this.posY;
         int old_width = this.width;
         int old_height = this.height;
         this.posX = x;
         this.posY = y;
         this.width = width;
         this.height = height;
         this.setBoundsAndNotify(old_posX, old_posY, old_width, old_height);
      }

   }

   public final void setLocation(int x, int y) {
      if(this.posX != x || this.posY != y) {
         int old_posX = this.posX;
         int old_posY = this.posY;
         this.posX = x;
         this.posY = y;
         this.setBoundsAndNotify(old_posX, old_posY, this.width, this.height);
      }

   }

   public final void setSize(int width, int height) {
      if(this.width != width || this.height != height) {
         int old_width = this.width;
         int old_height = this.height;
         this.width = width;
         this.height = height;
         this.setBoundsAndNotify(this.posX, this.posY, old_width, old_height);
      }

   }
}
