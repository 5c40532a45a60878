/*
 * Runs a one-screen bouncing-ball game for phones, played alone or between two devices over
 * Bluetooth. Each frame, draw branches on state. The moving states first compute the next racket
 * and ball positions, clamp or bounce them in the collision methods, then commit and paint them,
 * so the Next arrays hold each frame's tentative step until drawing. Key handlers set racket
 * accelerations or switch states, and libraryEvent fills msg, services and c from Bluetooth
 * discovery and connection. In a two-device game only the side whose YOUR_SIDE is 1 simulates the
 * ball, and it sends seven ints to the other side when the ball leaves the top or falls out at the
 * bottom.
 */
import javax.microedition.lcdui.Canvas;
import processing.bluetooth.Bluetooth;
import processing.bluetooth.Client;
import processing.bluetooth.Device;
import processing.bluetooth.Service;
import processing.core.PFont;
import processing.core.PMIDlet;
import processing.phone.Phone;

public class foofpong extends PMIDlet {

// User globals
  Bluetooth bt;
  Client c;
  Service[] services;
  /**
   * Status text set by libraryEvent and shown under the hosting and searching prompts.
   */
  String msg = "";
  /**
   * Values taken by state; draw and both key switches branch on them.
   */
  final int STATE_MENU = 0;
  final int STATE_HOSTING = 1;
  final int STATE_CLIENT = 2;
  final int STATE_PLAYING = 3;
  final int STATE_BALL_LOST = 4;
  final int STATE_BALL_SCORED = 5;
  final int STATE_SINGLEPLAY = 6;
  /**
   * Set to 1 while up is held and used only to tint the racket; it is cleared on key release or
   * when the racket reaches racketMaxHeight.
   */
  int BOOST = 0;
  int state;
  /**
   * 1 when this device simulates and draws the ball, 0 while it waits to receive it; the host
   * starts with 1 and the joining side with 0.
   */
  int YOUR_SIDE;
  int YOUR_POINTS = 0;
  int OPPONENT_POINTS = 0;

  Phone phone;

// Racket
  int[] racketPos = {0,200};
  /**
   * Tentative position for the current frame; calcRacketCollisions may adjust it before drawRacket
   * copies it into racketPos.
   */
  int[] racketNextPos = {0,200};
  int[] racketVel = {0,0};
  int racketGrav = 12;
  /**
   * Vertical acceleration starts at racketGrav, so the racket sinks while no key is held;
   * keyReleased restores this value.
   */
  int[] racketAcc = {0,racketGrav};

  int racketWidth = 70;
  int racketHeight = 20;
  /**
   * Highest point (smallest y) the racket may reach, set to half the screen height in setup.
   */
  int racketMaxHeight;

// Ball
  int[] ballPos = {0,0};
  int[] ballNextPos = {0,200};
  int[] ballVel = {0,0};
  int ballGrav = 9;
  int[] ballAcc = {0,ballGrav};
  int ballRadius = 10;

// Global variables
  int gravityConstant;
  PFont font;

  public void setup() {
    phone = new Phone(this);
    bt = new Bluetooth(this);
    noStroke();
  // Racket position
    racketPos[0] = racketNextPos[0] = width/2 - racketWidth/2;
    racketPos[1] = racketNextPos[1] = height - racketHeight - 20;

    racketWidth = height/4;
    racketHeight = height/15;

    racketMaxHeight = height/2;

  // Ball pos
    ballRadius = height/20;
    ballPos[0] = ballNextPos[0] = width /2;
    ballPos[1] = ballNextPos[1] = height/2;

    // Divisor applied to every velocity in the position updates; it shrinks as height grows, so
    // the same velocity moves objects further on taller screens.
    gravityConstant = div(7000,height);
    framerate(60);
    font = loadFont(64,0,8);
    textFont(font);
    state = STATE_MENU;

  }

  public void destroy() {
    bt.stop();
  }

  public void draw() {
    background(0);
    switch(state) {
      case STATE_MENU: {
        drawStillBall();
        drawStillRacket();
        fill(200);
        textAlign(2);
        text("A small game\n\nTo host a small game press <-\nTo find a small game press ->\nBluetooth must be enabled!\n\nTo play on you own press down",5,10,width,height);
      } break;
      case STATE_HOSTING: {
        drawStillBall();
        drawStillRacket();
        fill(200);
        textAlign(2);
        text("Waiting for connection...\n" + msg,5,10,width,height);
      } break;
      case STATE_CLIENT: {
        drawStillRacket();
        fill(200);
        textAlign(2);
        text("Searching for game...\n" + msg,5,10,width,height);
      } break;
      case STATE_PLAYING: {
        calcNextRacketPos();
        calcRacketCollisions();
        drawRacket();
        // Only the side holding the ball calculates its position
        if(YOUR_SIDE==1) {
          calcNextBallPos();
          calcBallCollisions();
          drawBall();
        }
        // Gets ball info from opponent
        else {
          fill(200);
          textAlign(2);
          text("Waiting for ball.",5,10,width,height);
          // Waits until the ball packet arrives: velocity x and y, acceleration x and y, position
          // x and y, then a score flag, in the order calcBallCollisions writes them.
          if(c.available() > 0) {
            ballVel[0] = c.readInt();
            ballVel[1] = c.readInt();
            ballAcc[0] = c.readInt();
            ballAcc[1] = c.readInt();
            ballPos[0] = c.readInt();
            // Reverses the div by width the sender applied before writing, so x carries across
            // screens of different widths.
            ballPos[0] = mul(ballPos[0],width);
            ballPos[1] = c.readInt();
            ballPos[1] = 0;
            int score = c.readInt();
            // Receiving the ball makes this side the simulator again.
            YOUR_SIDE = 1;
            // Flag 1 means the sender let the ball fall out at the bottom, so this side scores and
            // parks the ball motionless at the centre until down is pressed.
            if(score == 1) {
              state = STATE_BALL_SCORED;
              YOUR_SIDE = 1;
              YOUR_POINTS++;
              ballPos[0] = width/2;    ballPos[1] = height/2;
              ballVel[0] = 0;          ballVel[1] = 0;
              ballAcc[0] = 0;          ballAcc[1] = 0;
            }
          }
        }
      } break;
      // Shown on the side that let the ball fall; the racket still moves, and the next int from
      // the opponent, sent when the scorer presses down, resumes play with the opponent holding
      // the ball.
      case STATE_BALL_LOST: {
        calcNextRacketPos();
        calcRacketCollisions();
        drawRacket();
        calcRacketCollisions();
        fill(200);
        textAlign(2);
        text("Opponent scored!\n" + YOUR_POINTS + "   " + OPPONENT_POINTS, 5,10,width,height);
        if(c.available() > 0) {
          c.readInt();
          state = STATE_PLAYING;
          YOUR_SIDE = 0;
        }
      } break;
      case STATE_BALL_SCORED: {
        calcNextRacketPos();
        calcRacketCollisions();
        drawRacket();
        drawStillBall();
        fill(200);
        textAlign(2);
        text("You scored!\nPress down to drop ball\n" + YOUR_POINTS + "   " + OPPONENT_POINTS, 5,10,width,height);

      } break;
      // Runs the same racket and ball steps as a multiplayer frame but never touches c, so no
      // connection is needed.
      case STATE_SINGLEPLAY: {
        calcNextRacketPos();
        calcRacketCollisions();
        drawRacket();
        calcNextBallPos();
        calcBallCollisions();
        drawBall();
      } break;
    }
  }

  public void drawBall() {
    // Commits the position that calcBallCollisions may have corrected.
    ballPos[0] = ballNextPos[0];
    ballPos[1] = ballNextPos[1];
    drawStillBall();
  }

  public void drawStillBall() {
    fill(100,0,0);
    ellipse(ballPos[0],ballPos[1],ballRadius+ballRadius,ballRadius+ballRadius);
  }

// Calculate ball position
  public void calcNextBallPos() {
    // Velocity is updated before position, so each step moves by the already accelerated velocity;
    // with ballGrav 9 a ball at rest gains 9 velocity per frame.
    ballVel[1] += ballAcc[1];
    ballNextPos[1] = ballPos[1] + div(ballVel[1],gravityConstant);

    ballVel[0] += ballAcc[0];
    ballNextPos[0] = ballPos[0] + div(ballVel[0],gravityConstant);
  }

// Calculate ball collisions
  public void calcBallCollisions() {
  // Ball hits racket
    if(ballNextPos[0] + ballRadius >= racketNextPos[0]){
      // With the test above, an overlap check of the ball's tentative position against the
      // racket's tentative rectangle.
      if(ballNextPos[0] <= racketNextPos[0] + racketWidth){
        if(ballNextPos[1] + ballRadius >= racketNextPos[1]){
          if(ballNextPos[1] <= racketNextPos[1] + racketHeight){
            // Reflects velocity relative to the racket: a ball falling at 50 met by a racket
            // rising at -30 leaves at -(50 - -30) = -80, so a rising racket hits harder.
            ballVel[1] = -(ballVel[1] - racketVel[1]);
            ballVel[0] = -(ballVel[0] - racketVel[0]);
            // Puts the ball one radius above the racket's predicted next y, taken from its current
            // velocity plus acceleration.
            ballNextPos[1] = racketPos[1] + div(racketVel[1]+racketAcc[1],gravityConstant) - ballRadius;
          }
        }
      }
    }
  // Ball hits ceiling
   if(ballNextPos[1]  < -2*ballRadius) {
    //Single player
    if(state==STATE_SINGLEPLAY) {
      // The ball is two radii past the top edge; single play bounces it back with half its speed,
      // -60 becoming 30.
      ballVel[1] = -(ballVel[1]/2);
      ballNextPos[1] = ballRadius;
    }
    // Multiplayer
    else if(state==STATE_PLAYING) {
      // Multiplayer hands the ball over: it halves and reverses vertical speed, divides x by
      // width, clears YOUR_SIDE, writes the packet with flag 0 and then zeroes the local motion.
      ballVel[1] = -(ballVel[1]/2);
      ballPos[1] = ballRadius/2;
      ballPos[0] = div(ballPos[0],width);
      YOUR_SIDE = 0;
      c.writeInt(ballVel[0]);
      c.writeInt(ballVel[1]);
      c.writeInt(ballAcc[0]);
      c.writeInt(ballAcc[1]);
      c.writeInt(ballPos[0]);
      c.writeInt(ballPos[1]);
      c.writeInt(0);
      c.flush();
      ballVel[0] = 0;
      ballVel[1] = 0;
      ballAcc[0] = 0;
      ballAcc[1] = 0;
    }

   }
  // Ball hits ground
   else if(ballNextPos[1] > height + 2*ballRadius) {
    // Single player
    if(state==STATE_SINGLEPLAY) {
      // Single play has no scoring: a ball that drops below the screen reappears near the top with
      // no vertical speed and falls again.
      ballVel[1] = 0;
      ballNextPos[1] = ballRadius/2;
    }
    else if(state==STATE_PLAYING) {
      // Flag 1 tells the opponent it scored; this side counts the point and waits in
      // STATE_BALL_LOST.
      c.writeInt(ballVel[0]);
      c.writeInt(ballVel[1]);
      c.writeInt(ballAcc[0]);
      c.writeInt(ballAcc[1]);
      c.writeInt(ballPos[0]);
      c.writeInt(ballPos[1]);
      c.writeInt(1);
      c.flush();
      OPPONENT_POINTS++;
      state = STATE_BALL_LOST;
    }
   }

  // Ball hits walls
   if(ballNextPos[0] + ballRadius > width) {
    // Walls clamp the ball inside and reverse horizontal speed at half strength; 40 becomes -20,
    // and integer division turns -7 into 3.
    ballNextPos[0] = width - ballRadius;
    ballVel[0] = -ballVel[0];
    ballVel[0] = ballVel[0]/2;
   }
   else if(ballNextPos[0] - ballRadius < 0) {
    ballNextPos[0] = ballRadius;
    ballVel[0] = -ballVel[0];
    ballVel[0] = ballVel[0]/2;
   }
  }

  /**
   * Arrow keys and the digit keys 2, 4, 6 and 8 run the same actions through two switches; in play
   * they set racket acceleration, and in the menu or client state they start hosting, searching,
   * connecting or single play.
   */
  public void keyPressed() {
    switch (keyCode) {
      // UP KEY
      case Canvas.UP:{
        BOOST = 1;
          if(racketPos[1] > racketMaxHeight && this.state == this.STATE_PLAYING || this.state == this.STATE_SINGLEPLAY)
            racketAcc[1] = -30;
      } break;
      // LEFT KEY
      case Canvas.LEFT:{
        if(this.state==STATE_PLAYING   ||
           this.state==STATE_BALL_LOST ||
           this.state==STATE_SINGLEPLAY ||
           this.state==STATE_BALL_SCORED)
          racketAcc[0] = -20;
        else if(this.state==STATE_MENU) {
          this.state = STATE_HOSTING;
          // Advertises a service named foofpong, the name the searching side matches.
          bt.start("foofpong");
        }
      } break;
      // RIGHT KEY
      case Canvas.RIGHT: {
// handle client connection & initialize
          if(this.state==STATE_PLAYING    ||
           this.state==STATE_BALL_LOST  ||
           this.state==STATE_SINGLEPLAY   ||
           this.state==STATE_BALL_SCORED)
          racketAcc[0] = 20;
        else if(this.state==STATE_MENU) {
          this.state = STATE_CLIENT;
          // Parks the ball off-screen and without gravity while searching.
          ballPos[0] = -10;
          ballPos[1] = -10;
          ballAcc[1] = 0;
          bt.find();
        }
        else if(this.state==STATE_CLIENT && services!=null) {
          // The first service named "foofpong" is connected.
          for(int i=0;i<length(services);i++){
            // If no service matches, the state stays STATE_CLIENT and right can be pressed again;
            // the joiner waits for the ball, since the host's connection event gives the host
            // YOUR_SIDE 1.
            if(services[i].name.equals("foofpong")) {
              c = services[i].connect();
              this.state = STATE_PLAYING;
              YOUR_SIDE = 0;
              break;
            }
          }
        }
      } break;
      // DOWN KEY
      case Canvas.DOWN: {
  // push racket down while playing
        if(this.state == this.STATE_PLAYING || this.state == this.STATE_SINGLEPLAY)
          racketAcc[1] = 30;
  // multiplayer
        else if(this.state == this.STATE_BALL_SCORED) {
          // This single int is what the opponent's STATE_BALL_LOST branch reads before resuming;
          // gravity is restored because the receive path zeroed it.
          c.writeInt(1); // send go! info to other side
          c.flush();
          this.state = this.STATE_PLAYING;
          ballAcc[1] = ballGrav;
        }
        else if(this.state==STATE_MENU) {
          YOUR_SIDE = 1;
          this.state = STATE_SINGLEPLAY;
          ballAcc[1] = ballGrav;
        }
      } break;
    }
    // Keypad digits repeat the arrow-key actions above.
    switch (key) {
      // UP KEY
      case '2':{
        BOOST = 1;
          if(racketPos[1] > racketMaxHeight && this.state == this.STATE_PLAYING || this.state == this.STATE_SINGLEPLAY)
            racketAcc[1] = -30;
      } break;
      // LEFT KEY
      case '4':{
        if(this.state==STATE_PLAYING   ||
           this.state==STATE_BALL_LOST ||
           this.state==STATE_SINGLEPLAY ||
           this.state==STATE_BALL_SCORED)
          racketAcc[0] = -20;
        else if(this.state==STATE_MENU) {
          this.state = STATE_HOSTING;
          bt.start("foofpong");
        }
      } break;
      // RIGHT KEY
      case '6': {
// handle client connection & initialize
          if(this.state==STATE_PLAYING    ||
           this.state==STATE_BALL_LOST  ||
           this.state==STATE_SINGLEPLAY   ||
           this.state==STATE_BALL_SCORED)
          racketAcc[0] = 20;
        else if(this.state==STATE_MENU) {
          this.state = STATE_CLIENT;
          ballPos[0] = -10;
          ballPos[1] = -10;
          ballAcc[1] = 0;
          bt.find();
        }
        else if(this.state==STATE_CLIENT && services!=null) {
          for(int i=0;i<length(services);i++){
            if(services[i].name.equals("foofpong")) {
              c = services[i].connect();
              this.state = STATE_PLAYING;
              YOUR_SIDE = 0;
              break;
            }
          }
        }
      } break;
      // DOWN KEY
      case '8': {
  // push racket down while playing
        if(this.state == this.STATE_PLAYING || this.state == this.STATE_SINGLEPLAY)
          racketAcc[1] = 30;
  // multiplayer
        else if(this.state == this.STATE_BALL_SCORED) {
          c.writeInt(1); // send go! info to other side
          c.flush();
          this.state = this.STATE_PLAYING;
          ballAcc[1] = ballGrav;
        }
        else if(this.state==STATE_MENU) {
          YOUR_SIDE = 1;
          this.state = STATE_SINGLEPLAY;
          ballAcc[1] = ballGrav;
        }
      } break;
    }
  }

  public void keyReleased() {
    // Releasing any key cancels sideways push and boost and stops the racket at once, leaving only
    // gravity.
    racketAcc[0] = 0;
    racketAcc[1] = racketGrav;
    racketVel[0] = 0;
    racketVel[1] = 0;
    BOOST = 0;
  }

  /**
   * Bluetooth callbacks by id: 1 to 3 only update msg, 4 stores the service list that right uses
   * to connect, and 5 gives the host its connection and starts play with the host holding the
   * ball.
   */
  public void libraryEvent(Object source, int id, Object data) {
    if(source == bt) {
      switch(id) {
        case 1: {
          msg = "Found device at: " + ((Device)data).address + "...";
        } break;
        case 2: {
          if(length((Device[])data) > 0)
            msg = "Found " + length((Device[])data) + " devices, looking for game...";
          else
            msg = "Nothing found.";
        } break;
        case 3: {
          msg = "Found game on " + ((Service[])data)[0].device.address + ".\n Press -> to begin";
        } break;
        case 4: {
          services = (Service[])data;
        } break;
        case 5: {
          c = (Client)data;
          state = STATE_PLAYING;
          YOUR_SIDE = 1;
        } break;
      }
    }
  }

// Player racket position
  public void drawRacket() {
    // Commits the position clamped by calcRacketCollisions.
    racketPos[0] = racketNextPos[0];
    racketPos[1] = racketNextPos[1];
    drawStillRacket();
  }

// Draw still player
  public void drawStillRacket() {
      if(BOOST==1) fill(100,100,0);
      else fill(100);
      rect(racketPos[0],racketPos[1],racketWidth,racketHeight);
  }

// Calculate player position
public void calcNextRacketPos() {
  // Same velocity-then-position step as the ball, driven by the accelerations the keys set.
  racketVel[1] += racketAcc[1];
    racketNextPos[1] = (racketPos[1] + div(racketVel[1],gravityConstant));

  racketVel[0] += racketAcc[0];
    racketNextPos[0] = racketPos[0] + div(racketVel[0],gravityConstant);
 }

// Player collision, basic
  public void calcRacketCollisions() {
     // Keeps the whole racket on screen and stops sideways motion at an edge.
     if(racketNextPos[0] < 0) {
      racketNextPos[0] = 0;
      racketVel[0] = 0;
    }
    else if(racketNextPos[0] + racketWidth > width) {
      racketNextPos[0] = width - racketWidth;
      racketVel[0] = 0;
    }
    // Reaching the height limit ends the boost and restores gravity even if up is still held, so
    // the racket drops back; on a 320-pixel screen the limit is y 160.
    if(racketNextPos[1] < racketMaxHeight) {
      racketNextPos[1] = racketMaxHeight;
      racketVel[1] = 0;
      racketAcc[1] = racketGrav;
      BOOST = 0;
    }
    else if(racketNextPos[1] + racketHeight > height) {
      // The bottom limit keeps the whole racket visible.
      racketNextPos[1] = height - racketHeight;
      racketVel[1] = 0;
    }
  }

}
