/*
 * Stand-in for the sketch library's processing.bluetooth.Device (no registry serves it): a phone
 * found by Bluetooth.find(). Its radio is stood in for by TCP, so its address is host:port.
 */
package processing.bluetooth;

public class Device {
  public final String address;

  Device(String address) {
    this.address = address;
  }
}
