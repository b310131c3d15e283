/*
 * Runs a turn-based battle screen. startBattle fills up to three enemy slots, rolls rewards and
 * loot, and sorts turnOrder by speed. From then on, each frame paintBattle calls updateBattle,
 * which sets up the unit at turnIndex: hero turns open the phase 1 menus driven by dispatchKey,
 * while enemy and support turns pick an action by random rolls. Either path ends in
 * beginActionTargeting or beginItemAction; phase 2 then computes the outcome once, and
 * runActionScript plays actionFrames one entry at a time, paced by actionReady and the wait checks
 * in updateBattle and paintBattleAnimations. When a script ends, requestNextTurn moves on, and
 * once slotCount reaches 0 the phase 3 result pages show the rewards granted by buildResultText;
 * loadActionScript must have filled actionCodes and the skill scripts before any action plays.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
   /**
    * Portrait positions for the skill-name banner drawn for action code 38, indexed by the acting
    * hero; column 0 is used on animation frame 2 and column 1 from frame 3 on.
    */
   public static final short[][] nameBandX = new short[][]{{165, 133}, {165, 133}, {165, 133}};
   public static final short[][] nameBandY = new short[][]{{72, 72}, {72, 72}, {72, 72}};
   /**
    * Maps a cursor row to a unit index: row 0 is slot 1, row 1 is slot 0 and row 2 is slot 2. This
    * follows top-to-bottom screen order, since index 1 has the smallest y in enemyY and playerY.
    * The enemy target menus and the hero target menus both go through it.
    */
   public static final byte[] slotOrder = new byte[]{1, 0, 2};
   /**
    * Pointer positions of the enemy target menu, indexed by cursor row rather than by slot.
    */
   public static final short[] attackOffsetX = new short[]{96, 77, 96};
   public static final short[] attackOffsetY = new short[]{60, 95, 130};
   /**
    * Pointer positions of the hero target menus, indexed by cursor row; paintAllyStatus draws
    * every present hero's row at once.
    */
   public static final short[] menuX = new short[]{212, 228, 217};
   public static final short[] menuY = new short[]{54, 88, 122};
   /**
    * Home positions of enemy slots 0 to 2, used for sprites, effects and the HP bar, which hangs
    * from these coordinates.
    */
   public static final short[] enemyX = new short[]{65, 85, 85};
   public static final short[] enemyY = new short[]{108, 74, 142};
   /**
    * Home positions of heroes 0 to 2; action code 12 sends an acting hero back here and
    * startBattle places new hero sprites here.
    */
   public static final short[] playerX = new short[]{260, 243, 243};
   public static final short[] playerY = new short[]{108, 74, 142};
   /**
    * Where numbers appear above each enemy, 30 px above its home point; targetAltX and targetAltY
    * do the same above each hero.
    */
   public static final short[] targetX = new short[]{64, 87, 87};
   public static final short[] targetY = new short[]{78, 44, 112};
   public static final short[] targetAltX = new short[]{259, 242, 242};
   public static final short[] targetAltY = new short[]{78, 44, 112};
   /**
    * Points 30 px to the right of each enemy, where action code 11 moves an acting hero or support
    * ally; the index is the receiving enemy slot.
    */
   public static final short[] advanceX = new short[]{(short)(enemyX[0] + 30), (short)(enemyX[1] + 30), (short)(enemyX[2] + 30)};
   public static final short[] advanceY = new short[]{112, 80, 147};
   /**
    * Points 30 px to the left of each hero, where action code 11 moves an acting enemy; the index
    * is the receiving hero.
    */
   public static final short[] enemyHitX = new short[]{(short)(playerX[0] - 30), (short)(playerX[1] - 30), (short)(playerX[2] - 30)};
   public static final short[] enemyHitY = new short[]{100, 75, 145};
   /**
    * Offsets from each hero sprite at which paintEffects draws that hero's state icon.
    */
   public static final short[] enemyOffsetX = new short[]{0, 0, 0};
   public static final short[] enemyOffsetY = new short[]{-36, -38, -38};
   /**
    * Offsets from a hero's home point, used by action code 43 to place its fixed effect.
    */
   public static final short[] strikeOffsetX = new short[]{-9, 2, -5};
   public static final short[] strikeOffsetY = new short[]{-30, -45, -40};
   /**
    * Positions chosen by the argument of action code 13, so that argument must be 0 or 1.
    */
   public static final short[] bannerX = new short[]{120, 120};
   public static final short[] bannerY = new short[]{150, 150};
   /**
    * 1 means a hero's command menus (subPhase picks which), 2 an action being resolved and
    * animated, 3 the result pages, 4 the pause before an enemy or support turn. dispatchKey only
    * reads keys in phases 1 and 3.
    */
   public static int phase;
   /**
    * Picks the phase 1 menu: 1 enemy target, 2 hero target, 3 command list, 4 skill list, 5 item
    * list, 7 confirmation dialog, 8 all enemies, 9 all heroes, 10 a hero target that also allows
    * downed heroes.
    */
   public static int subPhase;
   /**
    * Unit codes in acting order: 0-2 heroes, 3-5 enemy slot plus 3, 6 the support ally. -1 fills
    * the tail, and a round ends at the first -1 or at the array end.
    */
   static byte[] turnOrder = new byte[7];
   /**
    * The battle type given to startBattle. Type 1 gives enemy slot 0 a huge HP and ends the battle
    * by itself after two rounds. Fleeing only works when this is 0.
    */
   static byte difficulty;
   /**
    * Counts completed rounds; updateBattle increments it each time turnIndex wraps to 0.
    */
   static byte turnCounter;
   /** The round whose state timers have counted down, -1 none yet in this battle. */
   static byte timedRound = -1;
   /**
    * Position in turnOrder of the unit now acting. requestNextTurn advances it, and removeTurnAt
    * keeps it on the same unit when an earlier entry is removed.
    */
   static byte turnIndex;
   /**
    * Unit code (0-5) of the hero or enemy whose turn it is; the menus read the acting hero's
    * skills and speed through it.
    */
   static byte activeSlot;
   static byte tickCounter;
   /**
    * Set by requestNextTurn and startBattle. While it is true, updateBattle sets up the turn at
    * turnIndex, and it clears once a choice has been made.
    */
   static boolean turnPending;
   /**
    * Parallel tables filled by loadActionScript. Each entry of actionFrames is an index into both:
    * the code selects a behaviour in runActionScript, and the arg gives an animation, a frame
    * count, a state or an offset.
    */
   static byte[] actionCodes;
   static byte[] actionArgs;
   /**
    * Index of the current entry in actionFrames. It is set to -1 before a script runs, because
    * runActionScript increments it before reading.
    */
   static byte actionIndex;
   /**
    * Gate for runActionScript: true lets it read the next entry on this frame. Blocking codes set
    * it false, and a wait check in updateBattle or paintBattleAnimations sets it back.
    */
   static boolean actionReady;
   /**
    * Enemy slots: status -1 means empty or defeated, 0 normal, and values above 0 a timed status
    * with an icon.
    */
   static BattleSlot[] slots = new BattleSlot[3];
   static Image uiImage;
   static AnimData skillAnim;
   static AnimSprite effectSprite;
   static Image[] stateImages;
   static AnimData stateAnim;
   /**
    * State icon sprites: entries 0-2 belong to heroes, 3-5 to enemy slots. Each is created when a
    * state is applied and drawn while that state is above 0.
    */
   static AnimSprite[] unitSprites = new AnimSprite[6];
   static Image battleBackground;
   /**
    * Number of enemies still in the battle. startBattle counts slot 0 plus each filled slot,
    * action codes 20 and 32 lower it, and 0 leads to the result phase.
    */
   static byte slotCount = 1;
   /**
    * Living heroes: startBattle sets it to the party size, action codes 20 and 33 lower it and
    * code 55 raises it.
    */
   static byte aliveCount;
   /**
    * Its meaning depends on subPhase: a command row from -1 to 3, a target row from 0 to 2, a list
    * index, or the confirmation dialog page from 0 to 2.
    */
   static byte menuCursor = 0;
   /**
    * First list index shown in the skill and item lists; visibleRows rows are drawn from here.
    */
   static byte menuScroll;
   static BattleMenu menu;
   /**
    * Entries in the open skill or item list; visibleRows is that count capped at 3 by the paint
    * methods.
    */
   static byte listCount;
   static byte visibleRows;
   /**
    * Unit that performs the action: 0-2 a hero, 3-5 an enemy (turned into slot 0-2 during
    * resolution), 6 the support ally.
    */
   static byte targetIndex;
   /**
    * Unit that receives the action: an enemy code 3-5 for hero attacks, a slot or hero index 0-2,
    * 7 for all heroes or 8 for all enemies.
    */
   static byte actorIndex;
   /**
    * 0 plain attack, 1 skill, 2 item, 3 the action that defeats every enemy.
    */
   static byte actionType;
   static byte actionItem;
   /**
    * Shared frame counter for the bounce of numbers, the typing of the skill banner, and the
    * countdowns of action codes 30, 39, 41, 44 and 53.
    */
   static byte animFrame;
   /**
    * Frames left for action code 59; the wait ends on the frame it reads 0.
    */
   static byte countdown;
   /**
    * Screen position of the floating damage or heal number; the bounce moves effectY by 3 px each
    * frame.
    */
   static int effectX;
   static int effectY;
   static Random random = new Random();
   /**
    * Result of the last flee roll, read when the flee message is dismissed.
    */
   static boolean fled;
   /**
    * True between choosing an action and the next updateBattle call, which computes the outcome
    * once and builds the script.
    */
   static boolean actionSet;
   /**
    * Value of the current hit or heal for the number displays. 0 means a miss, and it also stops
    * action codes 45 to 50 from applying or clearing states.
    */
   static int damage;
   static boolean critical;
   /**
    * Per-index defeat flags for the current action: enemy slots when heroes or the support ally
    * act, heroes when an enemy acts.
    */
   static boolean[] defeated = new boolean[3];
   /**
    * Side of the action: 0 a hero acts, 1 an enemy acts, 2 the support ally on heroes, 3 the
    * support ally on enemies. Drawing order, effect positions and wait checks all branch on it.
    */
   static byte targetKind;
   /**
    * Index into GameState.slots of the support ally, or -1 when none takes part.
    */
   static byte supportIndex;
   /**
    * The actionFrames entry being run, used as the index into actionCodes and actionArgs; -1 once
    * the script has ended.
    */
   static byte actionSlot;
   /**
    * Cycles from 0 to 5; the hover box is drawn on 0 to 2, so it blinks three frames on and three
    * off.
    */
   static byte blinkFrame;
   /**
    * Ready-made scripts. Each byte is an index into actionCodes and actionArgs, not a code, so
    * what they do depends on the table loaded by loadActionScript.
    */
   public static final byte[] idleFrames = new byte[]{3, 31, 14, 17, 1, 2, 4};
   public static final byte[] guardFrames = new byte[]{0, 17, 1, 2};
   public static final byte[] criticalFrames = new byte[]{3, 31, 14, 25, 26, 17, 1, 2, 4};
   public static final byte[] criticalGuardFrames = new byte[]{0, 25, 26, 17, 1, 2};
   public static final byte[] hitFrames = new byte[]{3, 0, 1, 2, 4};
   public static final byte[] defeatFrames = new byte[]{7};
   public static final byte[] faintFrames = new byte[]{6};
   public static final byte[] itemUseFrames = new byte[]{8, 9};
   public static final byte[] potionFrames = new byte[]{8, 10};
   public static final byte[] sealFrames = new byte[]{8, 9, 61};
   public static final byte[] magicFrames = new byte[]{59, 60};
   public static final byte[] magicHitFrames = new byte[]{59, 62};
   public static final byte[] escapeFrames = new byte[]{96, 12, 25, 26, 21, 22};
   public static final byte[] cheerFrames = new byte[]{94, 95};
   static AnimData numAnimData;
   static AnimSprite numberSprite;
   static Image missImage;
   /**
    * Script for the current action. Hero and enemy skills take it from GameState.skills, other
    * actions from the arrays above, and appendFrames extends it.
    */
   public static byte[] actionFrames;
   /**
    * Rewards summed by startBattle and granted by buildResultText.
    */
   public static int totalExp;
   public static int totalGold;
   /**
    * Two drop entries per enemy slot (slot n uses 2n and 2n+1); -1 is empty.
    */
   public static byte[] lootSlots = new byte[6];
   /**
    * Code of the step now running, set by runActionScript; the wait checks and the phase 2 drawing
    * switch on it.
    */
   public static byte currentAction;
   /**
    * Extra effect sprite drawn each frame without blocking the script: -1 none, 0 one sprite at
    * its own position, 1 a copy over each present enemy, 2 over each living hero.
    */
   public static byte effectMode = -1;
   /**
    * Non-blocking number display: -1 none, 0 one number at effectX/effectY, 1 over every present
    * enemy, 2 over every living hero. Each lasts six frames.
    */
   public static byte spriteMode = -1;
   /**
    * When 0, paintBattleAnimations returns the acting unit to animation 0 once its current
    * animation finishes, then sets this back to -1.
    */
   public static byte pendingEffect = -1;
   /**
    * Hero whose status panel gets the blinking box; -1 except during a hero's turn.
    */
   static byte hoverSlot = -1;
   /**
    * Set by buildResultText when any hero levelled up. It makes the first result key open the
    * level-up page instead of leaving the battle.
    */
   static boolean victory;
   static byte resultPage = 1;
   static byte flashFrames;
   static byte shakeX;
   static byte shakeY;
   static byte fadeFrames;
   /**
    * Crop offsets of the hero portraits inside their 49x45 status windows.
    */
   public static final short[] unitOffsetX = new short[]{25, 17, 2};
   public static final short[] unitOffsetY = new short[]{15, 22, 15};
   /**
    * Horizontal distance between hero status panels, also used for the hover box.
    */
   public static short slotSpacing = 95;
   /**
    * Starting HP of each enemy slot, the scale for its HP bar.
    */
   static int[] maxHp = new int[3];
   static StringBuffer resultText;
   static StringBuffer levelUpText;
   /**
    * Alternates 0 and 1 every frame, shifting menu pointers by one pixel.
    */
   static byte blinkToggle;
   /**
    * Command menu rows; row i is highlighted and chosen when menuCursor equals i - 1.
    */
   public static final String[] menuLabels = new String[]{"灭杀", "攻击", "技能", "道具", "逃跑"};
   /**
    * Frames an enemy waits in phase 4 before choosing its action.
    */
   static byte waitFrames = 0;

   /**
    * Called once per painted frame. While turnPending is true it sets up the turn at turnIndex. In
    * phase 2 it resolves a newly chosen action once, then advances its script and releases each
    * blocking step when its wait condition holds.
    */
   static void updateBattle() {
      if(turnPending) {
         // Checked before anything else, so the result phase opens at the next turn boundary after
         // the last enemy is removed.
         if(slotCount <= 0) {
            enterResultPhase();
            return;
         }

         // A round ends either past the last entry or at the first -1 entry, since removals pack
         // turnOrder towards the front.
         if(turnIndex > turnOrder.length - 1) {
            turnIndex = 0;
            ++turnCounter;
         }

         if(turnOrder[turnIndex] == -1) {
            turnIndex = 0;
            ++turnCounter;
         }

         // Type 1 battles end when the third round would begin. This is the same exit as leaving
         // the result pages, but without buildResultText, so no rewards are granted.
         if(difficulty == 1 && turnCounter == 2) {
            GameState.targetY = -1;
            endBattleScene();
            GameState.instance.advance();
            turnCounter = 0;
            return;
         }

         // Timed states count down once per round, at its first turn, and not again while that
         // turn is retried. A timer reaching 0 returns the unit to state or status 0. Negative
         // values (down, absent, empty) are never touched.
         if(turnIndex == 0 && timedRound != turnCounter) {
            timedRound = turnCounter;
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state > 0) {
                  --GameState.heroes[i].stateTimer;
                  if(GameState.heroes[i].stateTimer == 0) {
                     GameState.heroes[i].state = 0;
                  }
               }
            }

            for(int i = 0; i < 3; ++i) {
               if(slots[i].status > 0) {
                  --slots[i].statusTimer;
                  if(slots[i].statusTimer == 0) {
                     slots[i].status = 0;
                  }
               }
            }
         }

         // Enemy and support turns enter phase 4 with a five-frame wait; the phase check keeps the
         // wait from being re-armed on later frames of the same turn. Only the enemy branch counts
         // waitFrames down.
         if(turnOrder[turnIndex] > 2 && phase != 4) {
            waitFrames = 5;
            phase = 4;
         }

         // The blinking portrait box belongs only to hero turns.
         hoverSlot = -1;
         if(turnOrder[turnIndex] < 3 && turnOrder[turnIndex] > -1) {
            // A hero at state -1 or 2 loses the turn; an enemy with status 2 is handled the same
            // way below.
            if(GameState.heroes[turnOrder[turnIndex]].state == -1 || GameState.heroes[turnOrder[turnIndex]].state == 2) {
               requestNextTurn();
               return;
            }

            // Opens the command menu; from here the turn continues through dispatchKey until an
            // action is chosen.
            startBattlePhase(1, 0);
            activeSlot = turnOrder[turnIndex];
            hoverSlot = activeSlot;
         } else if(turnOrder[turnIndex] < 6) {
            activeSlot = turnOrder[turnIndex];
            // Returning while waiting leaves turnPending true, so this turn is set up again on the
            // next frame; the timer block above does not repeat because timedRound already
            // matches.
            if(waitFrames > 0) {
               --waitFrames;
               return;
            }

            if(slots[activeSlot - 3].status == 2) {
               requestNextTurn();
               return;
            }

            // An enemy without magic power always makes a plain attack on a random living hero.
            if(slots[activeSlot - 3].stats.magicPower <= 0) {
               actionType = 0;
               beginActionTargeting(pickLivingAlly(), activeSlot);
            } else {
               // Skill chance in percent: skillRate 5 gives 30, which passes on rolls 0 to 30.
               // kindId 17 always uses its skill.
               int skillChance = 10 + slots[activeSlot - 3].stats.skillRate * 4;
               if(slots[activeSlot - 3].stats.kindId == 17) {
                  skillChance = 100;
               }

               if(skillChance >= randomPercent()) {
                  actionType = 1;
                  actionItem = slots[activeSlot - 3].stats.skillId;
                  beginActionTargeting(pickLivingAlly(), activeSlot);
                  // Assigned here because phase 2 resolution keeps this script for enemy skills;
                  // it only assigns scripts for hero and support skills.
                  actionFrames = GameState.skills[actionItem].script;
               } else {
                  actionType = 0;
                  beginActionTargeting(pickLivingAlly(), activeSlot);
               }
            }
         } else if(turnOrder[turnIndex] == 6) {
            // Support ally: rolls from 51 to 99 make a plain attack on a random enemy; rolls from
            // 0 to 50 use one of its skills.
            int roll = randomPercent();
            if(roll > 50) {
               beginItemAction((byte)0, pickLivingEnemy(), (byte)6, (byte)-1);
            } else {
               // skillCount() is the number of usable entries in skillIds, from 1 to 4; any other
               // count leaves no action started this turn.
               byte allySkillCount = GameState.slots[supportIndex].skillCount();
               if(allySkillCount == 1) {
                  beginItemAction((byte)1, chooseEnemyAction(GameState.slots[supportIndex].skillIds[0]), (byte)6, GameState.slots[supportIndex].skillIds[0]);
               } else if(allySkillCount == 2) {
                  byte pick = (byte)(roll / 25);
                  beginItemAction((byte)1, chooseEnemyAction(GameState.slots[supportIndex].skillIds[pick]), (byte)6, GameState.slots[supportIndex].skillIds[pick]);
               } else if(allySkillCount == 3) {
                  // With three skills, roll/16 gives 0 to 3, and the clamp folds rolls 48 to 50
                  // into the last skill; for example, roll 40 picks index 2. With four skills,
                  // roll/12 and the clamp work the same way.
                  byte pick = (byte)(roll / 16);
                  if(pick == 3) {
                     pick = 2;
                  }

                  beginItemAction((byte)1, chooseEnemyAction(GameState.slots[supportIndex].skillIds[pick]), (byte)6, GameState.slots[supportIndex].skillIds[pick]);
               } else if(allySkillCount == 4) {
                  byte pick = (byte)(roll / 12);
                  if(pick == 4) {
                     pick = 3;
                  }

                  beginItemAction((byte)1, chooseEnemyAction(GameState.slots[supportIndex].skillIds[pick]), (byte)6, GameState.slots[supportIndex].skillIds[pick]);
               }
            }
         }

         // The choice is made once per turn: hero turns now wait for input, and enemy and support
         // turns are already in phase 2.
         turnPending = false;
      }

      if(phase == 2) {
         // actionSet is true only on the first phase 2 frame of an action, so damage, HP changes
         // and the script are computed once.
         if(actionSet) {
            // Clears the previous action's defeat flags, critical flag and number and effect
            // displays.
            defeated[0] = defeated[1] = defeated[2] = false;
            critical = false;
            spriteMode = effectMode = -1;
            // A hero acts; here targetIndex is the actor and actorIndex the receiver.
            if(targetIndex < 3) {
               targetKind = 0;
               if(actionType == 0) {
                  // Turns the enemy unit code 3-5 into slot 0-2; the script codes later index
                  // enemy tables with it.
                  actorIndex = (byte)(actorIndex - 3);
                  // The hero's attack is the power, and the enemy's attack plus defense is the
                  // divisor. Hero state 3 or 4 raises or halves the hero's attack, and enemy
                  // statuses 3/4 and 5/6 do the same to its attack and defense. For example,
                  // attack 20 against 10 and 10 gives 20*20*3/2/20 = 30.
                  int attack = GameState.heroes[targetIndex].attack();
                  int enemyAttack = slots[actorIndex].stats.attack;
                  int enemyDefense = slots[actorIndex].stats.defense;
                  if(GameState.heroes[targetIndex].state == 3) {
                     attack += attack / 2;
                  } else if(GameState.heroes[targetIndex].state == 4) {
                     attack /= 2;
                  }

                  if(slots[actorIndex].status == 3) {
                     enemyAttack += enemyAttack / 2;
                  } else if(slots[actorIndex].status == 4) {
                     enemyAttack /= 2;
                  }

                  if(slots[actorIndex].status == 5) {
                     enemyDefense += enemyDefense / 2;
                  } else if(slots[actorIndex].status == 6) {
                     enemyDefense /= 2;
                  }

                  damage = calcDamage(attack, enemyAttack, enemyDefense);
                  // Critical chance is 20 plus level/10 percent. Level 35 gives 23, which passes
                  // on rolls 0 to 23, and a critical doubles the damage.
                  if(20 + GameState.heroes[targetIndex].level / 10 >= randomPercent()) {
                     critical = true;
                     damage *= 2;
                  }

                  // HP may go below 0 here; the enemy stays in place until a removal code in the
                  // script acts on defeated.
                  slots[actorIndex].stats.hp -= damage;
                  if(slots[actorIndex].stats.hp <= 0) {
                     defeated[actorIndex] = true;
                  }
               } else if(actionType == 1) {
                  // MP is paid before the hit roll, so a miss still costs it. On a hit, power 40
                  // at level 15 gives 40*25/10 = 100.
                  GameState.heroes[targetIndex].spendMp(GameState.skills[actionItem].cost);
                  if(GameState.skills[actionItem].hitRate >= randomPercent()) {
                     damage = GameState.skills[actionItem].power * (10 + GameState.heroes[targetIndex].level) / 10;
                  } else {
                     damage = 0;
                  }

                  // Skills with an id above 11 also reset an entry of GameState.effects chosen by
                  // the acting member's equipment[5].
                  if(actionItem > 11) {
                     GameState.effects[GameState.heroes[targetIndex].equipment[5]].gainExp();
                  }

                  actionFrames = GameState.skills[actionItem].script;
                  // Only single-enemy skills turn actorIndex into a slot. Group skills carry 8 or
                  // 7, and single-hero skills already hold a hero index from the party target
                  // menu.
                  if(GameState.skills[actionItem].target == 0) {
                     actorIndex = (byte)(actorIndex - 3);
                  }
                  // A missed skill (damage 0) leaves HP and MP unchanged; the script still plays.
                  if(damage > 0) {
                     if(GameState.skills[actionItem].target == 0) {
                        slots[actorIndex].stats.hp -= damage;
                        if(slots[actorIndex].stats.hp <= 0) {
                           defeated[actorIndex] = true;
                        }
                     } else if(GameState.skills[actionItem].target == 1) {
                        for(int i = 0; i < 3; ++i) {
                           if(slots[i].status != -1) {
                              slots[i].stats.hp -= damage;
                              if(slots[i].stats.hp <= 0) {
                                 defeated[i] = true;
                              }
                           }
                        }
                     } else if(GameState.skills[actionItem].target == 2) {
                        // Skills aimed at heroes add the damage amount to HP for kind 1 or to MP
                        // for kind 2.
                        if(GameState.skills[actionItem].kind == 1) {
                           GameState.heroes[actorIndex].adjustHp(damage);
                        } else if(GameState.skills[actionItem].kind == 2) {
                           GameState.heroes[actorIndex].adjustMp(damage);
                        }
                     } else if(GameState.skills[actionItem].target == 3) {
                        for(int i = 0; i < 3; ++i) {
                           // Heroes at -1 (down) or -3 (absent) are skipped by group effects.
                           if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                              if(GameState.skills[actionItem].kind == 1) {
                                 GameState.heroes[i].adjustHp(damage);
                              } else if(GameState.skills[actionItem].kind == 2) {
                                 GameState.heroes[i].adjustMp(damage);
                              }
                           }
                        }
                     }
                  }
               } else if(actionType == 2) {
                  // The item is used up before its effect; damage takes its value only for the
                  // number display.
                  GameState.itemBag.useItem(actionItem);
                  damage = GameState.items[actionItem].value;
                  if(GameState.items[actionItem].type == 2) {
                     if(GameState.items[actionItem].subtype == 1) {
                        GameState.heroes[actorIndex].adjustHp(GameState.items[actionItem].value);
                        actionFrames = itemUseFrames;
                     } else if(GameState.items[actionItem].subtype == 2) {
                        GameState.heroes[actorIndex].adjustMp(GameState.items[actionItem].value);
                        actionFrames = potionFrames;
                     } else if(GameState.items[actionItem].subtype == 10) {
                        GameState.heroes[actorIndex].state = 0;
                        GameState.heroes[actorIndex].adjustHp(GameState.items[actionItem].value);
                        actionFrames = sealFrames;
                     }
                  } else if(GameState.items[actionItem].type == 3) {
                     for(int i = 0; i < 3; ++i) {
                        if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                           if(GameState.items[actionItem].subtype == 1) {
                              GameState.heroes[i].adjustHp(GameState.items[actionItem].value);
                              actionFrames = magicFrames;
                           } else if(GameState.items[actionItem].subtype == 2) {
                              GameState.heroes[i].adjustMp(GameState.items[actionItem].value);
                              actionFrames = magicHitFrames;
                           }
                        }
                     }
                  }
               } else if(actionType == 3) {
                  // This value only feeds the number display; every present enemy is marked
                  // defeated for the script to act on.
                  damage = 99999;
                  actionFrames = escapeFrames;
                  targetKind = 0;

                  for(int i = 0; i < 3; ++i) {
                     if(slots[i].status != -1) {
                        defeated[i] = true;
                     }
                  }
               }
            } else if(targetIndex >= 3 && targetIndex < 6) {
               targetKind = 1;
               if(actionType == 0) {
                  targetIndex = (byte)(targetIndex - 3);
                  // The roles reverse: the enemy's attack is the power, and the hero's attack and
                  // defense form the divisor, so a hero at state 3 takes less damage and one at
                  // state 4 takes more.
                  int enemyAttack = slots[targetIndex].stats.attack;
                  int attack = GameState.heroes[actorIndex].attack();
                  int defense = GameState.heroes[actorIndex].defense();
                  if(slots[targetIndex].status == 3) {
                     enemyAttack += enemyAttack / 2;
                  } else if(slots[targetIndex].status == 4) {
                     enemyAttack /= 2;
                  }

                  if(GameState.heroes[actorIndex].state == 3) {
                     attack += attack / 2;
                  } else if(GameState.heroes[actorIndex].state == 4) {
                     attack /= 2;
                  }

                  if(GameState.heroes[actorIndex].state == 5) {
                     defense += defense / 2;
                  } else if(GameState.heroes[actorIndex].state == 6) {
                     defense /= 2;
                  }

                  damage = calcDamage(enemyAttack, attack, defense);
                  GameState.heroes[actorIndex].takeDamage(damage);
                  if(!GameState.heroes[actorIndex].isAlive()) {
                     defeated[actorIndex] = true;
                  }
               } else if(actionType == 1) {
                  targetIndex = (byte)(targetIndex - 3);
                  // randomPercent stays below 100, so an enemy skill always hits for the enemy's
                  // magicPower.
                  if(100 >= randomPercent()) {
                     damage = slots[targetIndex].stats.magicPower;
                  } else {
                     damage = 0;
                  }

                  if(damage > 0) {
                     // Enemy skills only damage heroes: target 0 hits the chosen hero and target 1
                     // every living hero; other targets do nothing.
                     if(GameState.skills[actionItem].target == 0) {
                        GameState.heroes[actorIndex].takeDamage(damage);
                        if(!GameState.heroes[actorIndex].isAlive()) {
                           defeated[actorIndex] = true;
                        }
                     } else if(GameState.skills[actionItem].target == 1) {
                        for(int i = 0; i < 3; ++i) {
                           if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                              GameState.heroes[i].takeDamage(damage);
                              if(!GameState.heroes[i].isAlive()) {
                                 defeated[i] = true;
                              }
                           }
                        }
                     }
                  }
               }
            } else if(targetIndex == 6) {
               if(actionType == 0) {
                  targetKind = 3;
                  // The support ally's power fills the place a hero's attack takes in calcDamage.
                  short allyPower = GameState.slots[supportIndex].power;
                  int enemyAttack = slots[actorIndex].stats.attack;
                  int enemyDefense = slots[actorIndex].stats.defense;
                  if(slots[actorIndex].status == 3) {
                     enemyAttack += enemyAttack / 2;
                  } else if(slots[actorIndex].status == 4) {
                     enemyAttack /= 2;
                  }

                  if(slots[actorIndex].status == 5) {
                     enemyDefense += enemyDefense / 2;
                  } else if(slots[actorIndex].status == 6) {
                     enemyDefense /= 2;
                  }

                  damage = calcDamage(allyPower, enemyAttack, enemyDefense);
                  slots[actorIndex].stats.hp -= damage;
                  if(slots[actorIndex].stats.hp <= 0) {
                     defeated[actorIndex] = true;
                  }
               } else if(actionType == 1) {
                  // A missed support skill skips the assignments below and keeps the targetKind
                  // that chooseEnemyAction set.
                  if(GameState.skills[actionItem].hitRate >= randomPercent()) {
                     damage = GameState.skills[actionItem].power * (10 + GameState.slots[supportIndex].level) / 10;
                  } else {
                     damage = 0;
                  }

                  if(damage > 0) {
                     if(GameState.skills[actionItem].target == 0) {
                        targetKind = 3;
                        slots[actorIndex].stats.hp -= damage;
                        if(slots[actorIndex].stats.hp <= 0) {
                           defeated[actorIndex] = true;
                        }
                     } else if(GameState.skills[actionItem].target == 1) {
                        targetKind = 3;

                        for(int i = 0; i < 3; ++i) {
                           if(slots[i].status != -1) {
                              slots[i].stats.hp -= damage;
                              if(slots[i].stats.hp <= 0) {
                                 defeated[i] = true;
                              }
                           }
                        }
                     } else if(GameState.skills[actionItem].target == 2) {
                        targetKind = 2;
                        if(GameState.skills[actionItem].kind == 1) {
                           GameState.heroes[actorIndex].adjustHp(damage);
                        } else if(GameState.skills[actionItem].kind == 2) {
                           GameState.heroes[actorIndex].adjustMp(damage);
                        }
                     } else if(GameState.skills[actionItem].target == 3) {
                        targetKind = 2;

                        for(int i = 0; i < 3; ++i) {
                           if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                              if(GameState.skills[actionItem].kind == 1) {
                                 GameState.heroes[i].adjustHp(damage);
                              } else if(GameState.skills[actionItem].kind == 2) {
                                 GameState.heroes[i].adjustMp(damage);
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Restarts the script: actionIndex -1 makes the next read return entry 0, and
            // actionReady lets runActionScript start on this same frame.
            actionIndex = -1;
            actionSet = false;
            actionReady = true;
            // Plain attacks take their script here. Hero 0 uses a different sequence from heroes 1
            // and 2, and a critical hit picks the longer variants.
            if(actionType == 0) {
               if(targetKind == 0) {
                  if(targetIndex == 0) {
                     if(critical) {
                        actionFrames = criticalGuardFrames;
                     } else {
                        actionFrames = guardFrames;
                     }
                  } else if(critical) {
                     actionFrames = criticalFrames;
                  } else {
                     actionFrames = idleFrames;
                  }
               } else if(targetKind == 1) {
                  actionFrames = hitFrames;
               } else if(targetKind == 3) {
                  actionFrames = hitFrames;
               }
            } else if(actionType == 1 && targetKind != 0 && targetKind != 1 && (targetKind == 3 || targetKind == 2)) {
               actionFrames = GameState.skills[actionItem].script;
            }

            // poisoned units lose 15 points after acting
            if(targetKind == 0 && GameState.heroes[targetIndex].state == 1) {
               appendFrames(cheerFrames);
               GameState.heroes[targetIndex].takeDamage(15);
               if(!GameState.heroes[targetIndex].isAlive()) {
                  appendFrames(faintFrames);
               }
            }

            // The same tick for an acting enemy at status 1; targetIndex is its slot at this
            // point.
            if(targetKind == 1 && slots[targetIndex].status == 1) {
               appendFrames(cheerFrames);
               slots[targetIndex].stats.hp -= 15;
               if(slots[targetIndex].stats.hp <= 0) {
                  appendFrames(defeatFrames);
               }
            }

            // At most one defeat sequence is appended, however many receivers fell: defeatFrames
            // when enemies fell, faintFrames when heroes did.
            if(targetKind == 0 || targetKind == 3) {
               for(int i = 0; i < 3; ++i) {
                  if(defeated[i]) {
                     appendFrames(defeatFrames);
                     break;
                  }
               }
            } else if(targetKind == 1) {
               for(int i = 0; i < 3; ++i) {
                  if(defeated[i]) {
                     appendFrames(faintFrames);
                     break;
                  }
               }
            }
         }

         // Starts or advances the script, then checks whether the current blocking step can end on
         // this frame.
         runActionScript();
         if(actionSlot != -1) {
            switch(currentAction) {
            case 8:
               // Code 8 waits for the actor's animation to finish, returns it to animation 0 and
               // releases the script; code 29 waits the same way.
               if(targetKind == 0) {
                  if(GameState.heroes[targetIndex].sprite.isDone()) {
                     GameState.heroes[targetIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               } else if(targetKind == 1) {
                  if(slots[targetIndex].sprite.isDone()) {
                     slots[targetIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               } else if(targetKind == 2 || targetKind == 3) {
                  if(GameState.slots[supportIndex].sprite.isDone()) {
                     GameState.slots[supportIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               }
               break;
            case 9:
               // Code 9 waits in the same way for the receiver's animation.
               if(targetKind == 0 || targetKind == 3) {
                  if(slots[actorIndex].sprite.isDone()) {
                     slots[actorIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               } else if(targetKind == 1) {
                  if(GameState.heroes[actorIndex].sprite.isDone()) {
                     GameState.heroes[actorIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               }
               break;
            case 29:
               if(targetKind == 0) {
                  if(GameState.heroes[targetIndex].sprite.isDone()) {
                     GameState.heroes[targetIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               } else if(targetKind == 1) {
                  if(slots[targetIndex].sprite.isDone()) {
                     slots[targetIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               } else if(targetKind == 2 || targetKind == 3) {
                  if(GameState.slots[supportIndex].sprite.isDone()) {
                     GameState.slots[supportIndex].sprite.play(0, true, true);
                     setActionReady();
                  }
               }
               break;
            case 30:
            case 39:
            case 41:
            case 44:
            case 53:
               // Countdown codes: the value set in runActionScript is checked before it is
               // decreased, so a count of 3 releases on the fourth frame.
               if(animFrame == 0) {
                  setActionReady();
               }

               --animFrame;
               break;
            case 35:
               // Waits for present enemies' animations. Each finished enemy is reset to animation
               // 0 unless defeated, and any finished one releases the script.
               for(int i = 0; i < 3; ++i) {
                  if(slots[i].status != -1 && slots[i].sprite.isDone()) {
                     if(!defeated[i]) {
                        System.out.println("yyyyyy:" + i);
                        slots[i].sprite.play(0, true, true);
                     }

                     setActionReady();
                  }
               }
               break;
            case 40:
            case 42:
               // Like code 8, but the actor keeps its last animation.
               if(targetKind == 0) {
                  if(GameState.heroes[targetIndex].sprite.isDone()) {
                     setActionReady();
                  }
               } else if(targetKind == 1) {
                  if(slots[targetIndex].sprite.isDone()) {
                     setActionReady();
                  }
               } else if(targetKind == 2 || targetKind == 3) {
                  if(GameState.slots[supportIndex].sprite.isDone()) {
                     setActionReady();
                  }
               }
               break;
            case 54:
               // Releases when any living hero's group animation ends, resetting those heroes to
               // animation 0.
               for(int i = 0; i < 3; ++i) {
                  if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3 && GameState.heroes[i].sprite.isDone()) {
                     GameState.heroes[i].sprite.play(0, true, true);
                     setActionReady();
                  }
               }
               break;
            case 57:
               if(targetKind == 0 || targetKind == 3) {
                  if(slots[actorIndex].sprite.isDone()) {
                     setActionReady();
                  }
               } else if(targetKind == 1) {
                  if(GameState.heroes[actorIndex].sprite.isDone()) {
                     setActionReady();
                  }
               }
               break;
            case 58:
               for(int i = 0; i < 3; ++i) {
                  if(slots[i].status != -1 && slots[i].sprite.isDone()) {
                     setActionReady();
                  }
               }
               break;
            case 59:
               // Code 59 counts frames the same way as the countdown codes above.
               if(countdown == 0) {
                  setActionReady();
               }

               --countdown;
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Power squared times 3, halved, then divided by attack plus defense, with integer division at
    * each step. For example, 20, 10, 10 gives 1200/2 = 600, then 600/20 = 30. The divisor must be
    * above 0.
    */
   static int calcDamage(int power, int attack, int defense) {
      return power * power * 3 / 2 / (attack + defense);
   }

   /**
    * Replaces actionFrames with a new array holding the old entries followed by frames. The length
    * is kept in a byte, so the combined script must stay below 128 entries.
    */
   static void appendFrames(byte[] frames) {
      byte[] previous = actionFrames;
      byte newLength = (byte)(actionFrames.length + frames.length);
      actionFrames = new byte[newLength];

      int i;
      for(i = 0; i < previous.length; ++i) {
         actionFrames[i] = previous[i];
      }

      for(i = previous.length; i < newLength; ++i) {
         actionFrames[i] = frames[i - previous.length];
      }

   }

   /**
    * Draws value centred on x. Digits go right to left from the computed right edge using frames
    * 0-9, and sign frame 30 goes to their left. A value of 0 or less draws only the sign, and the
    * clip is reset afterwards.
    */
   static void drawDamageNumber(Graphics g, int value, int x, int y) {
      int offset = 0;
      // The shift binds more loosely than the addition, so the whole sum is halved. With digit
      // widths of 6 and a sign width of 6, the value 25 gives right = x + 9.
      int right = x + (digitSum(value) + DigitFont.widths[11] >> 1);

      while(value > 0) {
         byte digit = (byte)(value % 10);
         offset += DigitFont.widths[digit];
         numberSprite.drawFrame(g, right - offset, y, digit, false, false);
         value /= 10;
      }

      int signOffset = offset + DigitFont.widths[11];
      numberSprite.drawFrame(g, right - signOffset, y, 30, false, false);
      g.setClip(0, 0, 320, 240);
   }

   /**
    * The same layout as drawDamageNumber, using digit frames 10-19 and sign frame 32.
    */
   static void drawHealNumber(Graphics g, int value, int x, int y) {
      int offset = 0;
      int right = x + (digitSum(value) + DigitFont.widths[11] >> 1);

      while(value > 0) {
         byte digit = (byte)(value % 10);
         offset += DigitFont.widths[digit];
         numberSprite.drawFrame(g, right - offset, y, digit + 10, false, false);
         value /= 10;
      }

      int signOffset = offset + DigitFont.widths[11];
      numberSprite.drawFrame(g, right - signOffset, y, 32, false, false);
      g.setClip(0, 0, 320, 240);
   }

   /**
    * The same layout with DigitFont.widths[10] as the sign width, digit frames 0-9 and sign frame
    * 31; paintBattleAnimations uses it for non-critical hits.
    */
   static void drawCritNumber(Graphics g, int value, int x, int y) {
      int offset = 0;
      int right = x + (digitSum(value) + DigitFont.widths[10] >> 1);

      while(value > 0) {
         byte digit = (byte)(value % 10);
         offset += DigitFont.widths[digit];
         numberSprite.drawFrame(g, right - offset, y, digit, false, false);
         value /= 10;
      }

      int signOffset = offset + DigitFont.widths[10];
      numberSprite.drawFrame(g, right - signOffset, y, 31, false, false);
      g.setClip(0, 0, 320, 240);
   }

   /**
    * Returns the summed glyph widths of the digits from DigitFont.widths, not a digit count; 0
    * or a negative value gives 0.
    */
   static int digitSum(int value) {
      int width;
      for(width = 0; value > 0; value /= 10) {
         byte digit = (byte)(value % 10);
         width += DigitFont.widths[digit];
      }

      return width;
   }

   /**
    * Digit frames 20-29 and sign frame 33, stepping by DigitFont.altWidths; paintBattleAnimations
    * uses it for critical hits.
    */
   static void drawMagicNumber(Graphics g, int value, int x, int y) {
      int offset = 0;
      int right = x + (digitSum(value) + DigitFont.altWidths[10] >> 1);

      while(value > 0) {
         byte digit = (byte)(value % 10);
         offset += DigitFont.altWidths[digit];
         numberSprite.drawFrame(g, right - offset, y, digit + 20, false, false);
         value /= 10;
      }

      int signOffset = offset + DigitFont.altWidths[10];
      numberSprite.drawFrame(g, right - signOffset, y, 33, false, false);
      g.setClip(0, 0, 320, 240);
   }

   /**
    * Draws one cell of a horizontal strip of equal cells. The clip shows width x height at (x, y),
    * and the strip is shifted left by frame*width, so frame 3 of 5-px cells shows strip columns 15
    * to 19. The clip stays set for the caller to reset.
    */
   static void drawClippedImage(Graphics g, Image image, byte frame, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - frame * width, y, 0);
   }

   /**
    * Percentage roll. Chances are checked as chance >= roll, so a chance c passes on c + 1 of the
    * values from 0 to 99.
    */
   static int randomPercent() {
      return Math.abs(random.nextInt()) % 100;
   }

   /**
    * Drop roll from 1 to 1000, compared as roll <= dropRate, so a rate of 250 drops on a quarter
    * of rolls.
    */
   static int randomThousand() {
      return Math.abs(random.nextInt()) % 1000 + 1;
   }

   /**
    * Retries until it finds a hero not at -1 or -3, so at least one living hero must exist or it
    * never returns. Heroes at state 2 can be chosen.
    */
   static byte pickLivingAlly() {
      byte index;
      do {
         index = (byte)(randomPercent() % 3);
      } while(GameState.heroes[index].state == -1 || GameState.heroes[index].state == -3);

      return index;
   }

   /**
    * The same retry over enemy slots; at least one present enemy must exist.
    */
   static byte pickLivingEnemy() {
      byte index;
      do {
         index = (byte)(randomPercent() % 3);
      } while(slots[index].status == -1);

      return index;
   }

   /**
    * Maps a support skill's target to a receiver and a side: 0 a random enemy, 1 the all-enemies
    * code 8, 2 a random hero, 3 the all-heroes code 7. Any other target returns -1 and leaves
    * targetKind unchanged.
    */
   static byte chooseEnemyAction(byte skillId) {
      if(GameState.skills[skillId].target == 0) {
         targetKind = 3;
         return pickLivingEnemy();
      } else if(GameState.skills[skillId].target == 1) {
         targetKind = 3;
         return 8;
      } else if(GameState.skills[skillId].target == 2) {
         targetKind = 2;
         return pickLivingAlly();
      } else if(GameState.skills[skillId].target == 3) {
         targetKind = 2;
         return 7;
      } else {
         return -1;
      }
   }

   static byte randomBelow(byte bound) {
      return (byte)(Math.abs(random.nextInt()) % bound);
   }

   /**
    * Only mode 1 does anything: it opens the command menu with the highlight on row 1 (cursor 0).
    */
   static void startBattlePhase(int mode, int unused) {
      if(mode == 1) {
         phase = 1;
         subPhase = 3;
         menuCursor = 0;
      }

   }

   /**
    * The first argument is stored as actorIndex, which resolution treats as the receiver, and the
    * second as targetIndex, the actor. Phase 2 with actionSet makes the next updateBattle resolve
    * the action.
    */
   static void beginActionTargeting(byte actor, byte target) {
      targetIndex = target;
      actorIndex = actor;
      phase = 2;
      actionSet = true;
   }

   /**
    * Clearing turnPending stops turn setup so the result pages stay up; the result text and
    * rewards are built once here.
    */
   static void enterResultPhase() {
      turnPending = false;
      phase = 3;
      buildResultText();
   }

   /**
    * Builds the first result page from exp, gold and loot, joining segments with '^'. It adds the
    * loot to the bag as it lists it and grants the gold, so it must run only once per battle.
    */
   static void buildResultText() {
      resultPage = 1;
      resultText = new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c:");
      resultText.append(totalExp);
      resultText.append("^\u83b7\u5f97\u91d1\u94b1:");
      resultText.append(totalGold);
      boolean lootListed = false;

      for(int i = 0; i < lootSlots.length; ++i) {
         if(lootSlots[i] != -1) {
            if(!lootListed) {
               resultText.append("^\u83b7\u5f97\u7269\u54c1:");
               lootListed = true;
            }

            resultText.append(GameState.items[lootSlots[i]].name + "  ");
            GameState.itemBag.add(lootSlots[i]);
         }
      }

      GameState.addGold(totalGold);
      victory = false;
      levelUpText = new StringBuffer();

      // Exp goes only to party members not at -1, so downed heroes earn nothing.
      for(int i = 0; i < GameState.partySize; ++i) {
         if(GameState.heroes[i].state != -1) {
            // A true result means a level was gained; victory then enables the second page, which
            // lists each new level and any skill learned at it.
            if(GameState.heroes[i].addExp(totalExp)) {
               victory = true;
               levelUpText.append(GameState.heroNames[i] + "\u5347\u7ea7\u5230" + GameState.heroes[i].level + "\u7ea7^");
               byte learned = GameState.heroes[i].learnSkill(GameState.heroes[i].level);
               // learnSkill gives a skill index, or a negative value when nothing is learned at
               // that level.
               if(learned >= 0) {
                  levelUpText.append("\u5b66\u4f1a\u6280\u80fd:" + GameState.skills[learned].name + "^");
               }
            }

            while(GameState.heroes[i].addExp(totalExp)) {
               levelUpText.append(GameState.heroNames[i] + "\u5347\u7ea7\u5230" + GameState.heroes[i].level + "\u7ea7^");
               byte learned = GameState.heroes[i].learnSkill(GameState.heroes[i].level);
               if(learned >= 0) {
                  levelUpText.append("\u5b66\u4f1a\u6280\u80fd:" + GameState.skills[learned].name + "^");
               }
            }
         }
      }

   }

   /**
    * Like beginActionTargeting, but it also sets the action type and item; the support turn passes
    * 6 as the actor.
    */
   static void beginItemAction(byte type, byte actor, byte target, byte item) {
      actionType = type;
      targetIndex = target;
      actorIndex = actor;
      actionItem = item;
      phase = 2;
      actionSet = true;
   }

   /**
    * Moves between menus. Source 3 is the command menu with option equal to menuCursor, -1 returns
    * to the command menu, and 4 and 5 come from the skill and item lists with option as the next
    * subPhase. The cursor and scroll are reset first.
    */
   static void selectMenuOption(int option, int source) {
      menuCursor = 0;
      menuScroll = 0;
      if(source == 3) {
         switch(option) {
         case -1:
            // Cursor -1, the first row, opens the confirmation dialog through
            // GameState.battleScene.
            GameState.battleScene.show("", 16246985, (byte)0, (byte)0, "\u786e\u8ba4", "\u53d6\u6d88", (byte)7);
            break;
         case 0:
            actionType = 0;
            subPhase = 1;
            // The enemy target cursor starts on the first row whose slot is present, and falls to
            // row 2 when rows 0 and 1 are empty.
            if(slots[slotOrder[0]].status != -1) {
               menuCursor = 0;
            } else if(slots[slotOrder[1]].status != -1) {
               menuCursor = 1;
            } else {
               menuCursor = 2;
            }
            break;
         case 1:
            subPhase = 4;
            // listCount is read from the acting hero, whose unit code activeSlot holds.
            listCount = GameState.heroes[activeSlot].skillCount();
            break;
         case 2:
            subPhase = 5;
            listCount = GameState.itemBag.count;
            break;
         case 3:
            // Flee chance is 30, plus 3 per speed point above 6, plus level/5; for example, speed
            // 10 at level 20 gives 30+12+4 = 46. Only type 0 battles can be fled. handleCommandKey
            // dismisses the message and then ends the battle or the turn.
            if(30 + (GameState.heroes[activeSlot].speed() - 6) * 3 + GameState.heroes[activeSlot].level / 5 >= randomPercent() && difficulty == 0) {
               fled = true;
               GameState.showMessage("逃跑成功!");
            } else {
               fled = false;
               GameState.showMessage("逃跑失败!");
            }
            break;
         default:
            break;
         }
      } else if(source == -1) {
         subPhase = 3;
      } else if(source == 5) {
         actionType = 2;
         subPhase = option;
         // Single-hero items start on the first row holding a hero not at -1 or -3.
         if(GameState.heroes[slotOrder[0]].state != -3 && GameState.heroes[slotOrder[0]].state != -1) {
            menuCursor = 0;
         } else if(GameState.heroes[slotOrder[1]].state != -3 && GameState.heroes[slotOrder[1]].state != -1) {
            menuCursor = 1;
         } else {
            menuCursor = 2;
         }
      } else if(source == 4) {
         actionType = 1;
         // Option 2 is a single-hero skill and 1 a single-enemy skill; 8 and 9 open the group
         // views, which have no cursor.
         if(option == 2) {
            subPhase = option;
            if(GameState.heroes[slotOrder[0]].state != -3 && GameState.heroes[slotOrder[0]].state != -1) {
               menuCursor = 0;
            } else if(GameState.heroes[slotOrder[1]].state != -3 && GameState.heroes[slotOrder[1]].state != -1) {
               menuCursor = 1;
            } else {
               menuCursor = 2;
            }
         } else if(option == 1) {
            subPhase = option;
            if(slots[slotOrder[0]].status != -1) {
               menuCursor = 0;
            } else if(slots[slotOrder[1]].status != -1) {
               menuCursor = 1;
            } else {
               menuCursor = 2;
            }
         } else {
            subPhase = option;
         }
      }

   }

   /**
    * Routes keys by phase and subPhase; phases 2 and 4 ignore keys, so nothing can be chosen while
    * an action plays. Outside the command menu, -7 returns to it and -6 or FIRE confirms.
    */
   static void dispatchKey(int key) {
      switch(phase) {
      case 1:
         switch(subPhase) {
         case 1:
            handleAttackTargetKey(key);
            break;
         case 2:
            handlePartyTargetKey(key);
            break;
         case 3:
            handleCommandKey(key);
            break;
         case 4:
            handleSkillSelectKey(key, 4);
            break;
         case 5:
            handleSkillSelectKey(key, 5);
            break;
         case 7:
            handleConfirmKey(key);
            break;
         case 8:
            handleMagicKey(key);
            break;
         case 9:
            handleItemKey(key);
            break;
         case 10:
            handleSupportTargetKey(key);
            break;
         default:
            break;
         }
         break;
      case 3:
         handleResultKey(key);
         break;
      default:
         break;
      }
   }

   /**
    * With a level-up page pending, the first key shows it; otherwise the battle ends and
    * GameState.instance.advance() runs.
    */
   static void handleResultKey(int key) {
      if(victory) {
         resultPage = 2;
         victory = false;
      } else {
         endBattleScene();
         GameState.targetY = -1;
         GameState.instance.advance();
      }
   }

   /**
    * Downed heroes come back with stats[0], the HP value that paintUnitBars shows, set to 1. The
    * game then returns to state 1 with music 0 and a new GameState.respawnTime.
    */
   static void endBattleScene() {
      for(int i = 0; i < GameState.partySize; ++i) {
         if(GameState.heroes[i].state == -1) {
            GameState.heroes[i].stats[0] = 1;
         }
      }

      GameState.gameState = 1;
      GameState.playMusic(0);
      GameState.respawnTime = System.currentTimeMillis();
   }

   /**
    * The confirmation dialog uses menuCursor as its page: 0 the first prompt, 1 after
    * KeyChecker.check returns true, 2 after it returns false. Confirming on page 1 starts the
    * action that defeats every enemy, with hero 0 as the actor.
    */
   static void handleConfirmKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         if(menuCursor == 0) {
            if(KeyChecker.check("106000000", "PRODUCT_ID", (byte)1)) {
               menuCursor = 1;
            } else {
               menuCursor = 2;
            }
         } else if(menuCursor == 1) {
            actionType = 3;
            beginActionTargeting((byte)8, (byte)0);
         } else if(menuCursor == 2) {
            if(KeyChecker.check("106000000", "PRODUCT_ID", (byte)1)) {
               menuCursor = 1;
            } else {
               menuCursor = 2;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Group hero action: the receiver code 7 stands for all heroes.
    */
   static void handleItemKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         beginActionTargeting((byte)7, activeSlot);
         break;
      default:
         break;
      }

   }

   /**
    * Group enemy action: the receiver code 8 stands for all enemies.
    */
   static void handleMagicKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         beginActionTargeting((byte)8, activeSlot);
         break;
      default:
         break;
      }

   }

   /**
    * The receiver is the enemy unit code of the chosen row. UP and DOWN skip rows whose slot is
    * empty and stay put when no present row lies that way.
    */
   static void handleAttackTargetKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         beginActionTargeting((byte)(slotOrder[menuCursor] + 3), activeSlot);
         break;
      case Canvas.UP:
         // For example, from cursor 2 with slot 0 (row 1) gone, UP moves to row 0 if slot 1 is
         // present.
         if(menuCursor == 0) {
            menuCursor = 0;
         } else if(menuCursor == 1) {
            if(slots[slotOrder[0]].status != -1) {
               menuCursor = 0;
            }
         } else if(menuCursor == 2) {
            if(slots[slotOrder[1]].status != -1) {
               menuCursor = 1;
            } else if(slots[slotOrder[0]].status != -1) {
               menuCursor = 0;
            }
         }
         break;
      case Canvas.DOWN:
         if(menuCursor == 0) {
            if(slots[slotOrder[1]].status != -1) {
               menuCursor = 1;
            } else if(slots[slotOrder[2]].status != -1) {
               menuCursor = 2;
            }
         } else if(menuCursor == 1) {
            if(slots[slotOrder[2]].status != -1) {
               menuCursor = 2;
            }
         } else if(menuCursor == 2) {
            menuCursor = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * The same movement over heroes, skipping those at -1 or -3.
    */
   static void handlePartyTargetKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         beginActionTargeting(slotOrder[menuCursor], activeSlot);
         break;
      case Canvas.UP:
         if(menuCursor == 0) {
            menuCursor = 0;
         } else if(menuCursor == 1) {
            if(GameState.heroes[slotOrder[0]].state != -1 && GameState.heroes[slotOrder[0]].state != -3) {
               menuCursor = 0;
            }
         } else if(menuCursor == 2) {
            if(GameState.heroes[slotOrder[1]].state != -1 && GameState.heroes[slotOrder[1]].state != -3) {
               menuCursor = 1;
            } else if(GameState.heroes[slotOrder[0]].state != -1 && GameState.heroes[slotOrder[0]].state != -3) {
               menuCursor = 0;
            }
         }
         break;
      case Canvas.DOWN:
         if(menuCursor == 0) {
            if(GameState.heroes[slotOrder[1]].state != -1 && GameState.heroes[slotOrder[1]].state != -3) {
               menuCursor = 1;
            } else if(GameState.heroes[slotOrder[2]].state != -1 && GameState.heroes[slotOrder[2]].state != -3) {
               menuCursor = 2;
            }
         } else if(menuCursor == 1) {
            if(GameState.heroes[slotOrder[2]].state != -1 && GameState.heroes[slotOrder[2]].state != -3) {
               menuCursor = 2;
            }
         } else if(menuCursor == 2) {
            menuCursor = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Only absent heroes (-3) are skipped, so downed heroes can be chosen; the item list opens this
    * menu for items of subtype 10.
    */
   static void handleSupportTargetKey(int key) {
      switch(key) {
      case -7:
         selectMenuOption(3, -1);
         break;
      case -6:
      case Canvas.FIRE:
         beginActionTargeting(slotOrder[menuCursor], activeSlot);
         break;
      case Canvas.UP:
         if(menuCursor == 0) {
            menuCursor = 0;
         } else if(menuCursor == 1) {
            if(GameState.heroes[slotOrder[0]].state != -3) {
               menuCursor = 0;
            }
         } else if(menuCursor == 2) {
            if(GameState.heroes[slotOrder[1]].state != -3) {
               menuCursor = 1;
            } else if(GameState.heroes[slotOrder[0]].state != -3) {
               menuCursor = 0;
            }
         }
         break;
      case Canvas.DOWN:
         if(menuCursor == 0) {
            if(GameState.heroes[slotOrder[1]].state != -3) {
               menuCursor = 1;
            } else if(GameState.heroes[slotOrder[2]].state != -3) {
               menuCursor = 2;
            }
         } else if(menuCursor == 1) {
            if(GameState.heroes[slotOrder[2]].state != -3) {
               menuCursor = 2;
            }
         } else if(menuCursor == 2) {
            menuCursor = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Moves to the next entry; updateBattle wraps it if needed and sets up the new turn on the next
    * frame.
    */
   static void requestNextTurn() {
      turnPending = true;
      ++turnIndex;
   }

   /**
    * After a flee attempt, the next key only closes its message: a successful flee ends the battle
    * at once, and a failed one loses the turn.
    */
   static void handleCommandKey(int key) {
      if(GameState.messageShown) {
         GameState.messageShown = false;
         if(fled) {
            endBattleScene();
         } else {
            requestNextTurn();
         }

      } else {
         // cursor -1 is the first menu entry
         switch(key) {
         case -6:
         case Canvas.FIRE:
            selectMenuOption(menuCursor, 3);
            break;
         case Canvas.UP:
            // The limits keep the cursor from -1 to 3, matching the five rows.
            if(menuCursor >= 0) {
               --menuCursor;
            }
            break;
         case Canvas.DOWN:
            if(menuCursor < 3) {
               ++menuCursor;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * listType 4 is the acting hero's skills and 5 the item bag; an open message closes on the next
    * key without acting on it.
    */
   static void handleSkillSelectKey(int key, int listType) {
      if(GameState.messageShown) {
         GameState.messageShown = false;
      } else {
         switch(key) {
         case -7:
            selectMenuOption(3, -1);
            break;
         case -6:
         case Canvas.FIRE:
            if(listType == 4) {
               byte skillId = GameState.heroes[activeSlot].skills[menuCursor];
               // 100 marks an empty skill entry, which cannot be chosen.
               if(skillId == 100) {
                  break;
               }

               if(!GameState.heroes[activeSlot].hasMp(GameState.skills[skillId].cost)) {
                  GameState.showMessage("魔法值不够");
                  break;
               }

               // Skill target 0 picks an enemy, 1 confirms all enemies, 2 picks a hero and 3
               // confirms all heroes. With a one-hero party, a hero-targeted skill goes straight
               // to hero 0.
               if(GameState.skills[skillId].target == 0) {
                  actionItem = skillId;
                  selectMenuOption(1, 4);
               } else if(GameState.skills[skillId].target == 1) {
                  actionItem = skillId;
                  selectMenuOption(8, 4);
               } else if(GameState.skills[skillId].target == 2) {
                  actionType = 1;
                  if(GameState.partySize == 1) {
                     actionItem = skillId;
                     beginActionTargeting((byte)0, activeSlot);
                  } else {
                     actionItem = skillId;
                     selectMenuOption(2, 4);
                  }
               } else if(GameState.skills[skillId].target == 3) {
                  actionItem = skillId;
                  selectMenuOption(9, 4);
               }
            } else if(listType == 5 && GameState.itemBag.ids[menuCursor] != -1) {
               actionType = 2;
               // Item type 2 acts on one hero and type 3 on all heroes; other types are refused
               // with a message.
               if(GameState.items[GameState.itemBag.ids[menuCursor]].type == 2) {
                  if(GameState.partySize == 1) {
                     actionItem = GameState.itemBag.ids[menuCursor];
                     beginActionTargeting((byte)0, activeSlot);
                  } else {
                     actionItem = GameState.itemBag.ids[menuCursor];
                     if(GameState.items[actionItem].subtype == 10) {
                        selectMenuOption(10, 5);
                     } else {
                        selectMenuOption(2, 5);
                     }
                  }
               } else if(GameState.items[GameState.itemBag.ids[menuCursor]].type == 3) {
                  actionItem = GameState.itemBag.ids[menuCursor];
                  selectMenuOption(9, 5);
               } else {
                  GameState.showMessage("此处不能使用该物品");
               }
            }
            break;
         case Canvas.UP:
            // The list scrolls up only when the cursor sits on the top visible row; the cursor
            // then moves up and stops at 0.
            if(menuCursor == menuScroll) {
               if(menuScroll == 0) {
                  menuScroll = 0;
               } else {
                  --menuScroll;
               }
            }

            --menuCursor;
            if(menuCursor < 0) {
               menuCursor = 0;
            }
            break;
         case Canvas.DOWN:
            // For example, with 5 entries and 3 rows, DOWN from cursor 2 at scroll 0 gives cursor
            // 3 and scroll 1. At cursor 4 and scroll 2 the scroll stays, and the cursor steps back
            // from 5 to 4.
            if(menuCursor == menuScroll + visibleRows - 1) {
               if(menuScroll == listCount - visibleRows) {
                  menuScroll = (byte)(listCount - visibleRows);
               } else {
                  ++menuScroll;
               }
            }

            ++menuCursor;
            if(menuCursor == listCount) {
               --menuCursor;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Game logic runs inside painting, one step per frame, and is skipped while the pause box is
    * open; drawing continues. In phase 2 both shakes alternate by 4 px each frame and are undone
    * and counted down after drawing.
    */
   static void paintBattle(Graphics g) {
      if(!GameState.pauseBoxOpen) {
         updateBattle();
      }

      if(shakeY > 0) {
         if(shakeY % 2 == 0) {
            g.translate(0, -4);
         } else {
            g.translate(0, 4);
         }
      }

      paintBackground(g);
      switch(phase) {
      case 1:
         paintFightScene(g);
         break;
      case 2:
         if(shakeX > 0) {
            if(shakeX % 2 == 0) {
               g.translate(-4, 0);
            } else {
               g.translate(4, 0);
            }
         }

         paintBattleAnimations(g);
         // The horizontal shake is undone before its counter changes parity, so the offset cancels
         // exactly.
         if(shakeX > 0) {
            if(shakeX % 2 == 0) {
               g.translate(4, 0);
            } else {
               g.translate(-4, 0);
            }

            --shakeX;
         }

         if(shakeY > 0) {
            if(shakeY % 2 == 0) {
               g.translate(0, 4);
            } else {
               g.translate(0, -4);
            }

            --shakeY;
         }
         break;
      case 3:
         paintResult(g);
         break;
      case 4:
         paintUnits(g);
         paintEffects(g);
         break;
      default:
         break;
      }

   }

   /**
    * Each call with actionReady set runs one script entry: the entry picks a row of actionCodes
    * and actionArgs, and the code decides what happens. Codes that leave actionReady true let the
    * next entry run on the next frame. Codes that set it false wait for a check in updateBattle or
    * paintBattleAnimations.
    */
   static void runActionScript() {
      if(actionReady) {
         ++actionIndex;
         actionSlot = readActionCode();
         // Past the last entry the turn ends; actionSlot -1 also stops the wait checks and the
         // step drawing.
         if(actionSlot == -1) {
            requestNextTurn();
         } else {
            currentAction = actionCodes[actionSlot];
            switch(actionCodes[actionSlot]) {
            case 0:
               flashFrames = actionArgs[actionSlot];
               break;
            case 1:
               shakeX = actionArgs[actionSlot];
               break;
            case 2:
               shakeY = actionArgs[actionSlot];
               break;
            case 3:
               fadeFrames = actionArgs[actionSlot];
               break;
            // Plays the effect at the receiver and blocks until it finishes. It appears over an
            // enemy when a hero attacks or uses an enemy-aimed skill, and over a hero for items,
            // hero-aimed skills and enemy actions.
            case 5:
               effectSprite.play(actionArgs[actionSlot], true, true);
               if(targetKind != 1 && targetKind != 2) {
                  if(targetKind == 0) {
                     if(actionType != 2 && (actionType != 1 || GameState.skills[actionItem].target != 2 && GameState.skills[actionItem].target != 3)) {
                        effectSprite.x = enemyX[actorIndex];
                        effectSprite.y = enemyY[actorIndex];
                     } else {
                        effectSprite.x = playerX[actorIndex];
                        effectSprite.y = playerY[actorIndex];
                     }
                  } else if(targetKind == 3) {
                     effectSprite.x = enemyX[actorIndex];
                     effectSprite.y = enemyY[actorIndex];
                  }
               } else {
                  effectSprite.x = playerX[actorIndex];
                  effectSprite.y = playerY[actorIndex];
               }

               actionReady = false;
               break;
            // Plays the actor's animation without blocking; pendingEffect returns it to animation
            // 0 when it finishes.
            case 6:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.play(actionArgs[actionSlot], true, true);
               } else if(targetKind == 2 || targetKind == 3) {
                  GameState.slots[supportIndex].sprite.play(actionArgs[actionSlot], true, true);
               }

               pendingEffect = 0;
               break;
            // An effect over every present enemy, without blocking.
            case 7:
               effectSprite.play(actionArgs[actionSlot], true, true);
               effectMode = 1;
               break;
            // An actor animation that blocks until it finishes; afterwards code 8 resets it to
            // animation 0 and code 40 does not.
            case 8:
            case 40:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.play(actionArgs[actionSlot], true, false);
               } else if(targetKind == 1) {
                  slots[targetIndex].sprite.play(actionArgs[actionSlot], true, false);
               } else if(targetKind == 2 || targetKind == 3) {
                  GameState.slots[supportIndex].sprite.play(actionArgs[actionSlot], true, false);
               }

               actionReady = false;
               break;
            // Receiver animation: an enemy slot when a hero or the support ally acts, a hero when
            // an enemy acts.
            case 9:
               if(targetKind == 0 || targetKind == 3) {
                  slots[actorIndex].sprite.play(actionArgs[actionSlot], true, false);
               } else if(targetKind == 1) {
                  GameState.heroes[actorIndex].sprite.play(actionArgs[actionSlot], true, false);
               }

               actionReady = false;
               break;
            // Moves the actor next to the receiver; code 12 sends it home again.
            case 11:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.x = advanceX[actorIndex];
                  GameState.heroes[targetIndex].sprite.y = advanceY[actorIndex];
               } else if(targetKind == 1) {
                  slots[targetIndex].sprite.x = enemyHitX[actorIndex];
                  slots[targetIndex].sprite.y = enemyHitY[actorIndex];
               } else if(targetKind == 3) {
                  GameState.slots[supportIndex].sprite.x = advanceX[actorIndex];
                  GameState.slots[supportIndex].sprite.y = advanceY[actorIndex];
               }
               break;
            case 12:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.x = playerX[targetIndex];
                  GameState.heroes[targetIndex].sprite.y = playerY[targetIndex];
               } else if(targetKind == 1) {
                  slots[targetIndex].sprite.x = enemyX[targetIndex];
                  slots[targetIndex].sprite.y = enemyY[targetIndex];
               } else if(targetKind == 3) {
                  // The same support home point that startBattle uses.
                  GameState.slots[supportIndex].sprite.x = 230;
                  GameState.slots[supportIndex].sprite.y = 107;
               }
               break;
            case 13:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.x = bannerX[actionArgs[actionSlot]];
                  GameState.heroes[targetIndex].sprite.y = bannerY[actionArgs[actionSlot]];
               }
               break;
            // Starts the non-blocking number over the receiver: at targetX (above enemies) for
            // targetKind 0, 2 and 3, and at targetAltX (above heroes) for 1.
            case 14:
               animFrame = 0;
               if(targetKind != 0 && targetKind != 2 && targetKind != 3) {
                  if(targetKind == 1) {
                     effectX = targetAltX[actorIndex];
                     effectY = targetAltY[actorIndex];
                  }
               } else {
                  effectX = targetX[actorIndex];
                  effectY = targetY[actorIndex];
               }

               spriteMode = 0;
               break;
            // A blocking number over the receiver for six frames: code 15 draws it as damage and
            // code 16 as healing.
            case 15:
            case 16:
               animFrame = 0;
               if(targetKind == 0 || targetKind == 2 || targetKind == 3) {
                  effectX = targetAltX[actorIndex];
                  effectY = targetAltY[actorIndex];
               }

               actionReady = false;
               break;
            // Removes the receiver: an enemy leaves turnOrder and slotCount, and a hero goes to
            // state -1 with animation 3.
            case 20:
               if(targetKind == 0) {
                  slots[actorIndex].status = -1;
                  removeTurnAt((byte)(actorIndex + 3));
                  --slotCount;
               } else if(targetKind == 1) {
                  GameState.heroes[actorIndex].state = -1;
                  GameState.heroes[actorIndex].sprite.play(3, true, true);
                  // Reaching zero living members switches GameState.gameState to 19.
                  --aliveCount;
                  if(aliveCount == 0) {
                     GameState.gameState = 19;
                  }
               }
               break;
            // A blocking effect: code 21 is drawn over each living hero and code 37 over each
            // present enemy.
            case 21:
            case 37:
               effectSprite.play(actionArgs[actionSlot], true, true);
               actionReady = false;
               break;
            case 22:
               slots[actorIndex].status = 0;
               break;
            case 23:
            // Blocking numbers over every living hero for six frames: code 23 as damage and code
            // 24 as healing.
            case 24:
               animFrame = 0;
               actionReady = false;
               break;
            case 25:
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.play(actionArgs[actionSlot], true, true);
               } else if(targetKind == 2 || targetKind == 3) {
                  GameState.slots[supportIndex].sprite.play(actionArgs[actionSlot], true, true);
               }
               break;
            case 27:
               effectSprite.play(actionArgs[actionSlot], true, true);
               effectSprite.x = playerX[actorIndex];
               effectSprite.y = playerY[actorIndex];
               effectMode = 0;
               break;
            case 28:
               effectSprite.play(actionArgs[actionSlot], true, true);
               effectSprite.x = enemyX[actorIndex];
               effectSprite.y = enemyY[actorIndex];
               effectMode = 0;
               break;
            // Reads one more entry whose code and arg are the effect's x and y offsets from the
            // acting hero's sprite; for example, code 10 and arg -5 place it 10 px right and 5 px
            // up. The wait is on the actor's animation.
            case 29:
               effectSprite.play(actionArgs[actionSlot], true, true);
               actionReady = false;
               ++actionIndex;
               actionSlot = readActionCode();
               if(targetKind == 0) {
                  effectSprite.x = actionCodes[actionSlot] + GameState.heroes[targetIndex].sprite.x;
                  effectSprite.y = actionArgs[actionSlot] + GameState.heroes[targetIndex].sprite.y;
               }

               currentAction = 29;
               effectMode = 0;
               break;
            // The following entry's code is the number of frames to wait.
            case 30:
               currentAction = 30;
               effectSprite.play(actionArgs[actionSlot], true, true);
               ++actionIndex;
               actionSlot = readActionCode();
               animFrame = actionCodes[actionSlot];
               effectMode = 1;
               actionReady = false;
               break;
            // Plays the defeat effect and blocks only when some receiver was defeated; with none,
            // the script moves on.
            case 31:
               for(int i = 0; i < 3; ++i) {
                  if(defeated[i]) {
                     effectSprite.play(actionArgs[actionSlot], true, true);
                     actionReady = false;
                  }
               }
               break;
            // Drops every defeated enemy from the battle and from the turn order.
            case 32:
               for(int i = 0; i < 3; ++i) {
                  if(defeated[i]) {
                     slots[i].status = -1;
                     removeTurnAt((byte)(i + 3));
                     --slotCount;
                  }
               }
               break;
            // Downs every defeated hero and plays the arg animation; the last living hero's fall
            // sets GameState.gameState to 19.
            case 33:
               for(int i = 0; i < 3; ++i) {
                  if(defeated[i]) {
                     GameState.heroes[i].state = -1;
                     GameState.heroes[i].sprite.play(actionArgs[actionSlot], true, true);
                     --aliveCount;
                     if(aliveCount == 0) {
                        GameState.gameState = 19;
                     }
                  }
               }
               break;
            // The following entry gives the effect's offset from the point (120, 112).
            case 34:
               effectSprite.play(actionArgs[actionSlot], true, true);
               ++actionIndex;
               actionSlot = readActionCode();
               effectSprite.x = actionCodes[actionSlot] + 120;
               effectSprite.y = actionArgs[actionSlot] + 112;
               effectMode = 0;
               break;
            // Every present enemy plays the arg animation; the wait ends when one finishes.
            case 35:
               for(int i = 0; i < 3; ++i) {
                  if(slots[i].status != -1) {
                     slots[i].sprite.play(actionArgs[actionSlot], true, true);
                  }
               }

               actionReady = false;
               break;
            // Non-blocking numbers over every present enemy.
            case 36:
               animFrame = 0;
               spriteMode = 1;
               break;
            // The skill banner: an effect at (0, 93), with the portrait and the typed skill name
            // drawn by paintBattleAnimations, which also releases it.
            case 38:
               animFrame = 0;
               effectSprite.play(actionArgs[actionSlot], true, true);
               effectSprite.x = 0;
               effectSprite.y = 93;
               actionReady = false;
               break;
            // Reads two more entries: an offset from (120, 112), then a frame count to wait.
            case 39:
               currentAction = 39;
               effectSprite.play(actionArgs[actionSlot], true, true);
               ++actionIndex;
               actionSlot = readActionCode();
               effectSprite.x = actionCodes[actionSlot] + 120;
               effectSprite.y = actionArgs[actionSlot] + 112;
               ++actionIndex;
               actionSlot = readActionCode();
               animFrame = actionCodes[actionSlot];
               effectMode = 0;
               actionReady = false;
               break;
            // Plays the acting hero's arg animation, then waits the frame count from the following
            // entry.
            case 41:
               currentAction = 41;
               if(targetKind == 0) {
                  GameState.heroes[targetIndex].sprite.play(actionArgs[actionSlot], true, true);
               }

               ++actionIndex;
               actionSlot = readActionCode();
               animFrame = actionCodes[actionSlot];
               pendingEffect = 0;
               actionReady = false;
               break;
            // The offset is from the acting hero's home point rather than its current sprite
            // position; the wait is on the actor's animation.
            case 42:
               effectSprite.play(actionArgs[actionSlot], true, true);
               actionReady = false;
               ++actionIndex;
               actionSlot = readActionCode();
               if(targetKind == 0) {
                  effectSprite.x = actionCodes[actionSlot] + playerX[targetIndex];
                  effectSprite.y = actionArgs[actionSlot] + playerY[targetIndex];
               }

               currentAction = 42;
               effectMode = 0;
               break;
            // Fixed animations 4 and 33, placed by strikeOffsetX and strikeOffsetY; the wait
            // reuses code 29's check.
            case 43:
               GameState.heroes[targetIndex].sprite.play(4, true, true);
               effectSprite.play(33, true, true);
               effectSprite.x = strikeOffsetX[targetIndex] + playerX[targetIndex];
               effectSprite.y = strikeOffsetY[targetIndex] + playerY[targetIndex];
               effectMode = 0;
               currentAction = 29;
               actionReady = false;
               break;
            // The same placement as code 5, followed by a frame-count wait; actorIndex values
            // above 2 are brought down by 3 first.
            case 44:
               currentAction = 44;
               effectSprite.play(actionArgs[actionSlot], true, true);
               if(targetKind != 1 && targetKind != 2) {
                  if(targetKind == 0) {
                     if(actionType == 2) {
                        effectSprite.x = playerX[actorIndex];
                        effectSprite.y = playerY[actorIndex];
                     } else {
                        if(actorIndex > 2) {
                           actorIndex = (byte)(actorIndex - 3);
                        }

                        effectSprite.x = enemyX[actorIndex];
                        effectSprite.y = enemyY[actorIndex];
                     }
                  } else if(targetKind == 3) {
                     effectSprite.x = enemyX[actorIndex];
                     effectSprite.y = enemyY[actorIndex];
                  }
               } else {
                  effectSprite.x = playerX[actorIndex];
                  effectSprite.y = playerY[actorIndex];
               }

               ++actionIndex;
               actionSlot = readActionCode();
               animFrame = actionCodes[actionSlot];
               effectMode = 0;
               actionReady = false;
               break;
            // Gives the receiving hero the arg state for three rounds, with its icon; nothing
            // changes on a miss or for a hero already at state 1 or 2.
            case 45:
               if(damage != 0 && GameState.heroes[actorIndex].state != 1 && GameState.heroes[actorIndex].state != 2) {
                  GameState.heroes[actorIndex].state = actionArgs[actionSlot];
                  GameState.heroes[actorIndex].stateTimer = 3;
                  unitSprites[actorIndex] = new AnimSprite(stateAnim, stateImages);
                  unitSprites[actorIndex].play(GameState.heroes[actorIndex].state - 1, true, true);
               }
               break;
            case 46:
               // Creates the state sprite first, as codes 45, 47 and 48 do; paintEffects draws
               // unitSprites[actorIndex + 3] whenever status is above 0.
               if(damage != 0 && slots[actorIndex].status != 1 && slots[actorIndex].status != 2) {
                  slots[actorIndex].status = actionArgs[actionSlot];
                  slots[actorIndex].statusTimer = 3;
                  unitSprites[actorIndex + 3] = new AnimSprite(stateAnim, stateImages);
                  unitSprites[actorIndex + 3].play(slots[actorIndex].status - 1, true, true);
               }
               break;
            // The group form of code 45 over every living hero; code 48 does the same for present
            // enemies.
            case 47:
               if(damage != 0) {
                  for(int i = 0; i < 3; ++i) {
                     if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3 && GameState.heroes[i].state != 1 && GameState.heroes[i].state != 2) {
                        GameState.heroes[i].state = actionArgs[actionSlot];
                        GameState.heroes[i].stateTimer = 3;
                        unitSprites[i] = new AnimSprite(stateAnim, stateImages);
                        unitSprites[i].play(GameState.heroes[i].state - 1, true, true);
                     }
                  }
               }
               break;
            case 48:
               if(damage != 0) {
                  for(int i = 0; i < 3; ++i) {
                     if(slots[i].status != -1 && slots[i].status != 1 && slots[i].status != 2) {
                        slots[i].status = actionArgs[actionSlot];
                        slots[i].statusTimer = 3;
                        unitSprites[i + 3] = new AnimSprite(stateAnim, stateImages);
                        unitSprites[i + 3].play(slots[i].status - 1, true, true);
                     }
                  }
               }
               break;
            // Clears the receiving hero's state only when it equals the arg; code 50 does so for
            // every hero.
            case 49:
               if(damage != 0 && GameState.heroes[actorIndex].state == actionArgs[actionSlot]) {
                  GameState.heroes[actorIndex].state = 0;
                  GameState.heroes[actorIndex].stateTimer = 0;
               }
               break;
            case 50:
               if(damage != 0) {
                  for(int i = 0; i < 3; ++i) {
                     if(GameState.heroes[i].state == actionArgs[actionSlot]) {
                        GameState.heroes[i].state = 0;
                        GameState.heroes[i].stateTimer = 0;
                     }
                  }
               }
               break;
            // Shows 15 over the actor, without blocking, for the tick appended after an action.
            case 51:
               damage = 15;
               animFrame = 0;
               spriteMode = 0;
               if(targetKind == 0) {
                  effectX = targetAltX[targetIndex];
                  effectY = targetAltY[targetIndex];
               } else if(targetKind == 1) {
                  effectX = targetX[targetIndex];
                  effectY = targetY[targetIndex];
               }
               break;
            // Non-blocking numbers over every living hero.
            case 52:
               spriteMode = 2;
               break;
            // An effect over every living hero, then a frame-count wait.
            case 53:
               effectSprite.play(actionArgs[actionSlot], true, true);
               ++actionIndex;
               actionSlot = readActionCode();
               animFrame = actionCodes[actionSlot];
               effectMode = 2;
               actionReady = false;
               break;
            case 54:
               for(int i = 0; i < 3; ++i) {
                  if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                     GameState.heroes[i].sprite.play(actionArgs[actionSlot], true, true);
                  }
               }

               actionReady = false;
               break;
            // Revives the receiving hero and counts it as living again.
            case 55:
               GameState.heroes[actorIndex].state = 0;
               GameState.heroes[actorIndex].sprite.play(0, true, true);
               ++aliveCount;
               break;
            // The offset is from the acting hero's home point; the wait lasts until this effect
            // finishes.
            case 56:
               effectSprite.play(actionArgs[actionSlot], true, true);
               ++actionIndex;
               actionSlot = readActionCode();
               if(targetKind == 0) {
                  effectSprite.x = actionCodes[actionSlot] + playerX[targetIndex];
                  effectSprite.y = actionArgs[actionSlot] + playerY[targetIndex];
               }

               currentAction = 56;
               actionReady = false;
               break;
            // A receiver animation that blocks until it ends, without resetting it afterwards.
            case 57:
               if(targetKind == 0 || targetKind == 3) {
                  slots[actorIndex].sprite.play(actionArgs[actionSlot], true, false);
               } else if(targetKind == 1) {
                  GameState.heroes[actorIndex].sprite.play(actionArgs[actionSlot], true, false);
               }

               actionReady = false;
               break;
            // Every present enemy plays the arg animation; the wait ends when one finishes.
            case 58:
               for(int i = 0; i < 3; ++i) {
                  if(slots[i].status != -1) {
                     slots[i].sprite.play(actionArgs[actionSlot], true, true);
                  }
               }

               actionReady = false;
               break;
            // The wait lasts arg + 1 frames, counting the frame it starts on.
            case 59:
               countdown = actionArgs[actionSlot];
               actionReady = false;
               break;
            default:
               break;
            }

         }
      }
   }

   /**
    * Removes a unit code from turnOrder by shifting later entries left and writing -1 at the end.
    * For example, removing 4 from 0,4,1,3 at turnIndex 2 leaves 0,1,3,-1 with turnIndex 1, still
    * on unit 1.
    */
   static void removeTurnAt(byte unit) {
      // An entry before the current turn moves the current unit one place left with the others.
      if(indexOfTurn(unit) < turnIndex) {
         --turnIndex;
      }

      for(byte i = indexOfTurn(unit); i < turnOrder.length - 1; ++i) {
         turnOrder[i] = turnOrder[i + 1];
      }

      turnOrder[turnOrder.length - 1] = -1;
   }

   /**
    * Linear search; returns -1 when the unit is not in turnOrder.
    */
   static byte indexOfTurn(byte unit) {
      for(byte i = 0; i < turnOrder.length; ++i) {
         if(turnOrder[i] == unit) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the entry at actionIndex, or -1 once past the end of the script.
    */
   static byte readActionCode() {
      return actionFrames.length <= actionIndex?-1:actionFrames[actionIndex];
   }

   /**
    * Flash frames alternate black and red each frame, and fade frames draw black; either one
    * replaces the background and status panels for that frame.
    */
   static void paintBackground(Graphics g) {
      if(flashFrames > 0) {
         if(flashFrames % 2 == 0) {
            g.setColor(0);
            g.setClip(0, 0, 320, 240);
            g.fillRect(0, 0, 320, 240);
         } else {
            g.setColor(16711680);
            g.setClip(0, 0, 320, 240);
            g.fillRect(0, 0, 320, 240);
         }

         --flashFrames;
      } else if(fadeFrames > 0) {
         g.setColor(0);
         g.setClip(0, 0, 320, 240);
         g.fillRect(0, 0, 320, 240);
         --fadeFrames;
      } else {
         g.drawImage(battleBackground, 0, 0, 0);
         paintUnitBars(g);
         // The box frames the acting hero's portrait on three of every six frames.
         if(hoverSlot >= 0 && blinkFrame < 3) {
            g.setColor(16711680);
            g.drawRect(34 + slotSpacing * hoverSlot, 164, 51, 47);
         }

         ++blinkFrame;
         blinkFrame = (byte)(blinkFrame % 6);
      }

   }

   /**
    * The bottom panel: for each present hero, a portrait and the current/max HP and MP numbers,
    * each with a bar under it.
    */
   static void paintUnitBars(Graphics g) {
      g.setColor(16640150);
      g.fillRect(0, 156, 320, 84);
      g.setColor(12345893);
      g.drawRect(0, 156, 320, 84);
      int barTop = 215;
      int barCenter = 60;
      short spacing = slotSpacing;
      int digitWidth = 5;

      for(int i = 0; i < GameState.partySize; ++i) {
         if(GameState.heroes[i].state != -3) {
            g.setClip(35 + slotSpacing * i + 1, 166, 49, 45);
            g.drawImage(GameState.portraits[i], 35 + slotSpacing * i - unitOffsetX[i] + 1, 165 - unitOffsetY[i] + 1, 0);
            // Each bar's half-width comes from the wider of the two number pairs: HP 85 of 120
            // gives (2*5 + 6 + 3*5) >> 1 = 15, and the narrower pair takes the larger width so
            // both bars line up.
            byte hpHalfWidth = (byte)((byte)(digitCount(GameState.heroes[i].stats[0]) * digitWidth + 6 + digitCount(GameState.heroes[i].maxHp) * digitWidth) >> 1);
            byte mpHalfWidth = (byte)((byte)(digitCount(GameState.heroes[i].stats[1]) * digitWidth + 6 + digitCount(GameState.heroes[i].maxMp) * digitWidth) >> 1);
            if(hpHalfWidth < mpHalfWidth) {
               hpHalfWidth = mpHalfWidth;
            } else {
               mpHalfWidth = hpHalfWidth;
            }

            drawNumberPair(g, GameState.heroes[i].stats[0], GameState.heroes[i].maxHp, barCenter + spacing * i + hpHalfWidth, barTop, digitWidth);
            drawNumberPair(g, GameState.heroes[i].stats[1], GameState.heroes[i].maxMp, barCenter + spacing * i + mpHalfWidth, barTop + 11, digitWidth);
            g.setColor(8454144);
            g.fillRect(barCenter + spacing * i - hpHalfWidth, barTop + 9, hpHalfWidth << 1, 1);
            g.setColor(1606845);
            g.fillRect(barCenter + spacing * i - mpHalfWidth, barTop + 21, mpHalfWidth << 1, 1);
            // Fixed-point fill: (half << 25) / max * current >> 24 equals 2*half*current/max, so
            // half 15, max 120 and current 60 fill 15 of 30 px. Full HP is set exactly, and
            // anything below 1 px shows 1 px.
            int hpWidth = (hpHalfWidth << 25) / GameState.heroes[i].maxHp * GameState.heroes[i].stats[0] >> 24;
            if(GameState.heroes[i].maxHp == GameState.heroes[i].stats[0]) {
               hpWidth = hpHalfWidth << 1;
            }

            if(hpWidth <= 0) {
               hpWidth = 1;
            }

            g.setColor(15010563);
            g.fillRect(barCenter + spacing * i - hpHalfWidth, barTop + 7, hpWidth, 2);
            int mpWidth = (mpHalfWidth << 25) / GameState.heroes[i].maxMp * GameState.heroes[i].stats[1] >> 24;
            if(GameState.heroes[i].maxMp == GameState.heroes[i].stats[1]) {
               mpWidth = mpHalfWidth << 1;
            }

            if(mpWidth <= 0) {
               mpWidth = 1;
            }

            g.setColor(43262);
            g.fillRect(barCenter + spacing * i - mpHalfWidth, barTop + 19, mpWidth, 2);
         }
      }

   }

   /**
    * Decimal digits of value: 0 counts as 1, and negatives give 0.
    */
   static byte digitCount(int value) {
      byte count = 0;
      if(value == 0) {
         return 1;
      } else {
         while(value > 0) {
            value /= 10;
            ++count;
         }

         return count;
      }
   }

   /**
    * Draws current/max ending at right. The max digits go right to left from cell 1, the separator
    * frame 11 follows, and current starts one cell further left. For example, max 120 fills cells
    * 1 to 3, the separator takes cell 4 and current starts at cell 5; a max or current of 0 or
    * less draws a single 0.
    */
   static void drawNumberPair(Graphics g, int current, int max, int right, int y, int digitWidth) {
      byte position = 1;
      if(max <= 0) {
         drawClippedImage(g, GameState.digitImage, (byte)0, right - position * digitWidth, y, digitWidth, 7);
         ++position;
      } else {
         while(max > 0) {
            byte digit = (byte)(max % 10);
            drawClippedImage(g, GameState.digitImage, digit, right - position * digitWidth, y, digitWidth, 7);
            max /= 10;
            ++position;
         }
      }

      g.setClip(0, 0, 320, 240);
      menu.drawFrameTransformed(g, 11, right - position * digitWidth, y, 0, 0);
      byte currentPosition = (byte)(position + 1);
      if(current <= 0) {
         drawClippedImage(g, GameState.digitImage, (byte)0, right - currentPosition * digitWidth, y, digitWidth, 7);
      } else {
         while(current > 0) {
            byte digit = (byte)(current % 10);
            drawClippedImage(g, GameState.digitImage, digit, right - currentPosition * digitWidth, y, digitWidth, 7);
            current /= 10;
            ++currentPosition;
         }
      }

      g.setClip(0, 0, 320, 240);
   }

   /**
    * Phase 1 drawing: units and state icons, then the menu for the current subPhase; the command,
    * skill and item menus also draw an open message.
    */
   static void paintFightScene(Graphics g) {
      paintUnits(g);
      ++blinkToggle;
      blinkToggle = (byte)(blinkToggle % 2);
      paintEffects(g);
      switch(subPhase) {
      case 1:
         paintTargetMenu(g);
         break;
      case 2:
      case 10:
         paintMagicMenu(g);
         break;
      case 3:
         paintCommandMenu(g);
         if(GameState.messageShown) {
            GameState.drawMessage(g);
         }
         break;
      case 4:
         paintSkillMenu(g);
         if(GameState.messageShown) {
            GameState.drawMessage(g);
         }
         break;
      case 5:
         paintItemMenu(g);
         if(GameState.messageShown) {
            GameState.drawMessage(g);
         }
         break;
      case 7:
         paintShopDialog(g);
         break;
      case 8:
         paintEnemyTargets(g);
         break;
      case 9:
         paintAllyStatus(g);
         break;
      default:
         break;
      }

   }

   /**
    * A 40 px HP bar under the enemy. 671088640 is 40 << 24, so width is 40*hp/max; max 200 at hp
    * 50 gives 9 px after truncation. Full HP draws exactly 40, and HP at or below 0 draws 0.
    */
   static void drawEnemyHpBar(Graphics g, byte slot) {
      int width = 671088640 / maxHp[slot] * slots[slot].stats.hp >> 24;
      if(slots[slot].stats.hp == maxHp[slot]) {
         width = 40;
      }

      if(width <= 0) {
         width = 0;
      }

      g.setColor(0);
      g.drawRect(enemyX[slot] - 20, enemyY[slot], 41, 4);
      g.setColor(16711680);
      g.fillRect(enemyX[slot] - 20 + 1, enemyY[slot] + 1, width, 3);
   }

   /**
    * Draws and advances each state icon over its unit while the state is above 0; the icons follow
    * the sprites, so they move with the units.
    */
   static void paintEffects(Graphics g) {
      for(int i = 0; i < 3; ++i) {
         if(GameState.heroes[i].state > 0) {
            unitSprites[i].x = GameState.heroes[i].sprite.x + enemyOffsetX[i];
            unitSprites[i].y = GameState.heroes[i].sprite.y + enemyOffsetY[i];
            unitSprites[i].draw(g);
            unitSprites[i].update();
         }
      }

      for(int i = 0; i < 3; ++i) {
         if(slots[i].status > 0) {
            unitSprites[i + 3].x = slots[i].sprite.x + slots[i].stats.iconOffsetX;
            unitSprites[i + 3].y = slots[i].sprite.y - slots[i].stats.iconOffsetY;
            unitSprites[i + 3].draw(g);
            unitSprites[i + 3].update();
         }
      }

   }

   /**
    * Phase 2 drawing: units first, then the step named by currentAction, which also sets
    * actionReady when a blocking step is done. After that come the non-blocking effect, the
    * animation reset, the number displays and, for skills, the skill name box.
    */
   static void paintBattleAnimations(Graphics g) {
      paintUnits(g);
      if(actionSlot != -1) {
         switch(currentAction) {
         case 5:
            effectSprite.draw(g);
            effectSprite.update();
            if(effectSprite.isDone()) {
               actionReady = true;
            }
            break;
         case 15:
            // The number bounces 3 px up and down; animFrame 0 to 5 gives six frames, after which
            // the script is released.
            drawDamageNumber(g, damage, effectX, effectY);
            if(animFrame % 2 == 0) {
               effectY += 3;
            } else {
               effectY -= 3;
            }

            ++animFrame;
            if(animFrame > 5) {
               animFrame = 0;
               actionReady = true;
            }
            break;
         case 16:
            drawHealNumber(g, damage, effectX, effectY);
            if(animFrame % 2 == 0) {
               effectY += 3;
            } else {
               effectY -= 3;
            }

            ++animFrame;
            if(animFrame > 5) {
               animFrame = 0;
               actionReady = true;
            }
            break;
         case 21:
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                  effectSprite.x = playerX[i];
                  effectSprite.y = playerY[i];
                  effectSprite.draw(g);
               }
            }

            effectSprite.update();
            if(effectSprite.isDone()) {
               actionReady = true;
            }
            break;
         case 23:
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                  effectX = targetAltX[i];
                  effectY = targetAltY[i];
                  if(animFrame % 2 == 0) {
                     effectY += 3;
                  } else {
                     effectY -= 3;
                  }

                  drawDamageNumber(g, damage, effectX, effectY);
               }
            }

            ++animFrame;
            if(animFrame > 5) {
               animFrame = 0;
               actionReady = true;
            }
            break;
         case 24:
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                  effectX = targetAltX[i];
                  effectY = targetAltY[i];
                  if(animFrame % 2 == 0) {
                     effectY += 3;
                  } else {
                     effectY -= 3;
                  }

                  drawHealNumber(g, damage, effectX, effectY);
               }
            }

            ++animFrame;
            if(animFrame > 5) {
               animFrame = 0;
               actionReady = true;
            }
            break;
         case 31:
            for(int i = 0; i < 3; ++i) {
               if(defeated[i]) {
                  effectSprite.x = enemyX[i];
                  effectSprite.y = enemyY[i];
                  effectSprite.draw(g);
               }
            }

            effectSprite.update();
            if(effectSprite.isDone()) {
               actionReady = true;
            }
            break;
         case 37:
            for(int i = 0; i < 3; ++i) {
               if(slots[i].status != -1) {
                  effectSprite.x = enemyX[i];
                  effectSprite.y = enemyY[i];
                  effectSprite.draw(g);
               }
            }

            effectSprite.update();
            if(effectSprite.isDone()) {
               actionReady = true;
            }
            break;
         case 38:
            effectSprite.draw(g);
            ++animFrame;
            // The portrait appears at its first position on frame 2 and at its second from frame
            // 3.
            if(animFrame == 2) {
               g.setClip(0, 93, 320, 45);
               g.drawImage(GameState.portraits[targetIndex], nameBandX[targetIndex][0], nameBandY[targetIndex][0], 0);
            } else if(animFrame >= 3) {
               g.setClip(0, 93, 320, 45);
               g.drawImage(GameState.portraits[targetIndex], nameBandX[targetIndex][1], nameBandY[targetIndex][1], 0);
            }

            g.setClip(0, 0, 320, 240);
            String skillName = GameState.skills[actionItem].name;
            byte nameLength = (byte)skillName.length();
            // the skill name is typed out one character per frame
            if(animFrame >= 4 && animFrame <= 4 + nameLength - 1) {
               String shown = GameState.skills[actionItem].name.substring(0, animFrame - 4);
               g.setColor(15837967);
               g.drawString(shown, 26, 106, 0);
            } else if(animFrame > 4 + nameLength - 1) {
               g.setColor(15837967);
               g.drawString(skillName, 26, 106, 0);
               // For example, a four-character name shows 0 to 3 characters on frames 4 to 7 and
               // the full name from frame 8, and the banner releases the script on frame 11.
               if(animFrame > 4 + nameLength - 1 + 3) {
                  actionReady = true;
               }
            }
            break;
         case 52:
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                  effectX = targetAltX[i];
                  effectY = targetAltY[i];
                  drawDamageNumber(g, damage, effectX, effectY);
               }
            }

            if(animFrame % 2 == 0) {
               effectY += 3;
            } else {
               effectY -= 3;
            }

            ++animFrame;
            if(animFrame > 5) {
               animFrame = 0;
               actionReady = true;
            }
            break;
         case 56:
            effectSprite.draw(g);
            effectSprite.update();
            if(effectSprite.isDone()) {
               actionReady = true;
            }
            break;
         default:
            break;
         }
      }

      // The non-blocking effect runs alongside the script and switches itself off when its
      // animation ends.
      if(effectMode >= 0) {
         if(effectMode == 0) {
            effectSprite.draw(g);
            effectSprite.update();
            if(effectSprite.isDone()) {
               effectMode = -1;
            }
         } else if(effectMode == 1) {
            for(int i = 0; i < 3; ++i) {
               if(slots[i].status != -1) {
                  effectSprite.x = enemyX[i];
                  effectSprite.y = enemyY[i];
                  effectSprite.draw(g);
               }
            }

            effectSprite.update();
            if(effectSprite.isDone()) {
               effectMode = -1;
            }
         } else if(effectMode == 2) {
            for(int i = 0; i < 3; ++i) {
               if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
                  effectSprite.x = playerX[i];
                  effectSprite.y = playerY[i];
                  effectSprite.draw(g);
               }
            }

            effectSprite.update();
            if(effectSprite.isDone()) {
               effectMode = -1;
            }
         }
      }

      // Returns the actor to animation 0 after a non-blocking animation from codes 6 or 41,
      // without holding up the script.
      if(pendingEffect == 0) {
         if(targetKind == 0) {
            if(GameState.heroes[targetIndex].sprite.isDone()) {
               GameState.heroes[targetIndex].sprite.play(0, true, true);
               pendingEffect = -1;
            }
         } else if(targetKind == 1) {
            if(slots[targetIndex].sprite.isDone()) {
               slots[targetIndex].sprite.play(0, true, true);
               pendingEffect = -1;
            }
         } else if((targetKind == 2 || targetKind == 3) && GameState.slots[supportIndex].sprite.isDone()) {
            GameState.slots[supportIndex].sprite.play(0, true, true);
            pendingEffect = -1;
         }
      }

      if(spriteMode == 0) {
         // The miss image stands in for a value of 0 or less; critical hits use the digit frames
         // of drawMagicNumber, and other hits those of drawCritNumber.
         if(damage <= 0) {
            g.drawImage(missImage, effectX + 23, effectY, 24);
         } else if(critical) {
            drawMagicNumber(g, damage, effectX, effectY);
         } else {
            drawCritNumber(g, damage, effectX, effectY);
         }

         if(animFrame % 2 == 0) {
            effectY += 3;
         } else {
            effectY -= 3;
         }

         ++animFrame;
         if(animFrame > 5) {
            animFrame = 0;
            spriteMode = -1;
         }
      } else if(spriteMode == 1) {
         // One number over every present enemy; effectX and effectY are reset for each, so all
         // share the same six-frame lifetime.
         for(int i = 0; i < 3; ++i) {
            if(slots[i].status != -1) {
               effectX = targetX[i];
               effectY = targetY[i];
               if(damage <= 0) {
                  g.drawImage(missImage, effectX, effectY, 24);
               } else {
                  drawCritNumber(g, damage, effectX, effectY);
               }
            }
         }

         if(animFrame % 2 == 0) {
            effectY += 3;
         } else {
            effectY -= 3;
         }

         ++animFrame;
         if(animFrame > 5) {
            animFrame = 0;
            spriteMode = -1;
         }
      } else if(spriteMode == 2) {
         for(int i = 0; i < 3; ++i) {
            if(GameState.heroes[i].state != -1 && GameState.heroes[i].state != -3) {
               effectX = targetAltX[i];
               effectY = targetAltY[i];
               if(damage <= 0) {
                  g.drawImage(missImage, effectX, effectY, 24);
               } else {
                  drawCritNumber(g, damage, effectX, effectY);
               }
            }
         }

         if(animFrame % 2 == 0) {
            effectY += 3;
         } else {
            effectY -= 3;
         }

         ++animFrame;
         if(animFrame > 5) {
            animFrame = 0;
            spriteMode = -1;
         }
      }

      paintEffects(g);
      if(actionType == 1) {
         GameState.drawLabelBox(g, GameState.skills[actionItem].name);
      }

   }

   /**
    * The result panel is shifted 72 px right; page 1 shows the rewards and page 2 the level-ups.
    */
   static void paintResult(Graphics g) {
      g.translate(72, 0);
      paintBackdropPanel(g);
      if(resultPage == 1) {
         GameState.drawWrappedText(g, resultText.toString(), 32, 55, 0, 14794359, 3674113, 114);
      } else {
         GameState.drawWrappedText(g, levelUpText.toString(), 32, 55, 0, 14794359, 3674113, 114);
      }

      g.translate(-72, 0);
      GameState.drawOutlinedText(g, "战斗胜利", 160, 28, 17, 0, 16777215);
   }

   /**
    * Draws the pointer at the cursor row, plus the name and HP bar of the slot that slotOrder maps
    * that row to.
    */
   static void paintTargetMenu(Graphics g) {
      menu.drawFrame(g, 5, attackOffsetX[menuCursor] + blinkToggle, attackOffsetY[menuCursor], 0, false);
      GameState.drawLabelBox(g, slots[slotOrder[menuCursor]].stats.name);
      drawEnemyHpBar(g, slotOrder[menuCursor]);
   }

   static void paintMagicMenu(Graphics g) {
      menu.drawFrameTransformed(g, 5, menuX[menuCursor] + blinkToggle, menuY[menuCursor], 0, 2);
      GameState.drawLabelBox(g, GameState.heroNames[slotOrder[menuCursor]]);
   }

   static void paintAllyStatus(Graphics g) {
      menu.drawFrameTransformed(g, 5, menuX[1] + blinkToggle, menuY[1], 0, 2);
      if(GameState.partySize > 1) {
         menu.drawFrameTransformed(g, 5, menuX[0] + blinkToggle, menuY[0], 0, 2);
      }

      if(GameState.partySize > 2) {
         menu.drawFrameTransformed(g, 5, menuX[2] + blinkToggle, menuY[2], 0, 2);
      }

   }

   /**
    * Pointers on every present enemy for a group skill; slot 0 sits on row 1 and slot 1 on row 0,
    * matching slotOrder.
    */
   static void paintEnemyTargets(Graphics g) {
      if(slots[0].status != -1) {
         menu.drawFrame(g, 5, attackOffsetX[1] + blinkToggle, attackOffsetY[1], 0, false);
         drawEnemyHpBar(g, (byte)0);
      }

      if(slots[1].status != -1) {
         menu.drawFrame(g, 5, attackOffsetX[0] + blinkToggle, attackOffsetY[0], 0, false);
         drawEnemyHpBar(g, (byte)1);
      }

      if(slots[2].status != -1) {
         menu.drawFrame(g, 5, attackOffsetX[2] + blinkToggle, attackOffsetY[2], 0, false);
         drawEnemyHpBar(g, (byte)2);
      }

   }

   /**
    * A full-screen confirmation view whose text follows the dialog page held in menuCursor.
    */
   static void paintShopDialog(Graphics g) {
      g.setClip(0, 0, 320, 240);
      g.setColor(16246985);
      g.fillRect(0, 0, 320, 240);
      if(menuCursor == 0) {
         GameState.drawWrappedText(g, "发短信,让敌人全灭", 2, 2, 0, 14794359, 3674113, 240);
      } else if(menuCursor == 1) {
         GameState.drawWrappedText(g, "购买成功!请及时保存游戏!", 2, 2, 0, 14794359, 3674113, 240);
      } else if(menuCursor == 2) {
         GameState.drawWrappedText(g, "购买失败!是否重试?", 2, 2, 0, 14794359, 3674113, 240);
      }

      g.setClip(0, 0, 320, 240);
      GameState.drawOutlinedText(g, "确认", 0, 240, 36, 14794359, 3674113);
      GameState.drawOutlinedText(g, "取消", 320, 240, 40, 14794359, 3674113);
   }

   /**
    * Enemies are normally drawn under the heroes. When an enemy acts they are drawn after them, so
    * an enemy moved next to a hero appears in front. Heroes are drawn in the order 1, 0, 2, top to
    * bottom by playerY, so lower sprites overlap upper ones.
    */
   static void paintUnits(Graphics g) {
      if(targetKind != 1) {
         if(slots[1].status != -1) {
            slots[1].sprite.draw(g);
            slots[1].sprite.update();
         }

         if(slots[0].status != -1) {
            slots[0].sprite.draw(g);
            slots[0].sprite.update();
         }

         if(slots[2].status != -1) {
            slots[2].sprite.draw(g);
            slots[2].sprite.update();
         }
      }

      // The support ally and its shadow are drawn before the heroes.
      if(supportIndex >= 0) {
         drawShadow(g, GameState.slots[supportIndex].sprite.x - 6, GameState.slots[supportIndex].sprite.y - 3, 12, 6);
         GameState.slots[supportIndex].sprite.draw(g);
         GameState.slots[supportIndex].sprite.update();
      }

      if(GameState.partySize > 1) {
         drawShadow(g, GameState.heroes[1].sprite.x - 12, GameState.heroes[1].sprite.y - 4, 23, 6);
         GameState.heroes[1].sprite.draw(g);
         GameState.heroes[1].sprite.update();
      }

      drawShadow(g, GameState.heroes[0].sprite.x - 10, GameState.heroes[0].sprite.y - 4, 21, 6);
      GameState.heroes[0].sprite.draw(g);
      GameState.heroes[0].sprite.update();
      if(GameState.partySize > 2) {
         drawShadow(g, GameState.heroes[2].sprite.x - 10, GameState.heroes[2].sprite.y - 4, 21, 6);
         GameState.heroes[2].sprite.draw(g);
         GameState.heroes[2].sprite.update();
      }

      if(targetKind == 1) {
         if(slots[1].status != -1) {
            slots[1].sprite.draw(g);
            slots[1].sprite.update();
         }

         if(slots[0].status != -1) {
            slots[0].sprite.draw(g);
            slots[0].sprite.update();
         }

         if(slots[2].status != -1) {
            slots[2].sprite.draw(g);
            slots[2].sprite.update();
         }
      }

   }

   static void drawShadow(Graphics g, int x, int y, int width, int height) {
      g.setColor(3091752);
      g.fillArc(x, y, width, height, 0, 360);
   }

   /**
    * A box 115 px tall, centred on the background height. Row i is highlighted when i equals
    * menuCursor + 1, and icon i is the 12 px column i of uiImage, drawn on both sides.
    */
   static void paintCommandMenu(Graphics g) {
      int left = 115;
      short top = (short)(battleBackground.getHeight() - 115 >> 1);
      GameState.drawRoundBox(g, left, top, left + 90, top + 115);
      short leftIcon = (short)(left + 7);
      short rightIcon = (short)(left + 90 - 19);
      short rowY = (short)(top + 12);
      int rowStep = 21;
      byte iconOffset = 0;

      for(int i = 0; i < 5; ++i) {
         if(menuCursor + 1 == i) {
            g.setColor(10118458);
            g.fillRect(leftIcon, rowY - 4, 76, 18);
         }

         g.setClip(leftIcon, rowY, 12, 12);
         g.drawImage(uiImage, leftIcon - iconOffset, rowY, 0);
         g.setClip(rightIcon, rowY, 12, 12);
         g.drawImage(uiImage, rightIcon - iconOffset, rowY, 0);
         g.setClip(0, 0, 320, 240);
         g.setColor(12613951);
         g.fillRect(leftIcon, rowY + 15, 76, 1);
         if(i == 0) {
            GameState.drawOutlinedText(g, menuLabels[i], 160, rowY + 15, 33, 12714011, 16777215);
         } else {
            g.setColor(0);
            g.drawString(menuLabels[i], 160, rowY + 15, 33);
         }

         rowY = (short)(rowY + rowStep);
         iconOffset = (byte)(iconOffset + 12);
      }

   }

   /**
    * The skill list: up to three rows from menuScroll, a scrollbar, and the description and MP
    * cost of the entry under the cursor.
    */
   static void paintSkillMenu(Graphics g) {
      g.translate(72, 0);
      paintPanelFrame(g);
      g.translate(-72, 0);
      GameState.drawOutlinedText(g, "技能", 160, 28, 17, 0, 16777215);
      g.translate(72, 0);
      visibleRows = 3;
      if(listCount < 3) {
         visibleRows = listCount;
      }

      for(int row = 0; row < visibleRows; ++row) {
         if(row + menuScroll == menuCursor) {
            g.setColor(10183994);
            g.fillRect(51, 69 + 22 * row - 18, 73, 18);
         }

         GameState.drawSkillIcon(g, GameState.heroes[activeSlot].skills[row + menuScroll], 29, 50 + row * 22);
         g.setColor(6040576);
         g.drawLine(51, 69 + row * 22, 123, 69 + row * 22);
         GameState.drawOutlinedText(g, GameState.skills[GameState.heroes[activeSlot].skills[row + menuScroll]].name, 53, 69 + row * 22, 68, 14794359, 3674113);
      }

      menu.drawFrame(g, 4, 136, 51, 0, false);
      byte thumbStep;
      if(listCount != 1 && listCount != 0) {
         // The thumb step spreads the thumb over the track: with a thumb height of 13 and five
         // entries, (53 - 13) / 4 = 10 px per entry. The last entry pins the thumb to the bottom.
         thumbStep = (byte)((53 - menu.frameHeight(3)) / (listCount - 1));
      } else {
         thumbStep = 0;
      }

      if(menuCursor == listCount - 1) {
         menu.drawFrame(g, 3, 138, 112 - menu.frameHeight(3), 0, false);
      } else {
         menu.drawFrame(g, 3, 138, 59 + thumbStep * menuCursor, 0, false);
      }

      if(GameState.heroes[activeSlot].skills[menuCursor] != 100) {
         GameState.drawScrollText(g, GameState.skills[GameState.heroes[activeSlot].skills[menuCursor]].description, 28, 128, 0, 14794359, 3674113, 120, 40);
         GameState.drawOutlinedText(g, "魔法:", 90, 168, 0, 14794359, 3674113);
         GameState.drawOutlinedText(g, "" + GameState.skills[GameState.heroes[activeSlot].skills[menuCursor]].cost, 90 + GameState.font.stringWidth("魔法:") + 2, 168, 0, 0, 16777215);
      }

      g.translate(-72, 0);
   }

   /**
    * The item list uses the same layout as the skill list and shows the amount of the entry under
    * the cursor.
    */
   static void paintItemMenu(Graphics g) {
      g.translate(72, 0);
      paintPanelFrame(g);
      g.translate(-72, 0);
      GameState.drawOutlinedText(g, "物品", 160, 28, 17, 0, 16777215);
      g.translate(72, 0);
      visibleRows = 3;
      if(listCount < 3) {
         visibleRows = listCount;
      }

      for(int row = 0; row < visibleRows; ++row) {
         if(row + menuScroll == menuCursor) {
            g.setColor(10183994);
            g.fillRect(46, 69 + 22 * row - 18, 73, 18);
         }

         GameState.drawItemIcon(g, GameState.items[GameState.itemBag.ids[row + menuScroll]].icon, 30, 55 + row * 22);
         g.setColor(6040576);
         g.drawLine(46, 69 + row * 22, 118, 69 + row * 22);
         GameState.drawOutlinedText(g, GameState.items[GameState.itemBag.ids[row + menuScroll]].name, 48, 69 + row * 22, 68, 14794359, 3674113);
      }

      menu.drawFrame(g, 4, 136, 51, 0, false);
      byte thumbStep;
      if(listCount != 1 && listCount != 0) {
         thumbStep = (byte)((53 - menu.frameHeight(3)) / (listCount - 1));
      } else {
         thumbStep = 0;
      }

      if(menuCursor == listCount - 1) {
         menu.drawFrame(g, 3, 138, 112 - menu.frameHeight(3), 0, false);
      } else {
         menu.drawFrame(g, 3, 138, 59 + thumbStep * menuCursor, 0, false);
      }

      if(GameState.itemBag.ids[menuCursor] != -1) {
         GameState.drawScrollText(g, GameState.items[GameState.itemBag.ids[menuCursor]].description, 28, 128, 0, 14794359, 3674113, 120, 40);
         GameState.drawOutlinedText(g, "数量:", 90, 168, 0, 14794359, 3674113);
         GameState.drawOutlinedText(g, "" + GameState.itemBag.amounts[menuCursor], 90 + GameState.font.stringWidth("数量:") + 2, 168, 0, 0, 16777215);
      }

      g.translate(-72, 0);
   }

   static void paintPanelFrame(Graphics g) {
      g.translate(23, 23);
      GameState.drawRoundBox(g, 0, 0, 130, 168);
      g.setColor(14794102);
      g.fillRect(2, 24, 126, 1);
      g.fillRect(2, 102, 126, 1);
      g.translate(-23, -23);
   }

   static void paintBackdropPanel(Graphics g) {
      GameState.drawRoundBox(g, 23, 23, 153, 191);
   }

   /**
    * Sets up a new battle: enemy slots from templates with rewards and loot rolls, hero and
    * support sprites, images, and a turn order sorted by speed. enemyIds must fill the slots from
    * 0 upward, since slotCount decides which slots get sprites and turns. An exception is printed
    * and leaves the battle partly set up.
    */
   static void startBattle(byte[] enemyIds, byte backgroundId, byte battleType) {
      try {
         fled = false;
         GameState.gameState = 2;
         phase = 1;
         subPhase = 3;
         difficulty = battleType;
         GameState.targetZ = battleType;
         slotCount = 1;
         totalExp = 0;
         totalGold = 0;

         for(int i = 0; i < lootSlots.length; ++i) {
            lootSlots[i] = -1;
         }

         slots[0] = new BattleSlot();
         slots[0].stats = new CharStats();
         slots[0].stats.copyFrom(GameState.enemyTemplates[enemyIds[0]]);
         maxHp[0] = GameState.enemyTemplates[enemyIds[0]].hp;
         slots[0].status = 0;
         totalExp += slots[0].stats.expReward;
         totalGold += slots[0].stats.goldReward;
         // One roll serves both drops of an enemy: with rates 300 and 100, a roll of 120 yields
         // only the first item and a roll of 80 yields both.
         int dropRoll = randomThousand();
         if(dropRoll <= slots[0].stats.dropRate1) {
            lootSlots[0] = slots[0].stats.dropItem1;
         }

         if(dropRoll <= slots[0].stats.dropRate2) {
            lootSlots[1] = slots[0].stats.dropItem2;
         }

         slots[1] = new BattleSlot();
         slots[2] = new BattleSlot();
         if(enemyIds[1] >= 0) {
            slots[1].stats = new CharStats();
            slots[1].stats.copyFrom(GameState.enemyTemplates[enemyIds[1]]);
            maxHp[1] = GameState.enemyTemplates[enemyIds[1]].hp;
            ++slotCount;
            slots[1].status = 0;
            totalExp += slots[1].stats.expReward;
            totalGold += slots[1].stats.goldReward;
            int roll = randomThousand();
            if(roll <= slots[1].stats.dropRate1) {
               lootSlots[2] = slots[1].stats.dropItem1;
            }

            if(roll <= slots[1].stats.dropRate2) {
               lootSlots[3] = slots[1].stats.dropItem2;
            }
         } else {
            slots[1].status = -1;
         }

         if(enemyIds[2] >= 0) {
            slots[2].stats = new CharStats();
            slots[2].stats.copyFrom(GameState.enemyTemplates[enemyIds[2]]);
            maxHp[2] = GameState.enemyTemplates[enemyIds[2]].hp;
            ++slotCount;
            slots[2].status = 0;
            totalExp += slots[2].stats.expReward;
            totalGold += slots[2].stats.goldReward;
            int roll = randomThousand();
            if(roll <= slots[2].stats.dropRate1) {
               lootSlots[4] = slots[2].stats.dropItem1;
            }

            if(roll <= slots[2].stats.dropRate2) {
               lootSlots[5] = slots[2].stats.dropItem2;
            }
         } else {
            slots[2].status = -1;
         }

         // GameState.bonusFlag is separate from the battle's own difficulty byte; when it is 1,
         // exp is doubled after all enemies are summed.
         if(GameState.bonusFlag == 1) {
            totalExp <<= 1;
         }

         // Type 1 gives enemy slot 0 an HP of 1 << 27, which also becomes its bar scale.
         if(battleType == 1) {
            slots[0].stats.hp = 134217728;
            maxHp[0] = 134217728;
         }

         // Every member starts with no state. Members beyond GameState.partySize are marked -3 so that
         // targeting, damage and drawing skip them.
         GameState.heroes[0].state = 0;
         GameState.heroes[0].stateTimer = 0;
         GameState.heroes[1].state = 0;
         GameState.heroes[1].stateTimer = 0;
         GameState.heroes[2].state = 0;
         GameState.heroes[2].stateTimer = 0;
         // Hero sprites are created once and placed at home then; later battles keep their current
         // positions.
         if(GameState.heroes[0].sprite == null) {
            GameState.heroes[0].init((byte)0, (byte)0);
            GameState.heroes[0].sprite.x = playerX[0];
            GameState.heroes[0].sprite.y = playerY[0];
         }

         GameState.heroes[0].sprite.play(0, false, false);
         if(GameState.partySize > 1) {
            if(GameState.heroes[1].sprite == null) {
               GameState.heroes[1].init((byte)0, (byte)1);
               GameState.heroes[1].sprite.x = playerX[1];
               GameState.heroes[1].sprite.y = playerY[1];
            }

            GameState.heroes[1].sprite.play(0, false, false);
         } else {
            GameState.heroes[1].state = -3;
         }

         if(GameState.partySize > 2) {
            if(GameState.heroes[2].sprite == null) {
               GameState.heroes[2].init((byte)0, (byte)2);
               GameState.heroes[2].sprite.x = playerX[2];
               GameState.heroes[2].sprite.y = playerY[2];
            }

            GameState.heroes[2].sprite.play(0, false, false);
         } else {
            GameState.heroes[2].state = -3;
         }

         // Every party member counts as living, because all states were just reset to 0.
         aliveCount = GameState.partySize;
         slots[0].init((byte)1, slots[0].stats.kindId, (byte)0);
         slots[0].sprite.x = enemyX[0];
         slots[0].sprite.y = enemyY[0];
         if(slotCount > 1) {
            slots[1].init((byte)1, slots[1].stats.kindId, (byte)1);
            slots[1].sprite.x = enemyX[1];
            slots[1].sprite.y = enemyY[1];
         }

         if(slotCount > 2) {
            slots[2].init((byte)1, slots[2].stats.kindId, (byte)2);
            slots[2].sprite.x = enemyX[2];
            slots[2].sprite.y = enemyY[2];
         }

         supportIndex = findSupportIndex();
         // A support ally at level 10 is set up with mode 3, any other with mode 2.
         if(supportIndex >= 0) {
            if(GameState.slots[supportIndex].level == 10) {
               GameState.slots[supportIndex].init((byte)3, supportIndex);
            } else {
               GameState.slots[supportIndex].init((byte)2, supportIndex);
            }

            GameState.slots[supportIndex].sprite.x = 230;
            GameState.slots[supportIndex].sprite.y = 107;
         }

         battleBackground = Image.createImage("/battle" + backgroundId + ".png");
         uiImage = Image.createImage("/battleUI.png");
         if(menu == null) {
            menu = new BattleMenu(0, "/battlemenu.png", 320, 240);
            menu.load();
         }

         // turn order is sorted by speed; the support ally always acts last
         int[] speeds = new int[7];

         byte next;
         for(next = 0; next < GameState.partySize; ++next) {
            turnOrder[next] = next;
            speeds[next] = GameState.heroes[next].speed();
         }

         // Enemy unit codes from 3 up follow the heroes, each with its slot's speed.
         for(byte unit = 3; unit - 3 < slotCount; ++unit) {
            turnOrder[next] = unit;
            speeds[next] = slots[unit - 3].speed();
            ++next;
         }

         if(supportIndex >= 0) {
            turnOrder[next] = 6;
            speeds[next] = 0;
            ++next;
         }

         for(; next < 7; ++next) {
            turnOrder[next] = -1;
            speeds[next] = -1;
         }

         // A bubble sort from fastest to slowest. It swaps only when the later entry is strictly
         // faster, so ties keep heroes ahead of enemies.
         for(int pass = 1; pass < turnOrder.length; ++pass) {
            for(int i = 0; i < turnOrder.length - pass; ++i) {
               if(speeds[i] < speeds[i + 1]) {
                  swapBytes(turnOrder, i, i + 1);
                  swapInts(speeds, i, i + 1);
               }
            }
         }

         // The number, miss, effect and state assets are loaded once and kept for later battles.
         if(numberSprite == null) {
            Image[] numberImages = new Image[]{Image.createImage("/num.png")};
            numAnimData = new AnimData();
            numAnimData.load("/num.anim");
            numberSprite = new AnimSprite(numAnimData, numberImages);
         }

         if(missImage == null) {
            missImage = Image.createImage("/miss.png");
         }

         if(effectSprite == null) {
            Image[] skillImages = new Image[]{Image.createImage("/skillB.png"), Image.createImage("/skillB1.png")};
            skillAnim = new AnimData();
            skillAnim.load("/skillb.anim");
            effectSprite = new AnimSprite(skillAnim, skillImages);
         }

         if(stateAnim == null) {
            stateImages = new Image[]{Image.createImage("/state0.png")};
            stateAnim = new AnimData();
            stateAnim.load("/state0.anim");
         }

         // turnPending starts the first turn on the next update, and timedRound -1 lets round 0
         // count the state timers down.
         turnIndex = 0;
         turnCounter = 0;
         timedRound = -1;
         turnPending = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the action table and skill scripts from the resource: a count byte, three bytes per
    * action, then a skill count and, for each skill, a length byte followed by that many entries.
    * The counts are signed bytes, so each must stay below 128, and GameState.skills must hold an
    * entry for every skill read. An exception is printed and stops the load.
    */
   static void loadActionScript() {
      try {
         InputStream in = "".getClass().getResourceAsStream("/yu_skill");
         DataInputStream stream = new DataInputStream(in);
         byte actionCount = stream.readByte();
         actionCodes = new byte[actionCount];
         actionArgs = new byte[actionCount];
         System.out.println("=================");

         // each action entry is three bytes; the third is not used
         for(int i = 0; i < actionCount; ++i) {
            actionCodes[i] = stream.readByte();
            actionArgs[i] = stream.readByte();
            stream.readByte();
            System.out.println(actionCodes[i]);
            System.out.println(actionArgs[i]);
         }

         System.out.println("=================");
         byte skillCount = stream.readByte();

         for(int i = 0; i < skillCount; ++i) {
            byte length = stream.readByte();
            GameState.skills[i].script = new byte[length];

            for(int j = 0; j < length; ++j) {
               GameState.skills[i].script[j] = stream.readByte();
               System.out.println(i + ", " + j + "= " + GameState.skills[i].script[j]);
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns the first ally with deployed == 1, or -1 when none is deployed; only one support ally
    * takes part.
    */
   static byte findSupportIndex() {
      for(byte i = 0; i < 3; ++i) {
         if(GameState.slots[i].deployed == 1) {
            return i;
         }
      }

      return -1;
   }

   private static void swapInts(int[] values, int first, int second) {
      int temp = values[first];
      values[first] = values[second];
      values[second] = temp;
   }

   private static void swapBytes(byte[] values, int first, int second) {
      byte temp = values[first];
      values[first] = values[second];
      values[second] = temp;
   }

   static void setActionReady() {
      actionReady = true;
   }

   /**
    * Sets GameState.gameState to 2 and GameState.mapMode to 0, and queues the action that defeats
    * every enemy with hero 0 as the actor, bypassing the menus.
    */
   static void startEscape() {
      GameState.gameState = 2;
      GameState.mapMode = 0;
      actionType = 3;
      beginActionTargeting((byte)8, (byte)0);
   }
}
