/*
 * Stand-in for the sketch library's processing.phone.Phone (no registry serves it): the sketch only
 * constructs it, so it holds the MIDlet and nothing else.
 */
package processing.phone;

import processing.core.PMIDlet;

public class Phone {
  final PMIDlet midlet;

  public Phone(PMIDlet midlet) {
    this.midlet = midlet;
  }
}
