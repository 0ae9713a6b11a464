/*
 * Builds a request from a uid or raw bytes, lets callers add stage and tile asks, and queues it
 * with AppState, either at once or through a DelayedRequest. writeTo sends the request with a
 * length prefix and records the send time. readFrom parses the response, logs tile-load timings
 * when tiles arrived, and notifies the listener. After a successful read, the getters read
 * response fields, and applyTo copies each returned tile into a MapLayer at the response's zoom.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Request/response pair. `request` is the outgoing request built here. `response` is the parsed
 * response, so response getters are usable only after readFrom has succeeded.
 */
public final class SharedObject implements Persistable, RequestCallback {

  private final int id;
  private final EventListener listener;
  private final MessageBuffer request;
  private final long createTime;

  /**
   * Shared by all instances and incremented once per construction, so each toString shows its own
   * number.
   */
  private static int nextId;
  /**
   * Static: set by getData from whichever response was read last, and read by flush on every
   * instance.
   */
  public static int lastCount;

  private MessageBuffer response;
  public boolean enabled = true;
  private long sendTime;
  public boolean failed;

  // Timing fields
  private long readStartTime;
  private long readEndTime;

  /**
   * Cancels the pending delay, then queues this exchange immediately.
   */
  public final void dispatch(DelayedRequest target) {
    target.cancel();
    registerWithScheduler();
  }

  public SharedObject(EventListener listener, Bytes bytes) {
    this(listener, null, bytes);
  }

  public SharedObject(EventListener listener, String uid) {
    this(listener, uid, null);
  }

  private void registerWithScheduler() {
    AppState.getInstance().enqueue(this);
  }

  public final String toString() {
    return new StringBuffer().append("SVR[").append(id).append("]").toString();
  }

  public final String getName() {
    return response.getString(2);
  }

  /** The id of the panorama after (forward) or before this one (response 4, 5), or null. */
  public final String getNeighbor(boolean forward) {
    String name = SearchResult.readString(response, forward ? 4 : 5);
    return StringUtil.isEmpty(name) ? null : name;
  }

  /**
   * Also stores the data's index in lastCount, which decides whether the next flush of any
   * instance is delayed.
   */
  public final CharUtil getData() {
    CharUtil data = new CharUtil(response.getOrCreateMessage(3));
    lastCount = data.getIndex();
    return data;
  }

  public final int getKind() {
    return 40;
  }

  public final boolean isVisible() {
    return true;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final boolean hasChildren() {
    return response.hasField(17);
  }

  public final boolean isValid() {
    return !StringUtil.isEmpty(SearchResult.readString(response, 2));
  }

  public final void flush() {
    // A positive lastCount combined with field 17 in the request routes the send through a
    // DelayedRequest for lastCount. Otherwise the request is queued at once.
    if (lastCount > 0 && request.hasField(17)) {
      new DelayedRequest(this).send(lastCount);
      return;
    }

    registerWithScheduler();
  }

  public final void reverseChildren() {
    request.setMessage(17, request.getMessage(17));
  }

  /** Asks for one tile of the stage setStage set: its column and row. */
  public final void addTile(int column, int row) {
    // Each call appends one more child to field 37 of options message 33, so repeated calls
    // accumulate. Duplicate columns and rows are not filtered.
    MessageBuffer mb = request.getOrCreateMessage(33);

    MessageBuffer child = mb.newMessage(37);
    mb.addMessage(37, child);
    child.setInt(39, column);
    child.setInt(40, row);
  }

  /** Asks for the tiles (64 pixels) of a stage: those addTile names, or all of them. */
  public final void setStage(int stage) {
    // Writes into the same message 33 as addTile, so the two can be called in either order. A
    // second call overwrites the layout and the stage.
    MessageBuffer options = request.getOrCreateMessage(33);

    MessageBuffer layout = new MessageBuffer(MessageSchema.OPTIONS_SCHEMA);

    layout.setInt(16, 2);
    options.setMessage(34, layout);

    options.setInt(35, 64);
    options.setInt(36, stage);
  }

  public final void writeTo(DataOutput out) throws IOException {
    // The size prefix lets the reader frame the body. sendTime is stamped only after the whole
    // request has been written.
    out.writeInt(request.getSerializedSize());
    request.writeTo((OutputStream)out);
    sendTime = System.currentTimeMillis();
  }

  /**
   * Uses the uid when one is given and the bytes otherwise. With neither, it throws
   * IllegalArgumentException. Field 51 is set to true in every case.
   */
  private SharedObject(EventListener listener, String uid, Bytes bytes) {
    createTime = System.currentTimeMillis();

    this.listener = listener;
    this.id = nextId++;
    this.request = new MessageBuffer(MessageSchema.REQUEST_SCHEMA);
    if (uid == null) {
      if (bytes == null) {
        throw new IllegalArgumentException();
      }

      request.setBytes(2, bytes.getBytes());
    } else {
      request.setString(1, uid);
    }

    request.setBoolean(51, true);
  }

  public final boolean readFrom(DataInput in) throws IOException {
    // A failed exchange consumes the length-prefixed payload without parsing, which keeps the
    // stream aligned. The listener is still notified and true is returned.
    if (failed) {
      in.skipBytes(Math.abs(in.readInt()));
    } else {
      try {
        int tileCount = 0;
        int totalBytes = 0;
        readStartTime = System.currentTimeMillis();
        response = SearchResult.readProto(MessageSchema.RESPONSE_SCHEMA, in);
        readEndTime = System.currentTimeMillis();

        // Counts the tiles in field 22 and totals the lengths of their field 25 bytes.
        if (response.hasField(17)) {
          MessageBuffer stateMsg = response.getOrCreateMessage(17);
          tileCount = stateMsg.getCount(22);

          for (int index = 0; index < tileCount; ++index) {
            MessageBuffer tile = stateMsg.getMessageAt(22, index);
            totalBytes += tile.getBytes(25).length;
          }
        }

        // Times are measured from creation. For example, created at 0, sent at 120 and read from
        // 300 to 340 logs 120, 300 and 340.
        if (tileCount != 0) {
          CellRecord.logTileLoad("sv",
              (int)(this.sendTime - this.createTime),
              (int)(this.readStartTime - this.createTime),
              (int)(this.readEndTime - this.createTime),
              tileCount, totalBytes, null);
        }
      } catch (OutOfMemoryError e) {
        // On running out of memory, removes the first entry of field 33 from the request and marks
        // the exchange failed, so the next read skips the payload. The error is rethrown.
        request.removeAt(33, 0);
        failed = true;
        throw e;
      }
    }

    if (listener != null) {
      listener.onEvent(this);
    }

    return true;
  }

  public final void applyTo(MapLayer layer) {
    // Needs a response that has been read. The zoom from field 19 applies to every tile, and
    // fields 23 and 24 give each tile's position.
    MessageBuffer mb = response.getOrCreateMessage(17);

    int zoom = mb.getInt(19);
    int count = mb.getCount(22);

    for (int index = 0; index < count; ++index) {
      MessageBuffer tile = mb.getMessageAt(22, index);
      layer.setTileData(zoom, tile.getInt(23), tile.getInt(24), tile.getBytes(25));
    }
  }
}
