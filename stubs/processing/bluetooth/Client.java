/*
 * Stand-in for the sketch library's processing.bluetooth.Client (no registry serves it): a connection
 * between two phones, here a TCP socket. Written ints go out on flush(); an I/O failure is raised
 * unchecked.
 */
package processing.bluetooth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Client {
  final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;

  Client(Socket socket) throws IOException {
    this.socket = socket;
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public int available() {
    try {
      return in.available();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public int readInt() {
    try {
      return in.readInt();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeInt(int value) {
    try {
      out.writeInt(value);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void flush() {
    try {
      out.flush();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
