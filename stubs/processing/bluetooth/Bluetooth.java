/*
 * Stand-in for the sketch library's processing.bluetooth.Bluetooth (no registry serves it). The
 * phone's radio is stood in for by TCP on this machine: start(name) offers the service on the port
 * that the system property bluetooth.port names (default 7070), and find() tries each host:port of
 * the comma-separated system property bluetooth.devices (default localhost at that port). It reports
 * to the MIDlet's libraryEvent(this, id, data): 1 a Device found; 2 the search finished, with the
 * Device[] found; 3 the Service[] a found device offers; 4 the Service[] of all found; 5 (on the
 * host) a Client that joined.
 */
package processing.bluetooth;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import processing.core.PMIDlet;

public class Bluetooth {
  /** The first byte a phone sends to a service: ASK for its name while searching, or JOIN it. */
  static final int ASK = 0, JOIN = 1;
  static final String PORT = setting("bluetooth.port", "7070");

  private final PMIDlet midlet;
  /** The service and the connections that stop() closes. */
  private final Vector<Closeable> open = new Vector<Closeable>();

  public Bluetooth(PMIDlet midlet) {
    this.midlet = midlet;
  }

  /** Offers the service name and, in the background, accepts the phones that ask for it or join. */
  public void start(final String name) {
    final ServerSocket server;
    try {
      server = new ServerSocket(Integer.parseInt(PORT));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    open.add(server);
    new Thread() {
      public void run() {
        try {
          while (true) {
            Socket socket = server.accept();
            if (socket.getInputStream().read() == JOIN) {
              midlet.libraryEvent(Bluetooth.this, 5, keep(new Client(socket)));
            } else {
              new DataOutputStream(socket.getOutputStream()).writeUTF(name);
              socket.close();
            }
          }
        } catch (IOException e) {
          // stop() closed the service.
        }
      }
    }.start();
  }

  /** Searches the addresses of the setting in the background and reports what it finds. */
  public void find() {
    new Thread() {
      public void run() {
        Vector<Device> devices = new Vector<Device>();
        Vector<Service> services = new Vector<Service>();
        for (String address : setting("bluetooth.devices", "localhost:" + PORT).split(",")) {
          try {
            Socket socket = open(address.trim());
            try {
              Device device = new Device(address.trim());
              devices.add(device);
              midlet.libraryEvent(Bluetooth.this, 1, device);
              socket.getOutputStream().write(ASK);
              String name = new DataInputStream(socket.getInputStream()).readUTF();
              services.add(new Service(name, device, Bluetooth.this));
            } finally {
              socket.close();
            }
          } catch (IOException e) {
            // Nothing answers at this address, or it offers no service.
          }
        }
        midlet.libraryEvent(Bluetooth.this, 2, devices.toArray(new Device[0]));
        for (Service service : services) {
          midlet.libraryEvent(Bluetooth.this, 3, new Service[] {service});
        }
        if (!services.isEmpty()) {
          midlet.libraryEvent(Bluetooth.this, 4, services.toArray(new Service[0]));
        }
      }
    }.start();
  }

  /** Closes the service and every connection. */
  public void stop() {
    synchronized (open) {
      for (Closeable closeable : open) {
        try {
          closeable.close();
        } catch (IOException e) {
          // Already closed.
        }
      }
      open.clear();
    }
  }

  Client keep(Client client) {
    open.add(client.socket);
    return client;
  }

  /** The phone's class loader passes on only the one-argument System.getProperty. */
  static String setting(String name, String otherwise) {
    String value = System.getProperty(name);
    return value == null ? otherwise : value;
  }

  static Socket open(String address) throws IOException {
    int colon = address.lastIndexOf(':');
    return new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
  }
}
