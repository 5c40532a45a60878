/*
 * Stand-in for the sketch library's processing.core.PFont (no registry serves it): a font loaded by
 * PMIDlet.loadFont, over a MIDP Font.
 */
package processing.core;

import javax.microedition.lcdui.Font;

public class PFont {
  final Font font;

  PFont(Font font) {
    this.font = font;
  }
}
