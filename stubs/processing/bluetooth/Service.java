/*
 * Stand-in for the sketch library's processing.bluetooth.Service (no registry serves it): a service
 * that a found Device offers, joined over TCP.
 */
package processing.bluetooth;

import java.io.IOException;
import java.net.Socket;

public class Service {
  public final String name;
  public final Device device;
  final Bluetooth bluetooth;

  Service(String name, Device device, Bluetooth bluetooth) {
    this.name = name;
    this.device = device;
    this.bluetooth = bluetooth;
  }

  /** Joins the service: the host reports the returned Client's other end as its event 5. */
  public Client connect() {
    try {
      Socket socket = Bluetooth.open(device.address);
      socket.getOutputStream().write(Bluetooth.JOIN);
      return bluetooth.keep(new Client(socket));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
