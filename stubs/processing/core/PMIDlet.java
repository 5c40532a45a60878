/*
 * Stand-in for the sketch library's processing.core.PMIDlet (no registry serves it): the MIDlet a
 * sketch extends. It shows a full-screen Canvas, runs setup() once and draw() at the frame rate,
 * hands the Canvas's keys to keyPressed() and keyReleased(), and draws with MIDP's Graphics. It holds
 * only what foofpong.java calls.
 */
package processing.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class PMIDlet extends MIDlet {
  public int width;
  public int height;
  /** The character of the last key pressed. */
  public char key;
  /** The game action of the last key pressed: UP 1, LEFT 2, RIGHT 5, DOWN 6, or 0. */
  public int keyCode;

  private Canvas canvas;
  private Graphics g;
  private int fillColor;
  private PFont font;
  private int align;
  private int frameMillis = 50;
  private volatile boolean running;

  protected void startApp() {
    if (canvas != null) return;
    canvas = new Canvas() {
      protected void paint(Graphics graphics) {
        g = graphics;
        draw();
      }

      protected void keyPressed(int code) {
        key = (char) code;
        keyCode = getGameAction(code);
        PMIDlet.this.keyPressed();
      }

      protected void keyReleased(int code) {
        PMIDlet.this.keyReleased();
      }
    };
    canvas.setFullScreenMode(true);
    width = canvas.getWidth();
    height = canvas.getHeight();
    setup();
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    new Thread() {
      public void run() {
        while (running) {
          canvas.repaint();
          canvas.serviceRepaints();
          try {
            Thread.sleep(frameMillis);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }.start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    running = false;
    destroy();
  }

  public void setup() {
  }

  public void draw() {
  }

  public void destroy() {
  }

  public void keyPressed() {
  }

  public void keyReleased() {
  }

  public void libraryEvent(Object source, int id, Object data) {
  }

  public void framerate(int fps) {
    frameMillis = 1000 / fps;
  }

  public void background(int gray) {
    g.setColor(gray, gray, gray);
    g.fillRect(0, 0, width, height);
  }

  public void fill(int gray) {
    fill(gray, gray, gray);
  }

  public void fill(int red, int green, int blue) {
    fillColor = (red << 16) | (green << 8) | blue;
  }

  /** Shapes are drawn filled with no outline, so there is no stroke to turn off. */
  public void noStroke() {
  }

  public void ellipse(int x, int y, int w, int h) {
    g.setColor(fillColor);
    g.fillArc(x - w / 2, y - h / 2, w, h, 0, 360);
  }

  public void rect(int x, int y, int w, int h) {
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
  }

  public PFont loadFont(int face, int style, int size) {
    return new PFont(Font.getFont(face, style, size));
  }

  public void textFont(PFont font) {
    this.font = font;
  }

  /** 2 centres each line of text() in its box; any other value puts the lines at the box's left. */
  public void textAlign(int align) {
    this.align = align;
  }

  /** Draws the lines of s, split at newlines and wrapped at spaces to the width w, from x, y down. */
  public void text(String s, int x, int y, int w, int h) {
    Font f = font.font;
    g.setFont(f);
    g.setColor(fillColor);
    for (int start = 0; start <= s.length(); ) {
      int end = s.indexOf('\n', start);
      if (end < 0) end = s.length();
      String line = s.substring(start, end);
      start = end + 1;
      while (true) {
        int cut = line.length();
        while (f.stringWidth(line.substring(0, cut)) > w && line.lastIndexOf(' ', cut - 1) > 0) {
          cut = line.lastIndexOf(' ', cut - 1);
        }
        String part = line.substring(0, cut);
        g.drawString(part, align == 2 ? x + (w - f.stringWidth(part)) / 2 : x, y, Graphics.TOP | Graphics.LEFT);
        y += f.getHeight();
        if (cut == line.length()) break;
        line = line.substring(cut + 1);
      }
    }
  }

  /** Fixed-point division: a / b with 16 fraction bits. */
  public int div(int a, int b) {
    return (int) (((long) a << 16) / b);
  }

  /** Fixed-point multiplication: a * b without its 16 fraction bits. */
  public int mul(int a, int b) {
    return (int) (((long) a * b) >> 16);
  }

  public int length(Object[] array) {
    return array.length;
  }
}
