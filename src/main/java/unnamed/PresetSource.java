package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The location source of the location server at the JAD's LocationProviderAddress: the device's
 * cell (CellInfo.toStats: cell id, area code, network and country codes) is posted as an int
 * length and the message; the answer is an int length and a POINT_ENTRY (1 the point, 2 the
 * accuracy in metres, -1 when the server knows no position for the cell).
 */
public final class PresetSource extends Platform {

  private final String address;

  public PresetSource(SessionCore session, String address) {
    super(session);
    this.address = address;
  }

  protected void locate(CellInfo cell) throws IOException {
    // One connection per lookup; the finally block closes it even when the request or the answer
    // fails.
    HttpConnection conn = (HttpConnection) Connector.open(address);
    try {
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("Content-Type", "application/binary");
      MessageBuffer request = cell.toStats();
      DataOutputStream out = conn.openDataOutputStream();
      // The length goes first so the server can frame the message.
      out.writeInt(request.getSerializedSize());
      request.writeTo(out);
      out.close();
      // Any status but 200 throws before the body is read.
      if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new IOException("location server: HTTP " + conn.getResponseCode());
      }
      DataInputStream in = conn.openDataInputStream();
      MessageBuffer answer = SearchResult.readProto(MessageSchema.POINT_ENTRY, in);
      in.close();
      int radius = answer.getInt(2);
      // A negative radius means the server knows no position: the cell is remembered as unknown
      // and no position is set.
      if (radius < 0) {
        CellIdSource.remember(cell.major, cell.minor, new Bytes(0, 0), -1);
        return;
      }
      MessageBuffer point = answer.getMessage(1);
      Bytes position = new Bytes(point.getInt(1), point.getInt(2));
      setPosition(cell.major, cell.minor, position, radius);
      CellIdSource.remember(cell.major, cell.minor, position, radius);
    } finally {
      conn.close();
    }
  }

  public String getProviderName() {
    return "network";
  }
}
