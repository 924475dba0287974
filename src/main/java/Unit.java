/*
 * Moves and draws one character on a 16-pixel tile map and in battle: the player (kind 0), chasing
 * enemies (kind 1), people with dialogue (kinds 2 to 4, kind 2 walking a route) and shop units
 * (kind 5). Each update tick, handleAttackStep moves the animation one frame and resolves battle
 * hits. The unit's kind then decides whether it chases, patrols or waits, and advance moves it
 * stepSize pixels until a 16-pixel step is done. Each step starts in tryStep, which frees the old
 * cell in the game's shared walkGrid and marks the destination cell 2. setDirection, handleKey,
 * setDestination, moveToward and patrol all feed tryStep a direction code. In battle the two units
 * are linked through opponent, and the fire key reaches dialogue, quest and shop state held on the
 * game.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
   /**
    * Set once a defeated enemy is taken out; update and draw then skip the unit.
    */
   boolean removed;
   boolean inBattle;
   boolean moving;
   /**
    * Direction code that advance reads when the current step ends; 100 means none. Each direction
    * has two codes, such as -1 and 50.
    */
   int nextDirection;
   int pixelX;
   int pixelY;
   int offsetX;
   int offsetY;
   /**
    * Pixels covered in the current tile step, from 0 to 16; advance ends the step once it reaches
    * 16.
    */
   int moveTimer;
   /**
    * Per-tick pixel movement along one axis: plus or minus stepSize while stepping, 0 otherwise.
    */
   int stepX;
   int stepY;
   /**
    * One-shot flag, set when a new step keeps the current direction, so that the next setAnimation
    * call clears it instead of restarting the walk cycle.
    */
   boolean paused;
   boolean attacked;
   boolean active;
   boolean nearPlayer;
   /**
    * The unit the player last came near, set by checkPlayerNear; the fire key acts on it.
    */
   Unit target;
   /**
    * Waypoint tiles: row 0 holds x and row 1 holds y, so waypoint i is (patrolPath[0][i],
    * patrolPath[1][i]).
    */
   short[][] patrolPath;
   boolean patrolForward;
   int pathIndex;
   /**
    * Dialogue groups of pages of lines; dialogSlots keeps, per group and page, the number read
    * from the page's first letter.
    */
   String[][][] dialogLines;
   int[][] dialogSlots;
   /**
    * The other side of a fight, whose hp the hits of handleAttackStep reduce.
    */
   Unit opponent;
   /**
    * The tile that the last started step was heading to, which tryStep marked as occupied.
    */
   int gridX;
   int gridY;
   /**
    * Set once the player's keys or a scripted walk steer this unit, which update then moves.
    */
   boolean driven;
   byte[][] effectFrames;
   byte[] effectOffsets;
   byte[][] effectSprites;
   /**
    * Damage number that draw shows while the unit is hurt; floatOffset lifts it higher on each
    * draw.
    */
   int damageShown;
   int floatOffset;
   final int STATE_IDLE = 0;
   final int STATE_WALK = 1;
   final int STATE_ATTACK = 2;
   final int STATE_HURT = 3;
   final int STATE_DIE = 4;
   final int STATE_ESCAPE = 5;
   final int ANIM_DOWN = 0;
   final int ANIM_UP = 1;
   final int ANIM_LEFT = 2;
   final int ANIM_RIGHT = 3;
   final int ANIM_STAND_DOWN = 4;
   final int ANIM_STAND_UP = 5;
   final int ANIM_STAND_LEFT = 6;
   final int ANIM_STAND_RIGHT = 7;
   final int FRAME_WALK_DOWN = 0;
   final int FRAME_WALK_UP = 1;
   final int FRAME_WALK_LEFT = 2;
   final int FRAME_WALK_RIGHT = 3;
   final int FRAME_ATTACK_DOWN = 4;
   final int FRAME_ATTACK_UP = 5;
   final int FRAME_ATTACK_LEFT = 6;
   final int FRAME_ATTACK_RIGHT = 7;
   final int ACTION_HOLD = 0;
   final int ACTION_RUN = 1;
   final int ACTION_GUARD = 2;
   final int ACTION_FLEE = 3;
   final int halfScreenW;
   final int halfScreenH;
   final int BASE_DELAY = 100;
   /**
    * Packed animation table in use: each entry is a length byte followed by that many frame
    * numbers, one entry per action.
    */
   byte[] currentSequence;
   byte[] attackSequence;
   byte[] idleSequence;
   int currentAction;
   int sequenceIndex;
   int currentFrame;
   /**
    * Index in currentSequence of the current action's first frame; sequenceIndex counts from
    * there.
    */
   int sequenceOffset;
   int frameBase;
   int sequenceLength;
   int facingDirection;
   byte[] frameWidths;
   byte[] frameOffsetX;
   byte baseSize;
   short[] frameSprites;
   byte[] battleFrameWidths;
   byte battleFrameHeight;
   short[] battleFrameSprites;
   /**
    * Per attack action, at index action - 2: the first sequence index of the slide, the number of
    * slide frames, and the x and y gap kept from the opponent.
    */
   byte[][] actionRanges;
   byte[] battleFrameAnchors;
   GameCanvas game;
   String name;
   int unitId;
   int spriteSetIndex;
   int kind;
   int levelNum;
   int hp;
   int mp;
   int xp;
   int attackPower;
   int defense;
   byte[] spriteLayers;
   int spawnX;
   int spawnY;
   int spawnFacing;
   int dataIndex;
   /**
    * Kept per NPC in a save.
    */
   int status;
   /**
    * Pixels moved per tick. The player's 8 crosses a 16-pixel tile in two ticks; kinds 1 to 4 use
    * 4 and take four ticks.
    */
   int stepSize = 8;
   final int TICK_LIMIT = 16;
   /**
    * Fixed battle-screen position of the unit's feet, used for the body, the bars and as the
    * target of the opponent's slide.
    */
   int barX;
   int barY;

   Unit(
      GameCanvas g,
      String name,
      int unitId,
      int kind,
      int spriteSetIndex,
      int levelNum,
      int spawnCellX,
      int spawnCellY,
      int spawnFacing,
      int dataIndex
   ) {
      this.game = g;
      // Half the screen size is fixed at construction; updateCamera centres on a point using it.
      this.halfScreenW = this.game.screenWidth / 2;
      this.halfScreenH = this.game.screenHeight / 2;
      this.stepSize = 8;
      this.setup(name, unitId, kind, spriteSetIndex, levelNum, spawnCellX, spawnCellY, spawnFacing, dataIndex);
   }

   void setup(
      String name,
      int unitId,
      int kind,
      int spriteSetIndex,
      int levelNum,
      int spawnCellX,
      int spawnCellY,
      int spawnFacing,
      int dataIndex
   ) {
      // Every per-unit flag and path is reset, so calling setup again turns the same object into
      // another character.
      this.nearPlayer = false;
      this.active = false;
      this.attacked = false;
      this.paused = false;
      this.moving = false;
      this.inBattle = false;
      this.removed = false;
      this.driven = false;
      this.patrolForward = true;
      this.nextDirection = 100;
      this.pathIndex = 0;
      this.stepY = 0;
      this.stepX = 0;
      this.moveTimer = 0;
      this.target = null;
      this.dialogLines = null;
      this.patrolPath = null;
      this.dialogSlots = null;
      this.unitId = unitId;
      this.name = name;
      this.kind = kind;
      this.levelNum = levelNum;
      // The position is the foot point: the cell centre in x and 12 px into the cell in y. For
      // example, cell (3, 5) gives (56, 92), and dividing by 16 still gives back the cell.
      this.pixelX = spawnCellX * 16 + 8;
      this.pixelY = spawnCellY * 16 + 12;
      this.spawnX = this.pixelX;
      this.spawnY = this.pixelY;
      this.spawnFacing = spawnFacing;
      this.dataIndex = dataIndex;
      this.opponent = this.game.player;
      this.loadSprites(spriteSetIndex);
      this.frameBase = 0;
      // Kinds 0 and 1 fight and get level stats, kinds 2 to 4 get dialogue, and kind 5 gets
      // neither.
      if (this.kind < 2) {
         this.setLevelStats(this.levelNum);
         if (this.kind == 0) {
            // Battle positions: the player stands at (146, 165), an enemy at (60, 93).
            this.barX = 146;
            this.barY = 165;
         } else {
            this.stepSize = 4;
            if (spawnFacing < 3) {
               // Kind 1 patrols between two points 8 cells apart: vertically when spawnFacing < 3,
               // otherwise horizontally. spawnFacing is also the starting animation.
               this.patrolPath = new short[][]{{(short)spawnCellX, (short)spawnCellX}, {(short)(spawnCellY - 4), (short)(spawnCellY + 4)}};
            } else {
               this.patrolPath = new short[][]{{(short)(spawnCellX - 4), (short)(spawnCellX + 4)}, {(short)spawnCellY, (short)spawnCellY}};
            }

            this.barX = 60;
            this.barY = 93;
         }
      } else if (this.kind < 5) {
         this.stepSize = 4;
         if (this.kind == 2) {
            // A kind-2 unit walks the route whose id matches its unitId. With no match, patrolPath
            // stays null and the unit does not patrol.
            int idx = -1;

            for (int i = 0; i < this.game.routeUnitIds.length; i++) {
               if (this.game.routeUnitIds[i] == this.unitId) {
                  this.patrolPath = new short[2][];
                  idx = i;
                  break;
               }
            }

            if (idx != -1) {
               this.patrolPath[0] = this.game.routeTilesX[idx];
               this.patrolPath[1] = this.game.routeTilesY[idx];
            }
         }

         // The unit's text entry is split into groups, then pages, then lines.
         this.dialogLines = this.game.parseDialogs(this.game.textTable[dataIndex], 12);
         this.dialogSlots = new int[this.dialogLines.length][];

         for (int z = 0; z < this.dialogSlots.length; z++) {
            this.dialogSlots[z] = new int[this.dialogLines[z].length];

            for (int e = 0; e < this.dialogSlots[z].length; e++) {
               // the first character of each line encodes its slot as a letter from 'A'
               this.dialogSlots[z][e] = this.dialogLines[z][e][0].charAt(0) - 'A';
               // For example, a page whose first line is "Chello" gets slot 2 and keeps "hello".
               this.dialogLines[z][e][0] = this.dialogLines[z][e][0].substring(1);
            }
         }
      }

      // The spawn cell is marked occupied (2) so that nothing else steps onto it, unless the game
      // has asked to keep the grid unchanged.
      if (this.game.walkGrid != null && !this.game.keepGrid) {
         this.game.walkGrid[spawnCellY][spawnCellX] = 2;
      }

      this.setAnimation(spawnFacing);
   }

   void loadSprites(int spriteSetIndex) {
      this.battleFrameAnchors = null;
      this.battleFrameWidths = null;
      this.attackSequence = null;
      this.frameOffsetX = null;
      this.currentSequence = null;
      this.battleFrameSprites = null;
      this.frameSprites = null;
      this.actionRanges = null;
      this.spriteSetIndex = spriteSetIndex;
      this.spriteLayers = this.game.frameIndex[this.spriteSetIndex];
      this.baseSize = this.game.frameOffsets[0][this.spriteSetIndex];
      this.frameWidths = this.game.segmentSizes[this.spriteSetIndex];
      this.frameOffsetX = this.game.frameAnchorTable[this.spriteSetIndex];
      this.frameSprites = this.game.segmentOffsets[this.spriteSetIndex];
      // The frame count picks the map table. With 12 frames, actions 0 to 3 show one still frame
      // per facing and actions 4 to 7 a four-frame walk. With 4 frames, every action shows one
      // frame per facing. Any other count shows frame 0 throughout.
      if (this.frameWidths.length == 12) {
         this.currentSequence = this.idleSequence = new byte[]{1, 1, 1, 4, 1, 7, 1, 10, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4, 4, 6, 7, 8, 7, 4, 9, 10, 11, 10};
      } else if (this.frameWidths.length == 4) {
         this.currentSequence = this.idleSequence = new byte[]{1, 0, 1, 1, 1, 2, 1, 3, 1, 0, 1, 1, 1, 2, 1, 3};
      } else {
         this.currentSequence = this.idleSequence = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
      }

      // Only sprite sets that the battle tables cover get battle frames and attack sequences.
      if (this.spriteSetIndex < this.game.battleSequenceTable.length) {
         this.attackSequence = this.game.battleSequenceTable[this.spriteSetIndex];
         this.actionRanges = this.game.actionRangeTable[this.spriteSetIndex];
         // Sprite set 1 also gets the projectile tables that draw uses for actions above 2.
         if (this.spriteSetIndex == 1) {
            this.effectFrames = this.game.effectFrames;
            this.effectOffsets = this.game.effectOffsets;
            this.effectSprites = this.game.effectSprites;
         }

         this.battleFrameHeight = this.game.frameOffsets[1][this.spriteSetIndex];
         this.battleFrameWidths = this.game.battleWidthTable[this.spriteSetIndex];
         this.battleFrameAnchors = this.game.battleAnchorTable[this.spriteSetIndex];
         this.battleFrameSprites = this.game.battleOffsetTable[this.spriteSetIndex];
      }
   }

   void setLevelStats(int levelNum) {
      // hp and mp follow the level directly. Attack and defense use the new hp and the levelNum
      // field, which both callers set to this level beforehand. For example, level 2 gives hp 120,
      // mp 50, attack 40 + 120*2/10 = 64 and defense 44. xp goes back to 0.
      this.hp = 100 + levelNum * 10;
      this.mp = 30 + levelNum * 10;
      this.xp = 0;
      this.attackPower = 40 + this.hp * this.levelNum / 10;
      this.defense = 20 + this.hp * this.levelNum / 10;
   }

   void updateCamera(int worldX, int worldY) {
      // The offset centres the point but clamps at the map edges. For example, with a 176-px
      // screen (half 88) and a 320-px map, x = 200 gives -112, while x = 250 lies past 232 and
      // gives 176 - 320 = -144.
      if (worldX <= this.halfScreenW) {
         this.offsetX = 0;
      } else if (worldX >= this.game.mapView.width - this.halfScreenW) {
         this.offsetX = this.game.screenWidth - this.game.mapView.width;
      } else {
         this.offsetX = -(worldX - this.halfScreenW);
      }

      if (worldY <= this.halfScreenH) {
         this.offsetY = 0;
      } else if (worldY >= this.game.mapView.height - this.halfScreenH) {
         this.offsetY = this.game.screenHeight - this.game.mapView.height;
      } else {
         this.offsetY = -(worldY - this.halfScreenH);
      }
   }

   void draw(Graphics g) {
      // Nothing is drawn for a removed unit, for a fighter during a screen transition, or when the
      // map position falls outside a margin around the screen.
      if (!(this.game.transitionActive && this.inBattle)
         && !this.removed
         && this.pixelX + this.game.mapView.offsetX >= -9
         && this.pixelX + this.game.mapView.offsetX <= 185
         && this.pixelY + this.game.mapView.offsetY >= 15
         && this.pixelY + this.game.mapView.offsetY <= 223) {
         // The clip covers the full screen, and this colour is used for the shadow ellipse drawn
         // under the body.
         g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
         g.setColor(3619637);
         byte spriteHeight;
         byte spriteWidth;
         int clipX;
         int clipY;
         short partIdx;
         byte frameIdx;
         if (this.inBattle) {
            // In battle the body hangs above barX/barY, placed by the battle frame's anchor and
            // height.
            spriteHeight = this.battleFrameHeight;
            spriteWidth = this.battleFrameWidths[this.currentFrame - this.frameBase];
            clipX = this.barX - this.battleFrameAnchors[this.currentFrame - this.frameBase];
            clipY = this.barY - spriteHeight;
            // While hurt, the body shakes by 2 px on alternate frames.
            if (this.currentAction == 1) {
               clipX -= this.game.frameCounter % 2 * 2;
               clipY -= this.game.frameCounter % 2 * 2;
            } else if (this.currentAction > 1 && this.sequenceIndex >= this.actionRanges[this.currentAction - 2][0] && this.actionRanges[this.currentAction - 2][1] != 0) {
               int dir = 1;
               if (this.kind == 0) {
                  dir = -1;
               }

               // During the slide the sprite moves from its own bar toward the opponent's and
               // stops the table's gap short of it; the player's gap is mirrored. For example, an
               // enemy at 60 facing the player at 146, with gap 30 and 5 slide frames, adds
               // (146-60-30)*2/4 = 28 at frame 2.
               int animSeq = this.sequenceIndex - this.actionRanges[this.currentAction - 2][0];
               // Once the sequence runs past the slide, the sprite holds at the slide's last
               // position.
               if (this.sequenceIndex - this.actionRanges[this.currentAction - 2][0] > this.actionRanges[this.currentAction - 2][1] - 1) {
                  animSeq = this.actionRanges[this.currentAction - 2][1] - 1;
               }

               // slide the sprite toward the opponent over the action's frames
               clipX += (
                  this.opponent.barX - this.barX - dir * this.actionRanges[this.currentAction - 2][2]
               )
                  * animSeq
                  / (this.actionRanges[this.currentAction - 2][1] - 1);
               clipY += (
                  this.opponent.barY - this.barY - dir * this.actionRanges[this.currentAction - 2][3]
               )
                  * animSeq
                  / (this.actionRanges[this.currentAction - 2][1] - 1);
            }

            partIdx = this.battleFrameSprites[this.currentFrame - this.frameBase];
            // Attacks of sprite set 1 above action 2 also draw a projectile. It travels from this
            // bar to the opponent's over the whole sequence and is raised by effectOffsets.
            if (this.spriteSetIndex == 1 && this.currentAction > 2) {
               int effectX = this.barX + (this.opponent.barX - this.barX) * this.sequenceIndex / (this.sequenceLength - 1);
               int effectY = this.barY
                  + (this.opponent.barY - this.barY) * this.sequenceIndex / (this.sequenceLength - 1)
                  - this.effectOffsets[this.currentAction - 3];
               frameIdx = this.effectFrames[this.currentAction - 3][this.sequenceIndex];
               // One frame before the end, the game's shake offset is set for the impact.
               if (this.sequenceIndex == this.sequenceLength - 2) {
                  this.game.shakeOffset = 10;
               }

               // On the last frame, or on every frame of action 3, the effect is drawn five times
               // in a diagonal spread 15 px apart.
               if (this.sequenceIndex > this.sequenceLength - 2 || this.currentAction == 3) {
                  for (int i = -2; i < 3; i++) {
                     this.game
                        .drawImageClip(
                           g,
                           this.game.uiImages[0],
                           effectX + i * 15,
                           effectY - i * 5,
                           this.effectSprites[frameIdx][0],
                           this.effectSprites[frameIdx][1],
                           this.effectSprites[frameIdx][2],
                           this.effectSprites[frameIdx][3]
                        );
                  }
               } else {
                  this.game
                     .drawImageClip(
                        g, this.game.uiImages[0], effectX, effectY, this.effectSprites[frameIdx][0], this.effectSprites[frameIdx][1], this.effectSprites[frameIdx][2], this.effectSprites[frameIdx][3]
                     );
               }

               // The clip is set back to the full screen before the shadow and body are drawn.
               g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            }

            frameIdx = this.spriteLayers[1];
            // The shadow is an ellipse under the feet, as wide as the frame and half as tall.
            g.fillArc(clipX + this.battleFrameAnchors[this.currentFrame - this.frameBase] - spriteWidth / 2, clipY + spriteHeight - spriteWidth / 3, spriteWidth, spriteWidth / 2, 0, 360);
         } else {
            // On the map the body is placed by the map scroll offset, with its bottom on the foot
            // point.
            spriteHeight = this.baseSize;
            spriteWidth = this.frameWidths[this.currentFrame - this.frameBase];
            clipX = this.pixelX + this.game.mapView.offsetX - this.frameOffsetX[this.currentFrame - this.frameBase];
            clipY = this.pixelY + this.game.mapView.offsetY - spriteHeight;
            partIdx = this.frameSprites[this.currentFrame - this.frameBase];
            frameIdx = this.spriteLayers[0];
            g.fillArc(
               this.pixelX + this.game.mapView.offsetX - spriteWidth / 2, this.pixelY + this.game.mapView.offsetY - spriteWidth / 3, spriteWidth, spriteWidth / 2, 0, 360
            );
         }

         // The frame is cut from the chosen image starting at x = partIdx and y = 0, with the
         // frame's width and height.
         this.game.drawImageClip(g, this.game.uiImages[frameIdx], clipX, clipY, partIdx, 0, spriteWidth, spriteHeight);
         if (this.inBattle) {
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            g.setColor(16711680);
            // Bars are 20 px wide at full value, scaled by the current value over the level
            // maximum from setLevelStats. For example, hp 60 at level 2 gives 20*60/120 = 10 px.
            g.fillRect(this.barX - 10, this.barY - 40, 20 * this.hp / (100 + this.levelNum * 10), 4);
            g.setColor(16777215);
            g.drawRect(this.barX - 10, this.barY - 40, 20, 4);
            if (this.kind == 0) {
               g.setColor(255);
               g.fillRect(this.barX - 10, this.barY - 46, 20 * this.mp / (30 + this.levelNum * 10), 4);
               g.setColor(16777215);
               g.drawRect(this.barX - 10, this.barY - 46, 20, 4);
            }

            // While hurt, the damage number starts 60 px above the feet and rises 3 px per draw.
            if (this.currentAction == 1) {
               g.setColor(16711680);
               this.floatOffset += 3;
               this.game
                  .drawOutlinedText(
                     "-" + this.damageShown, 16711680, 16777215, g, this.barX, this.barY - 60 - this.floatOffset, 17
                  );
            }
         }
      }
   }

   void update() {
      if (!this.removed) {
         // handleAttackStep also moves the animation frame forward, so it runs every tick, in
         // battle or not.
         this.handleAttackStep();
         if (!this.inBattle) {
            switch (this.kind) {
               case 1:
                  this.chasePlayer();
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
                  // checkPlayerNear is the first operand, so it runs every tick for kinds 2 to 5,
                  // with or without a path. While the player is near, no new patrol move is
                  // chosen, but advance still finishes a step already in progress.
                  if (!this.checkPlayerNear() && this.patrolPath != null && !this.driven) {
                     this.patrol();
                  }

                  if (this.patrolPath != null && !this.driven) {
                     this.advance();
                  }
            }

            // Driven units move only through this call; their direction comes from handleKey or
            // setDestination.
            if (this.driven) {
               this.advance();
            }
         }
      }
   }

   void advance() {
      // Steps of stepSize pixels add up until they reach 16. For example, with stepSize 4 the unit
      // moves 4 px on each of the four calls that raise the timer to 16, and the next call ends
      // the step.
      if (this.moveTimer < 16) {
         this.moveTimer += this.stepSize;
      } else {
         this.moving = false;
         this.stepY = 0;
         this.stepX = 0;
         this.moveTimer = 0;
         // A route walker turns to the player only between steps and drops its pending move, so it
         // stands still while the player is near.
         if (this.kind == 2 && this.checkPlayerNear()) {
            this.faceTowardPlayer();
            this.nextDirection = 100;
         }

         // A pending direction starts the next step at once, and this call counts as its first
         // stepSize pixels.
         if (this.nextDirection != 100) {
            int additionalDir = 100;
            switch (this.nextDirection) {
               case -4:
               case 54:
                  additionalDir = 3;
                  break;
               case -3:
               case 52:
                  additionalDir = 2;
                  break;
               case -2:
               case 56:
                  additionalDir = 1;
                  break;
               case -1:
               case 50:
                  additionalDir = 0;
                  break;
               default:
                  this.nextDirection = 100;
            }

            if (this.nextDirection != 100) {
               // Keeping the same facing sets paused, so the walk animation carries on instead of
               // restarting at its first frame.
               if (additionalDir == this.facingDirection) {
                  this.paused = true;
               }

               this.setDirection(this.nextDirection);
               this.moveTimer = this.stepSize;
            }
         } else {
            // With no pending direction, the unit shows the still action 0 to 3 that matches its
            // facing.
            switch (this.facingDirection) {
               case 0:
                  this.setAnimation(0);
                  break;
               case 1:
                  this.setAnimation(1);
                  break;
               case 2:
                  this.setAnimation(2);
                  break;
               case 3:
                  this.setAnimation(3);
            }
         }
      }

      this.pixelX += this.stepX;
      this.pixelY += this.stepY;
   }

   void chasePlayer() {
      if (!this.inBattle) {
         // Distances are in tiles. Squares below 2 mean at most one tile on each axis, so a
         // diagonal neighbour also starts a fight. Squares below 5 mean within two tiles; for
         // example, dx 2 and dy -1 make the enemy walk toward the player.
         int dx = this.game.player.pixelX / 16 - this.pixelX / 16;
         int dy = this.game.player.pixelY / 16 - this.pixelY / 16;
         // A player who is already fighting cannot be engaged by a second enemy.
         if (dx * dx < 2 && dy * dy < 2 && !this.game.player.inBattle) {
            this.game.subMenuKind = 0;
            this.game.cursorIndex = 0;
            this.game.scrollOffset = 0;
            // Linking the two units makes each one's attacks land on the other. The enemy's own
            // opponent field was set in setup.
            this.game.player.opponent = this;
            this.inBattle = true;
            this.game.player.inBattle = true;
            this.clearPendingDirection();
            this.game.player.clearPendingDirection();
            this.setAnimation(0);
            this.game.player.setAnimation(0);
            this.paused = false;
            this.game.player.paused = false;
            // The enemy's cell is freed as the fight begins.
            this.game.walkGrid[this.pixelY / 16][this.pixelX / 16] = 0;
            this.game.startTransition(2, this.game.stateBattle);
         } else if (dx * dx < 5 && dy * dy < 5) {
            this.moveToward(this.game.player.pixelX / 16, this.game.player.pixelY / 16);
         } else {
            this.patrol();
         }

         if (!this.inBattle) {
            this.advance();
         }
      }
   }

   void patrol() {
      // The index moves only while the unit stands on its current waypoint, and it goes back and
      // forth. With three waypoints the unit visits 0, 1, 2, 1, 0, 1 and so on; with two it
      // alternates.
      if (this.pixelX / 16 == this.patrolPath[0][this.pathIndex] && this.pixelY / 16 == this.patrolPath[1][this.pathIndex]) {
         if (this.patrolForward) {
            this.pathIndex++;
            if (this.pathIndex == this.patrolPath[0].length) {
               this.pathIndex = this.patrolPath[0].length - 2;
               this.patrolForward = false;
            }
         } else {
            this.pathIndex--;
            if (this.pathIndex == -1) {
               this.pathIndex = 1;
               this.patrolForward = true;
            }
         }
      }

      this.moveToward(this.patrolPath[0][this.pathIndex], this.patrolPath[1][this.pathIndex]);
   }

   boolean checkPlayerNear() {
      // && binds tighter than ||. So the same-column test (within 16 px) applies to kinds below 5,
      // the same-row test (within 16 px) to every kind, and the last test lets kind 5 also see a
      // player up to two rows further down in y.
      if (this.kind < 5
            && this.game.player.pixelX / 16 == this.pixelX / 16
            && this.game.player.pixelY < this.pixelY + 17
            && this.game.player.pixelY > this.pixelY - 17
         || this.game.player.pixelY / 16 == this.pixelY / 16
            && this.game.player.pixelX > this.pixelX - 17
            && this.game.player.pixelX < this.pixelX + 17
         || this.kind == 5
            && this.game.player.pixelY / 16 >= this.pixelY / 16
            && this.game.player.pixelY / 16 <= this.pixelY / 16 + 2
            && this.game.player.pixelX > this.pixelX - 17
            && this.game.player.pixelX < this.pixelX + 17) {
         this.nearPlayer = true;
         // Being near makes this unit the player's target for the fire key. Kind 2 turns to the
         // player in advance instead, between steps.
         this.game.player.target = this;
         if (this.kind != 2) {
            this.faceTowardPlayer();
         }
      } else {
         this.nearPlayer = false;
         // When the player is not near, a unit turns back to its spawn facing unless it is driven.
         if (this.kind != 2 && this.facingDirection != this.spawnFacing && !this.driven) {
            this.setAnimation(this.spawnFacing);
         }
      }

      return this.nearPlayer;
   }

   void faceTowardPlayer() {
      int dir = 0;
      // A row difference wins over a column difference; on the same tile, dir stays 0.
      if (this.pixelY / 16 < this.game.player.pixelY / 16) {
         dir = 1;
      } else if (this.pixelY / 16 > this.game.player.pixelY / 16) {
         dir = 0;
      } else if (this.pixelX / 16 < this.game.player.pixelX / 16) {
         dir = 3;
      } else if (this.pixelX / 16 > this.game.player.pixelX / 16) {
         dir = 2;
      }

      this.setAnimation(dir);
   }

   void moveToward(int targetTileX, int targetTileY) {
      int dir = 100;
      int deltaX = targetTileX - this.pixelX / 16;
      int deltaY = targetTileY - this.pixelY / 16;
      // The move follows the axis with the larger tile distance, and ties go to y. For example,
      // from (2, 4) to (5, 3), deltaX 3 beats deltaY -1 and gives -4, toward higher x. Standing on
      // the target gives -1.
      if (deltaX * deltaX > deltaY * deltaY) {
         if (deltaX > 0) {
            dir = -4;
         } else {
            dir = -3;
         }
      } else if (deltaY > 0) {
         dir = -2;
      } else {
         dir = -1;
      }

      this.setDirection(dir);
   }

   void handleAttackStep() {
      // Actions 2 and up are attacks: the last frame returns to action 0, and the frame before it
      // applies the hit.
      if (this.inBattle && this.currentAction >= 2) {
         if (this.sequenceIndex == this.sequenceLength - 1) {
            this.setAnimation(0);
         }

         // currentAction is tested again because setAnimation(0) above may have just ended the
         // attack.
         if (this.currentAction >= 2 && this.sequenceIndex == this.sequenceLength - 2) {
            this.opponent.setAnimation(1);
            if (this.kind == 0) {
               int atk = this.attackPower;
               if (this.game.attackBoost != -1) {
                  // For example, attackPower 60 with boost 1 adds 60*2/2 = 60.
                  atk += this.attackPower * (this.game.attackBoost + 1) / 2;
               }

               if (this.game.weaponSlot[this.game.chapter] != -1) {
                  atk += this.game.itemStats[this.game.weaponSlot[this.game.chapter]][3];
               }

               int dmg = atk - this.defense;
               // A negative result becomes a flat 10, while zero stays 0. For example, 50 against
               // 70 deals 10.
               if (dmg < 0) {
                  dmg = 10;
               }

               this.opponent.damageShown = dmg;
               this.opponent.floatOffset = 0;
               this.opponent.hp -= dmg;
            } else {
               // The enemy's hit is measured against the player's defense plus column 4 of the
               // armour's stats, if armour is equipped.
               int pd = this.game.player.defense;
               if (this.game.armorSlot[this.game.chapter] != -1) {
                  pd += this.game.itemStats[this.game.armorSlot[this.game.chapter]][4];
               }

               int dmgx = this.attackPower - pd;
               if (dmgx < 0) {
                  dmgx = 10;
               }

               this.opponent.damageShown = dmgx;
               this.opponent.floatOffset = 0;
               this.opponent.hp -= dmgx;
            }
         }
      } else if (this.inBattle && this.currentAction == 1 && this.sequenceIndex == this.sequenceLength - 1) {
         // Action 1 is the hurt reaction, and its last frame decides whether the unit is dead.
         if (this.kind == 0) {
            this.setAnimation(0);
            this.game.escapeFailed = false;
            this.game.lowEnergy = false;
            if (this.hp <= 0) {
               this.game.playerDead = true;
               this.game.pendingMessage = "天妒英才啊！";
            }
         } else {
            this.setAnimation(0);
            this.game.cooldown = 6;
            if (this.hp <= 0) {
               int levelGain = this.game.player.levelNum;
               // XP gain is 15 per enemy level minus the player's level, and 1 when that is
               // negative. For example, a level-2 enemy killed at player level 5 gives 25.
               this.game.player.xp += this.levelNum * 15 - levelGain < 0 ? 1 : this.levelNum * 15 - levelGain;
               levelGain += 3;
               // At most one level is gained per kill. The threshold is (level + 3) cubed, for
               // example 512 at level 5, and setLevelStats then refills hp and mp and sets xp to
               // 0.
               if (this.game.player.xp >= levelGain * levelGain * levelGain) {
                  // The pre-increment inside the message raises levelNum before setLevelStats
                  // reads it.
                  this.game.pendingMessage = this.game.pendingMessage + "从" + this.game.player.levelNum + "级升至" + ++this.game.player.levelNum + "级/";
                  this.game.player.setLevelStats(this.game.player.levelNum);
               }

               // The clock is the random source. Negating Integer.MIN_VALUE leaves it negative,
               // and the range check below then skips a column below 1.
               int loot = (int)System.currentTimeMillis();
               if (loot < 0) {
                  loot = -loot;
               }

               // When no row matches this sprite set, row 0 is used.
               int lootTableIdx = 0;

               for (int i = 0; i < this.game.lootTable.length; i++) {
                  if (this.spriteSetIndex == this.game.lootTable[i][0]) {
                     lootTableIdx = i;
                     break;
                  }
               }

               // Column 0 is the sprite set, so the drop is one of the columns after it.
               int itemSeq = loot % (this.game.lootTable[lootTableIdx].length - 1) + 1;
               if (itemSeq < this.game.lootTable[lootTableIdx].length && itemSeq > 0) {
                  // values above 33 are coin amounts, the rest are item ids
                  if (this.game.lootTable[lootTableIdx][itemSeq] > 33) {
                     // For example, a cell value of 50 gives 17 coins.
                     this.game.pendingMessage = this.game.pendingMessage + "得到" + (this.game.lootTable[lootTableIdx][itemSeq] - 33) + "刀币/";
                     this.game.gold[this.game.chapter] += this.game.lootTable[lootTableIdx][itemSeq] - 33;
                  } else {
                     this.game.addItem(this.game.lootTable[lootTableIdx][itemSeq], false);
                     this.game.pendingMessage = this.game.pendingMessage + "得到“" + this.game.itemNames[this.game.lootTable[lootTableIdx][itemSeq]] + "”";
                  }
               }

               // The unit is marked removed now. The battle ends at once only when no message is
               // pending or for three listed unit ids; that path frees the enemy's last reserved
               // cell and returns to the map.
               this.removed = true;
               if (this.game.pendingMessage.length() < 1 || this.unitId == 84 || this.unitId == 22 || this.unitId == 74) {
                  this.game.player.inBattle = false;
                  this.game.walkGrid[this.gridY][this.gridX] = 0;
                  this.game.player.setAnimation(this.game.player.facingDirection);
                  this.game.subMenuKind = 0;
                  this.game.slideY = 0;
                  this.game.cooldown = 0;
                  this.game.pendingMessage = "";
                  this.game.bufferGraphics.translate(0, 0);
                  this.game.startTransition(1, this.game.stateMap);
               }
            }
         }
      }

      // The frame advances every tick and wraps to the start of the action's entry.
      this.sequenceIndex++;
      this.sequenceIndex = this.sequenceIndex == this.sequenceLength ? 0 : this.sequenceIndex;
      this.currentFrame = this.currentSequence[this.sequenceIndex + this.sequenceOffset];
   }

   /**
    * A map key for the player. It drives the unit from now on: arrows and 2/4/6/8 walk until the
    * key is released, and 5 or Fire talks to or trades with the person beside it.
    */
   void handleKey(int key) {
      this.driven = true;
      this.setDirection(key);
   }

   /**
    * A scripted walk toward the tile (tileX, tileY), called every tick until the unit stands on it.
    * The next step is chosen only once a step is complete, so the unit stops on the tile.
    */
   void setDestination(short tileX, short tileY) {
      this.driven = true;
      // Dropping the pending direction keeps advance from starting a step in an older direction
      // when the current step ends.
      this.clearPendingDirection();
      // Mid-step, the new direction only becomes pending. Once the timer has reached 16 it is
      // chosen here, and advance starts it.
      if (!this.moving || this.moveTimer >= 16) {
         this.moveToward(tileX, tileY);
      }
   }

   void setDirection(int dir) {
      // The code is always stored as pending. A step starts at once only when the unit is idle;
      // otherwise advance starts it when the current step ends.
      this.nextDirection = dir;
      if (!this.moving) {
         this.tryStep(dir);
      }
   }

   void tryStep(int dir) {
      int deltaX = 0;
      int deltaY = 0;
      boolean moveChosen = true;
      // 50, 52, 54, 56 and 53 are the key codes of the characters '2', '4', '6', '8' and '5'. Each
      // moving code sets a walking action 4 to 7 and a one-tile delta.
      switch (dir) {
         case -5:
         case 53:
            // The fire code acts only while the last target is still next to the player, and it
            // never moves the unit.
            if (this.target != null && this.target.nearPlayer) {
               if (this.target.kind == 5) {
                  this.game.panelOpen = true;
                  this.game.screenState = this.game.stateShop;

                  // A shop's item list is the shopItemLists row whose last element is the shop
                  // unit's id. The search runs from the last row down.
                  for (int k = this.game.shopItemLists.length - 1; k > -1; k--) {
                     if (this.game.shopItemLists[k][this.game.shopItemLists[k].length - 1] == this.target.unitId) {
                        this.game.shopItems = this.game.shopItemLists[k];
                        this.game.shopScroll = 0;
                        this.game.shopIndex = 0;
                        this.game.shopMenuOpen = false;
                        break;
                     }
                  }
               } else {
                  this.game.dialogPage = 0;
                  this.game.dialogLine = 0;
                  this.game.screenState = this.game.stateDialog;
                  // The parity of the frame counter chooses between the first two dialogue groups.
                  int group = this.game.frameCounter % 2;
                  String[][] lines = this.target.dialogLines[group];
                  this.game.dialogPages = this.target.dialogSlots[group];
                  // turnInQuest runs first and pickDialogue last, so pickDialogue's quest text can
                  // replace what turnInQuest returned.
                  lines = this.pickDialogue(this.turnInQuest(lines));
                  this.game.messageLines = lines;
               }
            }

            moveChosen = false;
            break;
         case -4:
         case 54:
            this.setAnimation(7);
            deltaX += 16;
            break;
         case -3:
         case 52:
            this.setAnimation(6);
            deltaX -= 16;
            break;
         case -2:
         case 56:
            this.setAnimation(5);
            deltaY += 16;
            break;
         case -1:
         case 50:
            this.setAnimation(4);
            deltaY -= 16;
            break;
         default:
            moveChosen = false;
      }

      // A move attempt resets the step timer whether or not the step succeeds.
      if (moveChosen) {
         this.moveTimer = 0;
         int nextPixelX = deltaX + this.pixelX;
         int nextPixelY = deltaY + this.pixelY;
         // The move is blocked outside the map or on any non-zero walkGrid cell, which includes
         // cells reserved by other units.
         if (nextPixelX < 0
            || nextPixelY < 0
            || nextPixelX > this.game.mapView.width
            || nextPixelY > this.game.mapView.height
            || this.game.walkGrid[nextPixelY / 16][nextPixelX / 16] != 0) {
            // The player tries a sidestep only when the blocking cell lies inside the map and is
            // not a unit (2); every other kind always tries.
            if (this.kind != 0
               || this.kind == 0
                  && nextPixelY < this.game.mapView.height
                  && nextPixelY > 0
                  && nextPixelX < this.game.mapView.width
                  && nextPixelX > 0
                  && this.game.walkGrid[nextPixelY / 16][nextPixelX / 16] != 2) {
               // blocked: try to sidestep around the obstacle, keeping the requested direction
               int gx = this.pixelX / 16;
               int gy = this.pixelY / 16;
               int dir2 = this.nextDirection;
               int gridCols = this.game.walkGrid[0].length;
               int gridRows = this.game.walkGrid.length;
               // facingDirection already matches the request, because the switch above called
               // setAnimation. Facing 0 (toward lower y) sidesteps toward higher x if the cell
               // beside it and the cell diagonally ahead are free, and otherwise toward lower x;
               // the other facings mirror this.
               if (this.facingDirection == 0) {
                  if (gx + 1 < gridCols && this.game.walkGrid[gy][gx + 1] == 0 && gy - 1 > -1 && this.game.walkGrid[gy - 1][gx + 1] == 0) {
                     this.setDirection(-4);
                     // Restoring the requested code makes advance resume the original direction
                     // once the sidestep is done.
                     this.nextDirection = dir2;
                     return;
                  }

                  if (gx - 1 > -1 && this.game.walkGrid[gy][gx - 1] == 0 && gy - 1 > -1 && this.game.walkGrid[gy - 1][gx - 1] == 0) {
                     this.setDirection(-3);
                     this.nextDirection = dir2;
                     return;
                  }
               } else if (this.facingDirection == 1) {
                  if (gx - 1 > -1 && this.game.walkGrid[gy][gx - 1] == 0 && gy + 1 < gridRows && this.game.walkGrid[gy + 1][gx - 1] == 0) {
                     this.setDirection(-3);
                     this.nextDirection = dir2;
                     return;
                  }

                  if (gx + 1 < gridCols && this.game.walkGrid[gy][gx + 1] == 0 && gy + 1 < gridRows && this.game.walkGrid[gy + 1][gx + 1] == 0) {
                     this.setDirection(-4);
                     this.nextDirection = dir2;
                     return;
                  }
               } else if (this.facingDirection == 2) {
                  if (gy + 1 < gridRows && this.game.walkGrid[gy + 1][gx] == 0 && gx - 1 > -1 && this.game.walkGrid[gy + 1][gx - 1] == 0) {
                     this.setDirection(-2);
                     this.nextDirection = dir2;
                     return;
                  }

                  if (gy - 1 > -1 && this.game.walkGrid[gy - 1][gx] == 0 && gx - 1 > -1 && this.game.walkGrid[gy - 1][gx - 1] == 0) {
                     this.setDirection(-1);
                     this.nextDirection = dir2;
                     return;
                  }
               } else if (this.facingDirection == 3) {
                  if (gy + 1 < gridRows && this.game.walkGrid[gy + 1][gx] == 0 && gx + 1 < gridCols && this.game.walkGrid[gy + 1][gx + 1] == 0) {
                     this.setDirection(-2);
                     this.nextDirection = dir2;
                     return;
                  }

                  if (gy - 1 > -1 && this.game.walkGrid[gy - 1][gx] == 0 && gx + 1 < gridCols && this.game.walkGrid[gy - 1][gx + 1] == 0) {
                     this.setDirection(-1);
                     this.nextDirection = dir2;
                     return;
                  }
               }
            }

            // No step is taken. Patrolling kinds 1 and 2 give up on this waypoint and move on to
            // the next, going back and forth as in patrol.
            this.moving = false;
            this.stepY = 0;
            this.stepX = 0;
            if (this.kind == 1 || this.kind == 2) {
               if (this.patrolForward) {
                  this.pathIndex++;
                  if (this.pathIndex == this.patrolPath[0].length) {
                     this.pathIndex = this.patrolPath[0].length - 2;
                     this.patrolForward = false;
                  }
               } else {
                  this.pathIndex--;
                  if (this.pathIndex == -1) {
                     this.pathIndex = 1;
                     this.patrolForward = true;
                  }
               }
            }
         } else {
            // Freeing the old cell and reserving the destination as the step begins keeps two
            // units from entering the same tile.
            this.moving = true;
            switch (this.facingDirection) {
               case 0:
                  this.stepY = -this.stepSize;
                  break;
               case 1:
                  this.stepY = this.stepSize;
                  break;
               case 2:
                  this.stepX = -this.stepSize;
                  break;
               case 3:
                  this.stepX = this.stepSize;
            }

            this.game.walkGrid[this.pixelY / 16][this.pixelX / 16] = 0;
            // stepX / stepSize is -1, 0 or 1. For example, pixelX 40 with stepX 4 reserves column
            // 3.
            this.gridX = this.pixelX / 16 + this.stepX / this.stepSize;
            this.gridY = this.pixelY / 16 + this.stepY / this.stepSize;
            this.game.walkGrid[this.gridY][this.gridX] = 2;
         }
      }
   }

   String[][] turnInQuest(String[][] defaultDialogs) {
      // questFlags[0] holds quest indexes and questFlags[1] holds 1 once a quest is done. mapData
      // row 2 holds each quest's turn-in unit, row 3 the item asked for, row 4 the reward, and row
      // 5 an item id used on completion.
      if (this.game.questFlags != null) {
         for (int i = 0; i < this.game.mapData[2].length; i++) {
            if (this.target.unitId == this.game.mapData[2][i]) {
               for (int k = 0; k < this.game.questFlags[0].length; k++) {
                  if (this.game.questFlags[0][k] == i && this.game.questFlags[1][k] == 0) {
                     short itemId = -1;
                     boolean found = false;
                     // A matching equipped weapon or armour counts, and it is unequipped when it
                     // also equals row 5.
                     if (this.game.weaponSlot[this.game.chapter] != -1 && this.game.weaponSlot[this.game.chapter] == this.game.mapData[3][i]) {
                        found = true;
                        if (this.game.weaponSlot[this.game.chapter] == this.game.mapData[5][i]) {
                           this.game.weaponSlot[this.game.chapter] = -1;
                        }
                     } else if (this.game.armorSlot[this.game.chapter] != -1 && this.game.armorSlot[this.game.chapter] == this.game.mapData[3][i]) {
                        found = true;
                        if (this.game.armorSlot[this.game.chapter] == this.game.mapData[5][i]) {
                           this.game.armorSlot[this.game.chapter] = -1;
                        }
                     } else if (this.game.inventory[this.game.chapter] != null || this.game.mapData[3][i] != -1) {
                        // Otherwise the inventory is searched. A quest that asks for no item (-1)
                        // takes the first inventory entry.
                        for (int j = 0; this.game.inventory[this.game.chapter] != null && j < this.game.inventory[this.game.chapter].length; j++) {
                           // Quest 1 accepts any of items 10, 9 or 8, whichever comes first in the
                           // inventory, and each one sets its own markedUnitId.
                           if (i == 1) {
                              if (this.game.inventory[this.game.chapter][j] == 10) {
                                 this.game.markedUnitId = 44;
                                 found = true;
                                 itemId = 10;
                              } else if (this.game.inventory[this.game.chapter][j] == 9) {
                                 this.game.markedUnitId = 29;
                                 found = true;
                                 itemId = 9;
                              } else if (this.game.inventory[this.game.chapter][j] == 8) {
                                 this.game.markedUnitId = 30;
                                 found = true;
                                 itemId = 8;
                              } else {
                                 continue;
                              }
                           } else {
                              if (this.game.mapData[3][i] != -1 && this.game.inventory[this.game.chapter][j] != this.game.mapData[3][i]) {
                                 continue;
                              }

                              itemId = this.game.mapData[5][i];
                              found = true;
                           }
                           break;
                        }
                     } else if (i != 1) {
                        // With no inventory and no item asked for, any quest other than 1
                        // completes at once.
                        found = true;
                     }

                     if (found) {
                        if (i == 1) {
                           this.game.descIndex = 78;
                        }

                        // Completion marks the quest done, passes the matching inventory slot to
                        // applyItem with 2, grants any reward and returns the quest's stage-3
                        // text.
                        this.game.questFlags[1][k] = 1;
                        this.game.applyItem(this.game.findInventoryIndex(itemId), 2);
                        if (this.game.mapData[4][i] != -1) {
                           this.game.addItem(this.game.mapData[4][i], false);
                        }

                        // A few quests also set a game event or other game state.
                        if (i == 9) {
                           this.game.forcedEvent = 22;
                        } else if (i == 4) {
                           this.game.forcedEvent = 16;
                        } else if (i == 2) {
                           this.game.skillsByChapter = new String[][]{new String[0], {"刀影斩", "天师降临"}};
                        } else if (i == 3) {
                           this.game.descIndex = 82;
                        }

                        this.game.dialogPages = this.game.dialogCodes[i][3];
                        return this.game.dialogs[i][3];
                     }
                  }
               }
            }
         }
      }

      return defaultDialogs;
   }

   private String[][] pickDialogue(String[][] defaultDialogs) {
      // Row 0 of mapData holds each quest's giver, and row 1 the quest that must be done first (-1
      // for none). A giver replies with stage 0 when the quest is offered, stage 1 while it is
      // open and stage 2 once it is done.
      for (int i = 0; i < this.game.mapData[0].length; i++) {
         if (this.target.unitId == this.game.mapData[0][i]) {
            // With no quest table yet, only a quest without a prerequisite can start, and it
            // creates a one-entry table.
            if (this.game.questFlags == null) {
               if (this.game.mapData[1][i] == -1) {
                  this.game.questFlags = new int[2][1];
                  this.game.questFlags[0][0] = i;
                  this.game.dialogPages = this.game.dialogCodes[i][0];
                  return this.game.dialogs[i][0];
               }
            } else {
               boolean flag = false;

               for (int k = 0; k < this.game.questFlags[0].length; k++) {
                  if (i == this.game.questFlags[0][k]) {
                     if (this.game.questFlags[1][k] == 0) {
                        this.game.dialogPages = this.game.dialogCodes[i][1];
                        return this.game.dialogs[i][1];
                     }

                     flag = true;
                     break;
                  }
               }

               // A finished quest's stage-2 text is kept, but the search goes on, so a later quest
               // from the same giver can still be offered.
               if (flag) {
                  this.game.dialogPages = this.game.dialogCodes[i][2];
                  defaultDialogs = this.game.dialogs[i][2];
               } else if (this.game.questFlags != null
                  && this.game.questFlags[0] != null
                  && this.game.questFlags[0].length != 0) {
                  for (int k = 0; k < this.game.questFlags[0].length; k++) {
                     // A quest is offered when it has no prerequisite, or when its prerequisite is
                     // in the table and marked done.
                     if (this.game.mapData[1][i] == -1
                        || this.game.mapData[1][i] == this.game.questFlags[0][k] && this.game.questFlags[1][k] == 1) {
                        // append this quest to the flag table as not yet done
                        int[][] s = new int[2][this.game.questFlags[0].length + 1];

                        for (int j = 0; j < this.game.questFlags[0].length; j++) {
                           s[0][j] = this.game.questFlags[0][j];
                           s[1][j] = this.game.questFlags[1][j];
                        }

                        s[0][this.game.questFlags[0].length] = i;
                        this.game.questFlags = s;
                        this.game.dialogPages = this.game.dialogCodes[i][0];
                        return this.game.dialogs[i][0];
                     }
                  }
               }
            }
         }
      }

      return defaultDialogs;
   }

   void clearPendingDirection() {
      this.nextDirection = 100;
   }

   void setAnimation(int action) {
      // The table is chosen on every call, so entering or leaving battle takes effect at the next
      // call.
      if (this.inBattle) {
         this.currentSequence = this.attackSequence;
      } else {
         this.currentSequence = this.idleSequence;
      }

      // A pending pause is used up here, and the current action and frame carry on unchanged.
      if (!this.paused) {
         this.currentAction = action;
         // In battle the facing is kept; on the map, actions n and n+4 share a facing.
         if (!this.inBattle) {
            switch (action) {
               case 0:
               case 4:
                  this.facingDirection = 0;
                  break;
               case 1:
               case 5:
                  this.facingDirection = 1;
                  break;
               case 2:
               case 6:
                  this.facingDirection = 2;
                  break;
               case 3:
               case 7:
                  this.facingDirection = 3;
            }
         }

         // each sequence entry is a length byte followed by that many frame indices
         int offset = 0;

         // The loop skips whole entries up to the requested one. For example, in the 12-frame
         // table entries 0 to 3 take 2 bytes each, so action 4 starts at offset 8 with length 4,
         // sequenceOffset 9 and frames 0, 1, 2, 1.
         for (int i = 0; i <= action; i++) {
            this.sequenceOffset = offset + 1;
            this.sequenceLength = i == action ? this.currentSequence[offset] : this.sequenceLength;
            offset += this.currentSequence[offset] + 1;
         }

         this.currentFrame = this.currentSequence[this.sequenceOffset];
         this.sequenceIndex = 0;
      } else {
         this.paused = false;
      }
   }
}
