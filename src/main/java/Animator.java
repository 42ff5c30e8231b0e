/*
 * Moves and animates one scene sprite. Each update adds its fixed-point speeds to its position and
 * then runs the behaviour for its kind. Skiers, clouds and the score bonus wrap from past the
 * camera's right edge back to the left. The ramp bounces the penguin, the penguin flies, skis and
 * lands, and the rope follows the penguin. The constructor copies frame data from GameMIDlet's
 * animation cache, and prepare must then run once to turn frame indexes into pixel offsets and
 * reset. Static fields such as score, heading, angularSpeed and aimDistance are shared by every
 * instance, so the ramp steers the penguin and the rope reads the penguin's aimDistance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// class to update a scene prop
class Animator {

  // scene prop
  Sprite sprite;

  // actor type
  int kind;

  // actor state
  int state;

  // motion
  int speed;
  /**
   * Positive verticalSpeed moves the sprite down, the same direction gravity pushes it and toward
   * groundY.
   */
  int verticalSpeed;

  // sequences of animation frames
  int[][] frames;

  // current frame of animation
  int[] currentFrame;

  // active sequence
  int sequenceIndex;
  /**
   * Starts at 1 because element 0 of each sequence holds that sequence's frame duration, not a
   * frame.
   */
  int frameIndex;

  // cycle the updates
  boolean looping;

  // update complete
  boolean finished;
  /**
   * Time since the last frame change, set back to 0 each time the frame advances.
   */
  int frameTimer;

  // starting positions of scale regions
  int prevCell;
  /**
   * Index of the sprite image (scale region) that holds the current frame; adjustOffset runs when
   * this differs from prevCell.
   */
  int cell;
  /**
   * Pixel offset of the current frame inside its cell's image strip; draw shifts the image left by
   * this amount.
   */
  int frameOffset;

  // skiing state
  static int gap;
  /**
   * gap and result are scratch values reused by several methods; score is the running bonus shared
   * by all instances.
   */
  static int result;
  static int score;

  // skiing model
  static final int launchSpeed = GameMIDlet.intToFixed(-5);
  static final int gravity = GameMIDlet.intToFixed(125);
  static final int friction = GameMIDlet.makeFixed(0, 24);
  static final int groundY = GameMIDlet.intToFixed(97);
  /**
   * Height above the ground over which the penguin's shadow fades out in draw.
   */
  static final int shadeRange = GameMIDlet.intToFixed(60);

  // bounce model
  static final int bounceBase = GameMIDlet.intToFixed(-50);
  static final int bounceRange = GameMIDlet.intToFixed(-220);
  static final int bounceSpeed = GameMIDlet.intToFixed(190);

  // steering model
  static final int targetHeading = GameMIDlet.intToFixed(23);
  static final int steerBase = GameMIDlet.intToFixed(-65);
  static final int steerRange = GameMIDlet.intToFixed(-300);
  static final int slideFriction = GameMIDlet.makeFixed(0, 800);
  static final int bounceDamping = GameMIDlet.makeFixed(0, 600);
  static final int crashDamping = GameMIDlet.makeFixed(0, 500);
  static final int crashBounce = GameMIDlet.makeFixed(0, 500);
  static final int spinSpeed = GameMIDlet.intToFixed(50);
  static final int spinSpeedHard = GameMIDlet.intToFixed(25);

  // ramp model
  static final int aimStrength = GameMIDlet.makeFixed(2, 0);
  static final int aimRange = GameMIDlet.intToFixed(28);

  // hill model
  static final int hillDrag = GameMIDlet.intToFixed(20);
  /**
   * Speeds are negative when moving left, so once speed rises above this value on a touchdown the
   * run ends.
   */
  static final int maxSpeed = GameMIDlet.intToFixed(-20);
  static final int steerAccel = GameMIDlet.intToFixed(375);

  // penguin state
  static int angularSpeed;
  /**
   * Heading in fixed-point degrees; on the slope it is kept within 0 to 360.
   */
  static int heading;
  static int angle;
  static int angleDiff;
  static int aimAngle;
  static int aimDistance;
  static int aimRatio;
  static int shade;

  /**
   * Each cached sequence Vector of Integer becomes one int row. Null or empty sequences leave a
   * null row, and an empty or absent cache leaves frames null, so update then skips animation.
   */
  Animator(Sprite sprite, int kind, String animationKey) {
    this.sprite = sprite;
    this.kind = kind;

    // load cached animation
    GameMIDlet.cacheAnimation(animationKey);
    frames = null;
    Vector sequences = (Vector) GameMIDlet.animationCache.get(animationKey);
    if (sequences != null && sequences.size() > 0) {
      frames = new int[sequences.size()][];
      for (int y = 0; y < frames.length; y++) {
        frames[y] = null;
        Vector sequence = (Vector) sequences.elementAt(y);
        if (sequence != null && sequence.size() > 0) {
          frames[y] = new int[sequence.size()];
          for (int x = 0; x < frames[y].length; x++) {
            frames[y][x] = ((Integer) sequence.elementAt(x)).intValue();
          }
        }
      }
    }
  }

  /**
   * Keeps element 0 of each row as the duration and rewrites the rest as pixel offsets; running it
   * twice would scale values that are already scaled.
   */
  final void prepare() {
    sprite.layout();
    if (frames != null) {
      for (int i = 0; i < frames.length; i++) {
        for (int j = 1; j < frames[i].length; j++) {
          frames[i][j] = scale(frames[i][j]);
        }
      }
    }
    reset();
  }

  // scale an animation sequence time-index to screen coordinates
  final int scale(int time) {
    result = 0;
    for (int i = 0; i < sprite.frameCount; i++) {
      if (time < sprite.scales[i]) {
        result += time * sprite.frameWidths[i];
        break;
      } else {
        result += sprite.scales[i] * sprite.frameWidths[i];
        time -= sprite.scales[i];
      }
    }
    return result;
  }

  // reset the animator
  final void reset() {
    sprite.savePosition();
    state = 0;
    verticalSpeed = 0;
    speed = 0;
    sequenceIndex = 0;
    frameIndex = 1;
    looping = true;
    finished = false;
    cell = 0;
    prevCell = 0;
    // Kinds 0 and 1 get random rightward speeds of 15 to 20 and 10 to 14 units, kind 4 restarts
    // the bonus at 50000, and kind 7 plays its sequences once.
    switch (kind) {

      case 0:
        speed = GameMIDlet.intToFixed(15) + GameMIDlet.randomInt(GameMIDlet.intToFixed(5));
        break;

      case 1:
        speed = GameMIDlet.intToFixed(10) + GameMIDlet.randomInt(GameMIDlet.intToFixed(4));
        break;

      case 4:
        score = 50000;
        break;

      case 7:
        looping = false;
        break;
    }
  }

  // update the animation
  final void update(int elapsedTime) {
    // Speeds are fixed-point per unit of elapsed time, so fixedMul turns them into a distance for
    // this frame.
    sprite.anchorX += GameMIDlet.fixedMul(speed, elapsedTime);
    sprite.anchorY += GameMIDlet.fixedMul(verticalSpeed, elapsedTime);
    switch (kind) {

      case 0:
      case 1:
        // skiier
        if (sprite.anchorX > (GameCanvas.cameraX[sprite.slot] + GameCanvas.referenceWidth)) {
          sprite.anchorX -= (GameCanvas.referenceWidth + sprite.scaledWidths[cell]);
          sprite.anchorY = GameMIDlet.intToFixed(5) + GameMIDlet.randomInt(GameMIDlet.intToFixed(20));
          if (kind == 0) {
            speed = GameMIDlet.intToFixed(15) + GameMIDlet.randomInt(GameMIDlet.intToFixed(5));
          } else {
            speed = GameMIDlet.intToFixed(10) + GameMIDlet.randomInt(GameMIDlet.intToFixed(4));
          }
        }
        break;

      case 2:
      case 3:
        // drifting cloud
        if (sprite.anchorX > (GameCanvas.cameraX[sprite.slot] + GameCanvas.referenceWidth)) {
          sprite.anchorX -= (GameCanvas.referenceWidth + sprite.scaledWidths[cell]);
          // An extra random shift of up to 100 units varies the spacing between clouds.
          sprite.anchorX -= GameMIDlet.randomInt(GameMIDlet.intToFixed(100));
        }
        break;

      case 4:
        // score bonus
        if (sprite.anchorX > (GameCanvas.cameraX[sprite.slot] + GameCanvas.referenceWidth)) {
          sprite.anchorX -= (GameCanvas.referenceWidth + sprite.scaledWidths[cell]);
          // Each wrap of the bonus adds another 50000 to the shared score.
          score += 50000;
        }
        break;

      case 6:
        // bouncy ski ramp
        switch (state) {

          // The ramp can bounce the penguin only while it is in STATE_ANTICIPATE and shows frame
          // 3, and only while the penguin is airborne after launch.
          case 7:
            // waiting
            if (frameIndex == 3) {
              // ramp is jumping
              if (GameScreen.penguinSprite.state == STATE_LEAVE) {
                // skier is in air
                int y1 = sprite.anchorY + ((sprite.scaledHeights[cell] * 35) / 100);
                int h1 = ((sprite.scaledHeights[cell] * 20) / 100);
                Animator skier = GameScreen.penguinSprite;
                int y2 = skier.sprite.anchorY + skier.sprite.scaledHeights[skier.cell];
                if (y1 - (h1 >> 1) <= y2 && y1 + (h1 >> 1) >= skier.sprite.anchorY) {
                  // bounce the skier
                  gap = (skier.sprite.anchorY + (skier.sprite.scaledHeights[skier.cell] >> 1)) - y1;
                  int trajectory = (skier.sprite.scaledHeights[skier.cell] + h1) >> 1;
                  GameScreen.penguinSprite.speed = bounceBase + GameMIDlet.fixedMul(bounceRange, GameMIDlet.fixedDiv((trajectory - Math.abs(gap)), trajectory));
                  GameScreen.penguinSprite.verticalSpeed = GameMIDlet.fixedMul(bounceSpeed, GameMIDlet.fixedDiv(gap, trajectory));
                  angularSpeed = steerBase + GameMIDlet.fixedMul(steerRange, GameMIDlet.fixedDiv(gap, trajectory));
                  heading = targetHeading;
                  // Switches the penguin to sequence 3, where the frame follows heading instead of
                  // the timer.
                  GameScreen.penguinSprite.setState(STATE_FALL);
                }
              }
            }
            break;
        }
        break;

      case 7:
        // skiier
        switch (state) {

          // After launch, gravity builds until the penguin's bottom passes groundY. It is then
          // clamped to the ground and switched to STATE_LAND.
          case 1:
            // flying
            if ((sprite.anchorY + sprite.scaledHeights[cell]) > groundY) {
              // landed
              sprite.anchorY = groundY - sprite.scaledHeights[cell];
              setState(STATE_LAND);
            } else {
              // jumping
              verticalSpeed += GameMIDlet.fixedMul(gravity, elapsedTime);
            }
            break;

          case 2:
            // slope

            // key input
            if (GameScreen.leftHeld) {
              // rotate counter-clockwise
              angularSpeed += GameMIDlet.fixedMul(-steerAccel, elapsedTime);
            } else if (GameScreen.rightHeld) {
              // rotate clockwise
              angularSpeed += GameMIDlet.fixedMul(steerAccel, elapsedTime);
            }
            heading += GameMIDlet.fixedMul(angularSpeed, elapsedTime);
            // A single add or subtract keeps heading within 0 to 360 only while one step turns it
            // by less than a full circle.
            if (heading < 0) {
              heading += GameMIDlet.intToFixed(360);
            } else if (heading >= GameMIDlet.intToFixed(360)) {
              heading -= GameMIDlet.intToFixed(360);
            }

            // gravity
            verticalSpeed += GameMIDlet.fixedMul(gravity, elapsedTime);

            // friction
            speed -= GameMIDlet.fixedMul(GameMIDlet.fixedMul(speed, friction), elapsedTime);

            // Within 23 degrees of targetHeading, aimAngle runs from 2 at exactly 23 down to 0 at
            // the edge: heading 10 gives 2*10/23, about 0.87. Dividing by 1 + height/28 weakens it
            // higher above the ground. Because speed is negative, adding speed*aimDistance lowers
            // verticalSpeed. The rope also reads aimDistance.
            angleDiff = Math.abs(targetHeading - heading);
            aimDistance = 0;
            if (angleDiff < GameMIDlet.intToFixed(23)) {
              // steering
              aimAngle = GameMIDlet.fixedMul(aimStrength, GameMIDlet.fixedDiv((targetHeading - angleDiff), targetHeading));
              gap = groundY - (sprite.anchorY + (sprite.scaledHeights[cell] >> 1));
              aimRatio = GameMIDlet.fixedDiv(gap, aimRange);
              aimDistance = Math.abs(GameMIDlet.fixedDiv(aimAngle, GameMIDlet.intToFixed(1) + aimRatio));
              verticalSpeed += GameMIDlet.fixedMul(GameMIDlet.fixedMul(speed, aimDistance), elapsedTime);
            } else if (heading > GameMIDlet.intToFixed(270)) {
              // traversing hill
              speed -= GameMIDlet.fixedMul(hillDrag, elapsedTime);
            }

            // hit the ground
            if ((sprite.anchorY + (sprite.scaledHeights[cell] >> 1)) > groundY) {
              // Clamps the penguin's vertical centre to the ground and records the touchdown x for
              // the trace.
              sprite.anchorY = groundY - (sprite.scaledHeights[cell] >> 1);
              // Each touchdown stores its x in a ring buffer. traceIndex is the write index and
              // wraps at the buffer length.
              GameScreen.tracePositions[GameScreen.traceIndex] = sprite.anchorX;
              GameScreen.traceIndex = (GameScreen.traceIndex + 1) % GameScreen.tracePositions.length;
              // Converts heading to a signed angle, so 300 becomes -60.
              angle = GameMIDlet.fixedToInt(heading);
              angle = (angle > 180) ? angle - 360 : angle;
              // Within 75 degrees of level the penguin skis on. Speed and vertical speed are
              // damped and the bounce reversed. In both branches the spin becomes 50*|angle|/13,
              // so angle 26 gives 100. Heading resets to 0.
              if (Math.abs(angle) <= 75) {
                // skiing
                speed = GameMIDlet.fixedMul(speed, slideFriction);
                verticalSpeed = GameMIDlet.fixedMul(-verticalSpeed, bounceDamping);
                angularSpeed = GameMIDlet.fixedMul(spinSpeed, GameMIDlet.fixedDiv(GameMIDlet.intToFixed(angle), GameMIDlet.intToFixed(-13)));
                angularSpeed = (angle >= 0) ? -angularSpeed : angularSpeed;
                heading = 0;
                if (speed > maxSpeed) {
                  setState(STATE_END);
                }
              } else if (Math.abs(angle) >= 105) {
                // crashing
                speed = GameMIDlet.fixedMul(speed, crashDamping);
                verticalSpeed = GameMIDlet.fixedMul(-verticalSpeed, crashBounce);
                angularSpeed = GameMIDlet.fixedMul(spinSpeedHard, GameMIDlet.fixedDiv(GameMIDlet.intToFixed(angle), GameMIDlet.intToFixed(20)));
                heading = GameMIDlet.intToFixed(180);
                if (speed > maxSpeed) {
                  setState(STATE_END);
                }
              } else {
                // falling
                setState((angle < 0) ? STATE_LAND : STATE_FALL_STUCK);
              }
            }
            break;

          case 3:
          case 4:
            // falling, stuck
            if (finished) {
              setState(STATE_END);
            }
            break;
        }
        break;

      case 8:
        // hang on ski lift
        Animator skier = GameScreen.penguinSprite;
        sprite.anchorX = skier.sprite.anchorX;
        sprite.anchorY = skier.sprite.anchorY + (skier.sprite.scaledHeights[skier.cell] >> 1);
        break;
    }

    // update the animation
    frameOffset = 0;
    if (frames != null) {
      // Out-of-range indexes are logged and reset to their first values instead of failing.
      if (sequenceIndex >= frames.length) {
        GameMIDlet.log("Exception in Animator.update()...wrong sequence.");
        sequenceIndex = 0;
      }
      currentFrame = frames[sequenceIndex];
      if (currentFrame != null) {
        if (frameIndex >= currentFrame.length) {
          GameMIDlet.log("Exception in Animator.update()...wrong frame.");
          frameIndex = 1;
        }
        if (!finished) {
          switch (kind) {

            case 7:
              // skiier
              if (state == STATE_FALL) {
                frameIndex = 1 + (GameMIDlet.fixedToInt(heading) / 15);
                break;
              }

            default:
              // A non-looping sequence stops on its last frame and sets finished, which ends the
              // frame stepping until setState clears it.
              if (frameTimer > currentFrame[0]) {
                // time for change
                frameIndex++;
                if (frameIndex >= currentFrame.length) {
                  if (looping) {
                    frameIndex = 1;
                  } else {
                    frameIndex = currentFrame.length - 1;
                    finished = true;
                  }
                }
                frameTimer = 0;
              }
              frameTimer += elapsedTime;
              break;
          }
        }
        // Subtracts each region's full width until the rest fits. With regions {4 of 10 px, 2 of
        // 20 px}, offset 60 gives cell 1 and frameOffset 20.
        frameOffset = currentFrame[frameIndex];
        cell = 0;
        for (int i = 0; i < sprite.frameCount; i++) {
          result = sprite.scales[i] * sprite.frameWidths[i];
          if (frameOffset - result < 0) {
            break;
          } else {
            frameOffset -= result;
            cell++;
          }
        }
        if (cell != prevCell) {
          adjustOffset();
          prevCell = cell;
        }
      }
    }
  }

  // shift the position for size changes across frames
  final void adjustOffset() {
    // Only a change in width triggers repositioning; a change in height alone is ignored.
    if (sprite.frameWidths[prevCell] == sprite.frameWidths[cell]) {
      return;
    }
    // States 2 to 4 keep the sprite's centre fixed. The default keeps the edge named by the anchor
    // flags, so a width change from 30 to 20 with HCENTER adds 5 to anchorX. State 0 stays put.
    switch (state) {

      case 0:
        // standing
        break;

      case 2:
      case 3:
      case 4:
        // flying
        sprite.anchorX += (sprite.scaledWidths[prevCell] - sprite.scaledWidths[cell]) >> 1;
        sprite.anchorY += (sprite.scaledHeights[prevCell] - sprite.scaledHeights[cell]) >> 1;
        break;

      default:
        if ((sprite.anchor & Graphics.HCENTER) == Graphics.HCENTER) {
          sprite.anchorX += (sprite.scaledWidths[prevCell] - sprite.scaledWidths[cell]) >> 1;
        } else if ((sprite.anchor & Graphics.RIGHT) == Graphics.RIGHT) {
          sprite.anchorX += (sprite.scaledWidths[prevCell] - sprite.scaledWidths[cell]);
        }
        if ((sprite.anchor & Graphics.VCENTER) == Graphics.VCENTER) {
          sprite.anchorY += (sprite.scaledHeights[prevCell] - sprite.scaledHeights[cell]) >> 1;
        } else if ((sprite.anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
          sprite.anchorY += (sprite.scaledHeights[prevCell] - sprite.scaledHeights[cell]);
        }
        break;
    }
  }

  // render the animation
  final void draw(Graphics graphics) {
    switch (kind) {

      case 7:
        // skier
        switch (state) {

          case 2:
          case 3:
          case 4:
          case 5:
            // The shade is 128 at ground level and grows with height to 255 at shadeRange, where
            // the shadow is skipped. The ellipse is three quarters of the frame width, one third
            // of that tall, and drawn at groundY.
            shade = 128 + (Math.min((((groundY - sprite.anchorY) * 127) / shadeRange), 127));
            if (shade < 255) {
              sprite.scratchX = sprite.frameWidths[cell] - (sprite.frameWidths[cell] >> 2);
              sprite.scratchY = sprite.scratchX / 3;
              sprite.screenX = GameCanvas.scale((sprite.anchorX + (sprite.scaledWidths[cell] >> 3)) - GameCanvas.cameraX[sprite.slot], GameCanvas.referenceWidth, GameCanvas.screenWidth);
              sprite.screenY = GameCanvas.offsetY + GameCanvas.scale(groundY - (sprite.scaledHeights[cell] >> 3) - GameCanvas.cameraY[sprite.slot], GameCanvas.referenceHeight, GameCanvas.playAreaHeight);
              graphics.setGrayScale(shade);
              graphics.setClip(sprite.screenX, sprite.screenY, sprite.scratchX, sprite.scratchY);
              graphics.fillArc(sprite.screenX, sprite.screenY, sprite.scratchX, sprite.scratchY, 0, 360);
            }
            break;
        }
        break;
    }

    // placement on the screen
    if (sprite.fullScreen) {
      sprite.screenX = GameCanvas.scale(sprite.anchorX - GameCanvas.cameraX[sprite.slot], GameCanvas.referenceWidth, GameCanvas.screenWidth);
      sprite.screenY = GameCanvas.offsetY + GameCanvas.scale(sprite.anchorY - GameCanvas.cameraY[sprite.slot], GameCanvas.referenceHeight, GameCanvas.playAreaHeight);
    } else {
      sprite.screenX = GameCanvas.scale((sprite.anchorX - GameCanvas.cameraX[sprite.slot]), GameCanvas.referenceWidth, GameCanvas.screenWidth);
      sprite.screenY = GameCanvas.scale(sprite.anchorY - GameCanvas.cameraY[sprite.slot], GameCanvas.referenceHeight, GameCanvas.screenHeight);
    }

    // mask for snow pile animation
    switch (kind) {

      case 7:
        // gap is the camera's y in screen pixels. When it is negative, a filled band covers the
        // sprite's top, at most -gap pixels tall and capped at the frame height.
        graphics.setClip(sprite.screenX, sprite.screenY, sprite.frameWidths[cell], sprite.frameHeights[cell]);
        gap = GameCanvas.scale(GameCanvas.cameraY[sprite.slot], GameCanvas.referenceHeight, GameCanvas.playAreaHeight);
        if (gap < 0) {
          graphics.setColor(0x00B3D5EE);
          graphics.fillRect(sprite.screenX, sprite.screenY, sprite.frameWidths[cell], (-gap > sprite.frameHeights[cell]) ? sprite.frameHeights[cell] : -gap);
        }
        break;

      case 8:
        // hang on rope
        if (GameScreen.penguinSprite.state != STATE_FALL) {
          return;
        }
        graphics.setClip(sprite.screenX, sprite.screenY, (sprite.frameWidths[cell] * Math.min(aimDistance, GameMIDlet.intToFixed(1))) / GameMIDlet.intToFixed(1),
                sprite.frameHeights[cell]);
        break;

      default:
        graphics.setClip(sprite.screenX, sprite.screenY, sprite.frameWidths[cell], sprite.frameHeights[cell]);
        break;
    }
    // The clip set above leaves one frame showing, and the image strip for this cell is drawn
    // shifted left by frameOffset.
    graphics.drawImage(GameMIDlet.images[sprite.firstImage + cell], sprite.screenX - frameOffset, sprite.screenY, Graphics.TOP | Graphics.LEFT);

    // render extra information
    switch (kind) {

      case 4:
        // score bonus
        GameMIDlet.drawNumber(graphics, score, sprite.screenX + ((sprite.frameWidths[cell] * 51) / 100), sprite.screenY + ((sprite.frameHeights[cell] * 8) / 100));
        break;

      case 9:
        // best score on the menu
        GameMIDlet.drawNumber(graphics, GameScreen.bestScore, sprite.screenX + ((sprite.frameWidths[cell] * 67) / 100), sprite.screenY + ((sprite.frameHeights[cell] * 10) / 100));
        break;
    }
  }

  /**
   * These values match the state cases in update and adjustOffset: 1 launch, 2 slope, 3 and 4
   * landing, 7 the ramp's trigger.
   */
  final static int STATE_LEAVE = 1;
  final static int STATE_FALL = 2;
  final static int STATE_LAND = 3;
  final static int STATE_FALL_STUCK = 4;
  final static int STATE_END = 5;
  final static int STATE_WAIT = 6;
  final static int STATE_ANTICIPATE = 7;

  // change the animation state
  final void setState(int newState) {
    switch (newState) {

      case STATE_LEAVE:
        // skier launched from ramp
        sequenceIndex = 1;
        frameIndex = 1;
        finished = false;
        // Launches upward at 5 units, after which gravity in update brings the penguin down.
        verticalSpeed = launchSpeed;
        break;

      case STATE_FALL:
        // flying after bounce
        sequenceIndex = 3;
        frameIndex = 1;
        looping = true;
        finished = false;
        break;

      case STATE_LAND:
      case STATE_FALL_STUCK:
        // land on snow pile
        sequenceIndex = (newState == STATE_LAND) ? 2 : 4;
        frameIndex = 1;
        looping = false;
        finished = false;
        angularSpeed = 0;
        verticalSpeed = 0;
        speed = 0;
        break;

      case STATE_END:
        // stopped, record the score
        finished = true;
        // A penguin still skiing level (heading 0) shows frame 1, while any other heading, such as
        // the 180 set by a crash, shows the sequence's middle frame.
        if (heading == 0) {
          frameIndex = 1;
        } else {
          frameIndex = (frames[sequenceIndex].length - 1) >> 1;
        }
        angularSpeed = 0;
        verticalSpeed = 0;
        speed = 0;
        // The final score is the bonus plus half the x distance from the penguin to penguinShadow,
        // floored at 0. A positive rank shows the high-score notice, and rank 1 also replaces
        // bestScore.
        GameScreen.score = Math.max(score + ((GameScreen.penguinShadow.sprite.anchorX - sprite.anchorX) >> 1), 0);
        GameScreen.rank = GameMIDlet.insertScore(GameScreen.score);
        if (GameScreen.rank > 0) {
          GameScreen.showHighScore = true;
          if (GameScreen.rank == 1) {
            GameScreen.bestScore = GameScreen.score;
            GameScreen.newTopScore = true;
          }
        }
        // Divided only after insertScore and bestScore have taken the full value.
        GameScreen.score /= 100;
        break;

      case STATE_WAIT:
        // jumping off ramp
        sequenceIndex = 1;
        frameIndex = 1;
        looping = false;
        finished = false;
        break;

      case STATE_ANTICIPATE:
        // crouch
        sequenceIndex = 2;
        frameIndex = 1;
        looping = false;
        finished = false;
        break;
    }
    state = newState;
  }
}
