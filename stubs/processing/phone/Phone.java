/*
 * Stand-in for the sketch library's processing.phone.Phone (no registry serves it): the sketch only
 * constructs it, so it does nothing.
 */
package processing.phone;

import processing.core.PMIDlet;

public class Phone {
  public Phone(PMIDlet midlet) {
  }
}
