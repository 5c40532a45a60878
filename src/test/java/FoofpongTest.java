/*
 * The tests start the foofpong MIDlet in MicroEmulator with no window, press keys on its Canvas,
 * and check its public fields: state, ball and racket vectors, and scores. OtherPhone plays the
 * second phone through processing.bluetooth, whose TCP connections carry each ball as seven ints.
 * start() gives each test a fresh game, and end() closes the other phone's connections and
 * destroys the game. Some tests first call stopFrames() so that no frame moves the game, then set
 * fields and call its collision methods directly. Each wait polls every 10 ms, and the Timeout
 * rule ends any wait that never returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import processing.bluetooth.Bluetooth;
import processing.bluetooth.Client;
import processing.bluetooth.Service;
import processing.core.PMIDlet;

/**
 * Starts the game as the phone does, in MicroEmulator with no window, and plays it through the
 * phone's keys. The other phone of a match is this test, through processing.bluetooth.
 */
public class FoofpongTest {
  @Rule
  public Timeout timeout = Timeout.seconds(20);

  foofpong game;
  MIDletAccess phone;
  DisplayAccess display;
  Canvas canvas;
  OtherPhone other;

  /** The test's phone: it keeps the last data its Bluetooth reported under each event id. */
  static class OtherPhone extends PMIDlet {
    /**
     * There are six slots so that event ids 1 to 5 index the array directly, and slot 0 stays
     * unused. The array is atomic because Bluetooth's own threads write it while the test thread
     * polls it.
     */
    final AtomicReferenceArray<Object> reported = new AtomicReferenceArray<Object>(6);
    final Bluetooth bt = new Bluetooth(this);

    public void libraryEvent(Object source, int id, Object data) {
      // A later report with the same id replaces the earlier one.
      reported.set(id, data);
    }

    /**
     * This returns the first non-null report and has no limit of its own, so a report that never
     * comes ends only at the 20-second timeout.
     */
    Object await(int id) throws InterruptedException {
      while (reported.get(id) == null) Thread.sleep(10);
      return reported.get(id);
    }
  }

  @Before
  public void start() throws InterruptedException {
    // startApp runs setup() before it makes the Canvas current, so the wait below also means the
    // game's fields are initialised.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "foofpong"});
    game = (foofpong) MIDletBridge.getCurrentMIDlet();
    phone = MIDletBridge.getMIDletAccess(game);
    display = phone.getDisplayAccess();
    while ((canvas = (Canvas) display.getCurrent()) == null) Thread.sleep(10);
    // This MIDlet is never started; only its Bluetooth is used.
    other = new OtherPhone();
  }

  @After
  public void end() throws Exception {
    // This closes the other phone's server socket, which frees the port for the next test's
    // start(name).
    other.bt.stop();
    phone.destroyApp(true);
  }

  void press(int gameAction) {
    // Sending the canvas's own key code for an action makes PMIDlet's getGameAction give that
    // action back as keyCode.
    display.keyPressed(canvas.getKeyCode(gameAction));
  }

  void awaitState(int state) throws InterruptedException {
    while (game.state != state) Thread.sleep(10);
  }

  /** Runs the task on the phone's event thread, between two of the game's frames. */
  void betweenFrames(final Runnable task) throws InterruptedException {
    // The latch makes betweenFrames return only after the task has run, so the caller's assertions
    // see its effect. If the task throws, the latch is never counted down and the wait lasts until
    // the timeout.
    final CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(game).callSerially(new Runnable() {
      public void run() {
        task.run();
        done.countDown();
      }
    });
    done.await();
  }

  /** Stops the game's frames, so that a test can run its rules one step at a time. */
  void stopFrames() throws Exception {
    // destroyApp clears the running flag, so the frame loop ends after its current sleep. At the
    // default 50 ms frame, 100 ms lets a frame in progress finish before the test writes fields.
    phone.destroyApp(true);
    Thread.sleep(100);
  }

  /** The game hosts (LEFT) and the test's phone finds it and joins. */
  Client joinHostedGame() throws Exception {
    press(Canvas.LEFT);
    awaitState(game.STATE_HOSTING);
    // find() reports event 4 only when it finds at least one service. Otherwise the await below
    // waits until the timeout.
    other.bt.find();
    // connect() sends JOIN, and the game then receives the other end of this connection as its
    // event 5, which moves it to PLAYING.
    Client client = ((Service[]) other.await(4))[0].connect();
    awaitState(game.STATE_PLAYING);
    return client;
  }

  int[] readBall(Client client) {
    int[] ball = new int[7];
    // A ball is seven ints; the last one is the score flag that later tests check.
    for (int i = 0; i < 7; i++) ball[i] = client.readInt();
    return ball;
  }

  void sendBall(Client client, int[] ball) {
    for (int value : ball) client.writeInt(value);
    // Client buffers what is written, so without flush the game would never read the ball.
    client.flush();
  }

  @Test
  public void startsInTheMenuWithAStillBallAndRacket() throws Exception {
    assertEquals(game.STATE_MENU, game.state);
    assertArrayEquals(new int[] {game.width / 2, game.height / 2}, game.ballPos);
    assertArrayEquals(new int[] {game.width / 2 - 35, game.height - 40}, game.racketPos);
    final Image screen = Image.createImage(game.width, game.height);
    betweenFrames(new Runnable() {
      public void run() {
        display.paint(screen.getGraphics());
      }
    });
    int[] rgb = new int[game.width * game.height];
    screen.getRGB(rgb, 0, game.width, 0, 0, game.width, game.height);
    assertEquals(0x640000, rgb[game.height / 2 * game.width + game.width / 2] & 0xffffff);
    // Row height - 35 lies 5 pixels into the racket, whose top is at height - 40. The mask drops
    // the alpha byte that getRGB returns.
    assertEquals(0x646464, rgb[(game.height - 35) * game.width + game.width / 2] & 0xffffff);
    boolean text = false;
    // Any pixel that is not black in the top 30 rows counts as menu text.
    for (int i = 0; i < 30 * game.width; i++) text |= (rgb[i] & 0xffffff) != 0;
    assertTrue("menu text drawn", text);
  }

  @Test
  public void downStartsSinglePlayAndTheKeysMoveTheRacket() throws Exception {
    press(Canvas.DOWN);
    awaitState(game.STATE_SINGLEPLAY);
    int ballY = game.ballPos[1];
    Thread.sleep(200);
    assertTrue("ball falls", game.ballPos[1] > ballY);
    int racketX = game.racketPos[0];
    // PMIDlet stores the code as the key character, so KEY_NUM4 arrives as '4'.
    display.keyPressed(Canvas.KEY_NUM4);
    Thread.sleep(200);
    assertTrue("4 moves the racket left", game.racketPos[0] < racketX);
    display.keyReleased(Canvas.KEY_NUM4);
    while (game.racketAcc[0] != 0) Thread.sleep(10);
    assertEquals("releasing stops the racket", 0, game.racketVel[0]);
  }

  @Test
  public void theBallBouncesOffRacketCeilingAndWallsAndRestartsWhenMissed() throws Exception {
    stopFrames();
    game.state = game.STATE_SINGLEPLAY;
    int r = game.ballRadius;
    game.racketPos = new int[] {50, 180};
    game.racketNextPos = new int[] {50, 180};
    game.racketVel = new int[] {0, 0};

    // The ball is 5 above the racket top at y 180 and moves down at 50. It leaves moving up at 50
    // and rests on the racket, with its centre at 180 - r.
    game.ballNextPos = new int[] {60, 175};
    game.ballVel = new int[] {0, 50};
    game.calcBallCollisions();
    assertArrayEquals("racket", new int[] {0, -50}, game.ballVel);
    assertEquals(180 - r, game.ballNextPos[1]);

    // A ball more than 2r above the top bounces back at half speed: -40 becomes 20, and its centre
    // sits at r.
    game.ballNextPos = new int[] {60, -2 * r - 1};
    game.ballVel = new int[] {0, -40};
    game.calcBallCollisions();
    assertArrayEquals("ceiling, at half speed", new int[] {0, 20}, game.ballVel);
    assertEquals(r, game.ballNextPos[1]);

    game.ballNextPos = new int[] {game.width - r + 1, 100};
    game.ballVel = new int[] {40, 0};
    game.calcBallCollisions();
    assertArrayEquals("right wall", new int[] {game.width - r, 100}, game.ballNextPos);
    assertEquals(-20, game.ballVel[0]);

    game.ballNextPos = new int[] {r - 1, 100};
    game.ballVel = new int[] {-40, 0};
    game.calcBallCollisions();
    assertArrayEquals("left wall", new int[] {r, 100}, game.ballNextPos);
    assertEquals(20, game.ballVel[0]);

    // A ball more than 2r below the ground starts again in the same column at r / 2, with no
    // vertical speed.
    game.ballNextPos = new int[] {60, game.height + 2 * r + 1};
    game.ballVel = new int[] {0, 40};
    game.calcBallCollisions();
    assertArrayEquals("missed, restarts near the top", new int[] {60, r / 2}, game.ballNextPos);
    assertEquals(0, game.ballVel[1]);
  }

  @Test
  public void theRacketStaysOnTheScreenAndNoHigherThanHalfOfIt() throws Exception {
    stopFrames();
    game.racketNextPos = new int[] {-5, 150};
    game.calcRacketCollisions();
    assertArrayEquals(new int[] {0, 150}, game.racketNextPos);

    game.racketNextPos = new int[] {game.width, 150};
    game.calcRacketCollisions();
    assertArrayEquals(new int[] {game.width - game.racketWidth, 150}, game.racketNextPos);

    // With boost on and upward acceleration, a racket above half height is held at height / 2, and
    // its acceleration falls back to gravity.
    game.BOOST = 1;
    game.racketAcc[1] = -30;
    game.racketNextPos = new int[] {50, game.height / 2 - 1};
    game.calcRacketCollisions();
    assertArrayEquals(new int[] {50, game.height / 2}, game.racketNextPos);
    assertEquals("boost ends", 0, game.BOOST);
    assertEquals(game.racketGrav, game.racketAcc[1]);

    game.racketNextPos = new int[] {50, game.height};
    game.calcRacketCollisions();
    assertArrayEquals(new int[] {50, game.height - game.racketHeight}, game.racketNextPos);
  }

  @Test
  public void aHostedGameIsJoinedAndHoldsTheBall() throws Exception {
    joinHostedGame();
    // The host holds the ball first, as side 1.
    assertEquals(1, game.YOUR_SIDE);
  }

  @Test
  public void findingJoinsAGameOfferedOnThisMachine() throws Exception {
    other.bt.start("foofpong");
    press(Canvas.RIGHT);
    awaitState(game.STATE_CLIENT);
    while (game.services == null) Thread.sleep(10);
    // The port follows localhost because find() searches the default address.
    assertTrue(game.msg, game.msg.matches("Found game on localhost:\\d+\\.\n Press -> to begin"));
    press(Canvas.RIGHT);
    awaitState(game.STATE_PLAYING);
    assertEquals(0, game.YOUR_SIDE);
    assertNotNull(other.await(5));
  }

  @Test
  public void sixJoinsNoServiceButTheGame() throws Exception {
    other.bt.start("chat");
    // Key 6 searches, as RIGHT does. The second 6 must not join, because the only service found is
    // named chat.
    display.keyPressed(Canvas.KEY_NUM6);
    while (game.services == null) Thread.sleep(10);
    display.keyPressed(Canvas.KEY_NUM6);
    // The empty task only waits until the event thread has passed the second key press.
    betweenFrames(new Runnable() {
      public void run() {}
    });
    assertEquals(game.STATE_CLIENT, game.state);
  }

  @Test
  public void findingWithNothingOfferedEndsInNothingFound() throws Exception {
    // Nothing listens on the port, so the search ends with no device, and the game stays in
    // STATE_CLIENT with that message.
    press(Canvas.RIGHT);
    while (!game.msg.equals("Nothing found.")) Thread.sleep(10);
    assertEquals(game.STATE_CLIENT, game.state);
  }

  @Test
  public void aBallThroughTheCeilingEntersTheOtherSideAtTheSameColumn() throws Exception {
    Client client = joinHostedGame();
    betweenFrames(new Runnable() {
      public void run() {
        game.ballPos = new int[] {game.width / 2, -3 * game.ballRadius};
        game.ballVel = new int[] {5, -100};
      }
    });
    int[] sent = readBall(client);
    // At index 4, 1 << 15 is one half in 16-bit fixed point: div(width / 2, width) gives 32768.
    // The game hands the ball over and leaves the side it held.
    assertArrayEquals(new int[] {5, 45, 0, 9, 1 << 15, game.ballRadius / 2, 0}, sent);
    assertEquals(0, game.YOUR_SIDE);

    // 1 << 14 is one quarter, so the ball enters at width / 4 at the top.
    sendBall(client, new int[] {0, 0, 0, 0, 1 << 14, 77, 0});
    while (game.YOUR_SIDE != 1) Thread.sleep(10);
    assertArrayEquals("a quarter of the width, at the top", new int[] {game.width / 4, 0}, game.ballPos);
  }

  @Test
  public void aBallPastTheGroundScoresForTheOtherSideAndDownDropsItAgain() throws Exception {
    Client client = joinHostedGame();
    betweenFrames(new Runnable() {
      public void run() {
        game.ballPos = new int[] {game.width / 2, game.height + 3 * game.ballRadius};
        game.ballVel = new int[] {0, 0};
      }
    });
    // A ball 3r below the ground is sent with flag 1, and the game counts the point for the other
    // side.
    assertEquals("score flag", 1, readBall(client)[6]);
    awaitState(game.STATE_BALL_LOST);
    assertEquals(1, game.OPPONENT_POINTS);
    // The int 1 tells the game to play on.
    client.writeInt(1);
    client.flush();
    awaitState(game.STATE_PLAYING);
    assertEquals(0, game.YOUR_SIDE);

    // A ball with flag 1 means the other side lost it. The game scores a point, centres the ball
    // and waits for DOWN before it sends its own 1.
    sendBall(client, new int[] {3, 4, 0, 9, 100, 100, 1});
    awaitState(game.STATE_BALL_SCORED);
    assertEquals(1, game.YOUR_POINTS);
    assertArrayEquals(new int[] {game.width / 2, game.height / 2}, game.ballPos);
    press(Canvas.DOWN);
    assertEquals("go", 1, client.readInt());
    awaitState(game.STATE_PLAYING);
    assertEquals(1, game.YOUR_SIDE);
    assertEquals(9, game.ballAcc[1]);
  }

  @Test
  public void endingTheGameStopsItsBluetooth() throws Exception {
    Client client = joinHostedGame();
    phone.destroyApp(true);
    try {
      // When the game is destroyed, its end of the connection closes. readInt then hits the end of
      // the stream, and Client raises that as a RuntimeException.
      client.readInt();
      fail("the connection is still open");
    } catch (RuntimeException closed) {
      // The game closed it.
    }
  }
}
