import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState
  extends Canvas
  implements Runnable, DigitFont, GameData
{
  static Sprite[] sprites;
  static ImagePack battleMenu;
  static byte consumeCounter = 0;
  static byte turnFlag = 0;
  static Slot[] units = new Slot[3];
  static Unit[] actors = new Unit[3];
  static byte selectedIndex2 = -1;
  static Inventory sound;
  static Inventory menu;
  static Effect[] traps = new Effect[5];
  static Hero[] towers = new Hero[3];
  public static final String[] titleTexts = { "\u857e\u8389", "\u9c81\u514b", "\u4ea8\u7279" };
  public static byte[] buffer;
  public Image background;
  public Image backgroundImg;
  public Image bgImage;
  public Image icon;
  static byte cursorX = -1;
  static byte cursorY = -1;
  static byte markX;
  static byte markY;
  static byte dirFlag;
  public static String saveData;
  public static String infoText;
  public static String playerTitle;
  public static byte occupancy;
  byte subMode;
  static byte subStep;
  public static byte count;
  public static byte mapId;
  public static byte level2;
  public static boolean[] skillFlags = new boolean[200];
  public static short score;
  public static final Font font = Font.getFont(64, 0, 8);
  public static boolean soundOn;
  boolean loaded2;
  byte modeA;
  byte modeB;
  byte gridIndex;
  static byte isBusy = 0;
  public TimeZone sortedIds;
  public Calendar indexToId;
  public static final String[] saveNames = { "ShengYuRMS1", "ShengYuRMS2", "ShengYuRMS3" };
  byte[] levels = new byte[3];
  String[] saveLabels = new String[3];
  public static int errorTimer = -1000;
  public static boolean hasError;
  public static byte gameState;
  AnimSprite[] actions;
  static long lastRenderTime;
  Image buttonImg;
  byte selectedSlot = 0;
  static boolean skipCounter = true;
  static byte tick2;
  static Clock clock = new Clock();

  void activateSlot(byte paramByte) {
    if (paramByte == 0) {
      units[0].active = 1;
      units[0].setLevel((byte)1);
      // Only slot 0 gets the mark that drawSlotDetails shows with frame 51.
      units[0].marked = 1;
    } else if (paramByte == 1) {
      units[1].active = 1;
      units[1].setLevel((byte)1);
    } else if (paramByte == 2) {
      units[2].active = 1;
      units[2].setLevel((byte)1);
    }
  }

  void initHero(byte paramByte) {
    if (paramByte == 1) {
      towers[1].resetStats();
      towers[1].resetItems();
      towers[1].setLevel((byte)1);
      towers[1].exp = 0;
      // count follows the hero being set up: 2 for hero 1, 3 for hero 2. Other values change
      // nothing.
      count = 2;
      towers[1].addSkill((byte)20);
      towers[1].addSkill((byte)30);
      towers[1].addSkill((byte)40);
      towers[1].addSkill((byte)50);
    } else if (paramByte == 2) {
      towers[2].resetStats();
      towers[2].resetItems();
      towers[2].setLevel((byte)15);
      towers[2].exp = 0;
      count = 3;
      towers[2].addSkill((byte)0);
      towers[2].addSkill((byte)30);
      towers[2].addSkill((byte)40);
      towers[2].addSkill((byte)50);
    }
  }

  void resetGame(byte paramByte) {
    if (paramByte == 0) {
      if (menu != null) {
        menu.clear();
      }
      if (sound != null) {
        sound.clear();
      }
      // Only traps[0] is checked, so all five traps are expected to exist together.
      if (traps[0] != null) {
        for (int i = 0; i < 5; i++) {
          traps[i].state = 0;
        }
      }
      // sound, units and towers must already be created; unlike menu they are used without a null
      // check.
      units[0].active = 0;
      units[1].active = 0;
      units[2].active = 0;
      units[0].marked = 0;
      count = 1;
      towers[0].resetStats();
      towers[0].resetItems();
      towers[0].setLevel((byte)1);
      towers[0].exp = 0;
      sound.add((byte)0);
      sound.add((byte)0);
      sound.add((byte)4);
      sound.add((byte)4);
      sound.add((byte)12);
      towers[0].addSkill((byte)10);
      towers[0].addSkill((byte)30);
      towers[0].addSkill((byte)40);
      towers[0].addSkill((byte)50);
    }
  }

  void loadSaveList()
  {
    if (hasRecordStore("ShengYuRMS")) {
      try {
        RecordStore localRecordStore = RecordStore.openRecordStore("ShengYuRMS", false);

        // More than three records would overrun levels; the exception is caught and the remaining
        // entries keep their values.
        for (int i = 1; i <= localRecordStore.getNumRecords(); i++) {
          byte[] arr = localRecordStore.getRecord(i);
          this.levels[(i - 1)] = arr[0];
          Debug.log(new StringBuffer().append("").append(this.levels[(i - 1)]).toString());
          if (this.levels[(i - 1)] != -1) {
            // the label follows the level byte
            System.arraycopy(arr, 1, arr, 0, arr.length - 1);
            DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arr));
            this.saveLabels[(i - 1)] = localDataInputStream.readUTF();
          }
        }
        localRecordStore.closeRecordStore();
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    }
  }

  void createSaveList()
  {
    if (!hasRecordStore("ShengYuRMS")) {
      try {
        RecordStore localRecordStore = RecordStore.openRecordStore("ShengYuRMS", true);
        // Three one-byte records of -1 mark all slots empty. drawSlotList treats any level not
        // above zero as empty.
        byte[] arr1 = new byte[1];
        arr1[0] = -1;
        localRecordStore.addRecord(arr1, 0, arr1.length);
        localRecordStore.addRecord(arr1, 0, arr1.length);
        localRecordStore.addRecord(arr1, 0, arr1.length);
        for (int i = 0; i < 3; i++) {
          this.levels[i] = -1;
          this.saveLabels[i] = "";
        }
        localRecordStore.closeRecordStore();
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    }
  }

  void writeSaveInfo(byte paramByte)
  {
    // Only level modulo 100 goes into the index, so 105 would be listed as 5.
    this.levels[paramByte] = (byte)(towers[0].level % 100);
    this.sortedIds = TimeZone.getDefault();
    this.indexToId = Calendar.getInstance(this.sortedIds);
    // Calendar.MONTH is zero-based, hence the +1. Fields 5, 11 and 12 are day of month, 24-hour
    // hour and minute.
    this.saveLabels[paramByte] = (this.indexToId.get(2) + 1 + "月" + this.indexToId.get(5) + "日  " + this.indexToId.get(11)+ ":" + this.indexToId.get(12));
    try {
      // The whole index store is dropped and rebuilt so that a fresh store hands out record IDs 1
      // to 3 in slot order. loadSaveList relies on record i being slot i-1.
      RecordStore.deleteRecordStore("ShengYuRMS");
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("ShengYuRMS", true);

      for (int i = 0; i < 3; i++) {
        Debug.log(i + ": " + this.levels[i] + "-" + this.saveLabels[i]);
        if (this.saveLabels[i] == null) {
          this.saveLabels[i] = "";
        }
      }
      for (int i = 0; i < 3; i++) {
        byte[] arr1;
        // A used slot is its level byte followed by the writeUTF label. An empty slot is the
        // single byte -1.
        if (this.levels[i] != -1) {
          ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
          localDataOutputStream.writeUTF(this.saveLabels[i]);
          byte[] arr2 = localByteArrayOutputStream.toByteArray();

          arr1 = new byte[arr2.length + 1];
          arr1[0] = this.levels[i];
          System.arraycopy(arr2, 0, arr1, 1, arr2.length);
        } else {
          arr1 = new byte[1];
          arr1[0] = this.levels[i];
        }
        localRecordStore.addRecord(arr1, 0, arr1.length);
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Every call rebuilds this slot's store, so record 1 always holds the packed game state and
   * record 2 the UTF string. loadSlot reads them back by those IDs and offsets, so field order
   * here and there must stay in step.
   */
  public void saveSlot(byte paramByte)
  {
    RecordStore localRecordStore;
    byte[] arr1;
    try
    {
      if (hasRecordStore(saveNames[paramByte])) {
        RecordStore.deleteRecordStore(saveNames[paramByte]);
      }
    } catch (RecordStoreException localRecordStoreException1) {
      localRecordStoreException1.printStackTrace();
    }
    try {
      localRecordStore = RecordStore.openRecordStore(saveNames[paramByte], true);
      // Size is 8 header bytes, two bytes per sound and menu entry plus a count byte for menu, 20
      // for five traps, 63 for three heroes (1+4+10+6 each), 2 flags, 9 for three units and 200
      // skill flags. With 3 sound and 2 menu entries that is 313 bytes.
      int i = 7 + sound.count * 2 + 1 + menu.count * 2 + 20 + 63 + 2 + 9 + 200 + 1;
      Debug.log(new StringBuffer().append("").append(i).toString());
      arr1 = new byte[i];
      arr1[0] = mapId;
      arr1[1] = cursorX;
      arr1[2] = cursorY;
      arr1[3] = dirFlag;
      arr1[4] = count;
      // Score is split into hundreds and remainder, for example 1234 becomes 12 and 34. The
      // hundreds must fit a signed byte, so only scores up to 12799 survive the round trip.
      arr1[5] = (byte)(score / 100);
      arr1[6] = (byte)(score % 100);
      arr1[7] = sound.count;
      for (int j = 0; j < sound.count; j++) {
        arr1[(8 + j * 2)] = sound.ids[j];
        arr1[(8 + j * 2 + 1)] = sound.amounts[j];
      }
      int j = 8 + arr1[7] * 2;
      arr1[j] = menu.count;
      for (int k = 0; k < menu.count; k++) {
        arr1[(j + 1 + k * 2)] = menu.ids[k];
        arr1[(j + 1 + k * 2 + 1)] = menu.amounts[k];
      }
      int k = j + 1 + menu.count * 2;
      for (int m = 0; m < 5; m++) {
        arr1[(k + m * 4)] = traps[m].id;
        // Trap amount is stored low part first, hundreds second. loadSlot rebuilds it as
        // hundreds*100 + low, so amounts above 12799 do not fit.
        arr1[(k + 1 + m * 4)] = (byte)(traps[m].amount % 100);
        arr1[(k + 2 + m * 4)] = (byte)(traps[m].amount / 100);
        arr1[(k + 3 + m * 4)] = traps[m].state;
      }
      int m = k + 20;
      for (int n = 0; n < 3; n++) {
        arr1[(m++)] = towers[n].level;
        // experience is stored as base-100 digits, lowest first
        arr1[(m++)] = (byte)(towers[n].exp % 100);
        arr1[(m++)] = (byte)(towers[n].exp / 100 % 100);
        arr1[(m++)] = (byte)(towers[n].exp / 10000 % 100);
        // The top part is not reduced modulo 100, so it must fit a byte. For example 1234567 is
        // stored as 67, 45, 23, 1.
        arr1[(m++)] = (byte)(towers[n].exp / 1000000);
        for (int i1 = 0; i1 < 10; i1++) {
          arr1[(m++)] = towers[n].skills[i1];
        }
        for (int i1 = 0; i1 < 6; i1++) {
          arr1[(m++)] = towers[n].equips[i1];
        }
      }
      arr1[(m++)] = consumeCounter;
      arr1[(m++)] = turnFlag;
      for (int n = 0; n < 3; n++) {
        arr1[(m++)] = units[n].level;
        arr1[(m++)] = units[n].marked;
        arr1[(m++)] = units[n].active;
      }
      Debug.log(new StringBuffer().append("").append(m).toString());
      for (int n = 0; n < 200; n++) {
        arr1[(m + n)] = (byte)(skillFlags[n] ? 1 : 0);
      }
      localRecordStore.addRecord(arr1, 0, arr1.length);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // loadSlot splits this string at the first '-' into info text and title.
      localDataOutputStream.writeUTF(saveData);
      arr1 = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arr1, 0, arr1.length);
      localRecordStore.closeRecordStore();
    } catch (RecordStoreException localRecordStoreException2) {
    } catch (IOException localIOException) {
    }
  }

  public void loadSlot(byte paramByte) {
    if (hasRecordStore(saveNames[paramByte])) {
      RecordStore localRecordStore = null;
      try {
        localRecordStore = RecordStore.openRecordStore(saveNames[paramByte], false);
        byte[] arr = localRecordStore.getRecord(1);
        // The first five bytes do not go back into the fields they were saved from. The cursor and
        // direction bytes feed modeA, modeB and gridIndex, and loaded2 marks that they came from a
        // save.
        enterScene((byte)(arr[0] % 100));
        this.modeA = arr[1];
        this.modeB = arr[2];
        this.gridIndex = arr[3];
        this.loaded2 = true;
        count = arr[4];
        score = (short)(arr[5] * 100 + arr[6]);

        sound.count = arr[7];
        // Starting at 7 and reading at j+1 lines up with saveSlot, whose sound pairs begin at byte
        // 8.
        int j = 7;
        for (int k = 0; k < sound.count; k++) {
          sound.ids[k] = arr[(j + 1 + k * 2)];
          sound.amounts[k] = arr[(j + 1 + k * 2 + 1)];
        }
        j = j + 1 + arr[7] * 2;

        menu.count = arr[j];
        for (int k = 0; k < menu.count; k++) {
          menu.ids[k] = arr[(j + 1 + k * 2)];
          menu.amounts[k] = arr[(j + 1 + k * 2 + 1)];
        }
        j = j + 1 + menu.count * 2;

        for (int k = 0; k < 5; k++) {
          traps[k].id = arr[(j + k * 4)];
          traps[k].amount = (short)(arr[(j + 2 + k * 4)] * 100 + arr[(j + 1 + k * 4)]);
          traps[k].state = arr[(j + 3 + k * 4)];
        }
        j = j + 20;

        for (int k = 0; k < 3; k++) {
          towers[k].level = arr[(j++)];
          // This reverses the four base-100 parts written by saveSlot, highest part at j+3.
          towers[k].exp = (arr[(j + 3)] * 1000000 + arr[(j + 2)] * 10000 + arr[(j + 1)] * 100 + arr[j]);
          j += 4;
          for (int m = 0; m < 10; m++) {
            towers[k].skills[m] = arr[(j++)];
          }
          for (int m = 0; m < 6; m++) {
            towers[k].equips[m] = arr[(j++)];
          }
        }
        consumeCounter = arr[(j++)];
        turnFlag = arr[(j++)];
        for (int k = 0; k < 3; k++) {
          units[k].level = arr[(j++)];
          units[k].marked = arr[(j++)];
          units[k].active = arr[(j++)];
        }
        for (int k = 0; k < 200; k++) {
          skillFlags[k] = (arr[(j + k)] == 1);
        }
        arr = localRecordStore.getRecord(2);
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arr));
        saveData = localDataInputStream.readUTF();
        System.out.println(saveData);
        int k = saveData.indexOf("-");
        // With no '-' or a leading '-', infoText and playerTitle keep their previous values.
        if (k > 0) {
          infoText = saveData.substring(0, k);
          playerTitle = saveData.substring(k + 1);
        }
      } catch (IOException localIOException) {
        // A read failure switches to screen 15, which paint draws with drawOverwriteMenu.
        gameState = 15;
        repaint();
        if (hasError) {
          errorTimer = -1000;
        }
      } catch (RecordStoreException localRecordStoreException) {
      } finally {
        try {
          if (localRecordStore != null)
            localRecordStore.closeRecordStore();
        } catch (RecordStoreException localRecordStoreException1) {
        }
      }
    }
  }

  protected void paint(Graphics paramGraphics)
  {
    paramGraphics.setFont(font);

    switch (gameState)
    {
    case 12:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 320, 240);

      paramGraphics.drawImage(this.background, 160, 120, 3);
      break;
    case 11:
      paramGraphics.drawImage(this.background, 0, 0, 20);
      paramGraphics.drawImage(this.icon, 160, 225, 40);
      // Anchor 40 puts the icon left of x=160 and this mirrored copy (transform 2) right of it,
      // giving a symmetric pair.
      paramGraphics.drawRegion(this.icon, 0, 0, this.icon.getWidth(), this.icon.getHeight(), 2, 160, 225, 36);
      paramGraphics.drawImage(this.bgImage, 160, 225 - (tick2 % 2 == 0 ? 28 : 29), 33);
      // Transform 1 flips the image vertically below the baseline. Both offsets step by one pixel
      // as tick2 alternates parity.
      paramGraphics.drawRegion(this.bgImage, 0, 0, this.bgImage.getWidth(), this.bgImage.getHeight(), 1, 160, 225 + (tick2 % 2 == 0 ? 2 : 3), 17);

      paramGraphics.setClip(130, 204, 60, 16);
      // The clip shows one 16-pixel row of the image, picked by level2. With level2 = 2 the image
      // starts at y = 172, so its third row lies in the clip.
      paramGraphics.drawImage(this.backgroundImg, 160, 204 - level2 * 16, 17);

      break;
    case 16:
      drawSoundMenu(paramGraphics);
      break;
    case 13:
      drawSaveMenu(paramGraphics);
      break;
    case 14:
      drawLoadMenu(paramGraphics);
      break;
    case 17:
      drawSlotList(paramGraphics);
      break;
    case 18:
      drawRecords(paramGraphics);
      break;
    case 15:
      drawOverwriteMenu(paramGraphics);
      break;
    case 19:
      drawFail(paramGraphics);
      break;
    case 20:
      drawSoundPrompt(paramGraphics);
      break;
    case 1:
      // While skipCounter is false, each paint in states 1 and 2 counts up isBusy. The third count
      // and every later one calls handleStall.
      if (!skipCounter) {
        isBusy = (byte)(isBusy + 1);
        if (isBusy > 2) {
          handleStall();
        }
      }
      renderState(paramGraphics);
      processQueue();
      break;
    case 2:
      if (!skipCounter) {
        isBusy = (byte)(isBusy + 1);
        if (isBusy > 2) {
          handleStall();
        }
      }
      Battle.paintBattle(paramGraphics);
      break;
    case 30:
      drawTransition(paramGraphics);
    }

    if (clock.visible) {
      clock.draw(paramGraphics);
    }
  }

  public void clearButtons() {
    this.actions = null;
  }

  void processQueue() {
    // Runs at most once every 15 seconds. If occupancy is nonzero the timestamp is left alone, so
    // the queue is retried on the next paint.
    if (System.currentTimeMillis() - lastRenderTime <= 15000L) return;
    if (occupancy == 0) {
      lastRenderTime = System.currentTimeMillis();
      if (selectedIndex2 > -1) {
        // The loop is inclusive, so actors 0 through selectedIndex2 each get one addEffect before
        // the index is reset to -1.
        for (int i = 0; i <= selectedIndex2; i++) {
          addEffect(actors[i]);
        }
        selectedIndex2 = -1;
      }
    }
  }

  void drawSoundPrompt(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 320, 240);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 320, 240);

    paramGraphics.setColor(16777215);
    paramGraphics.drawString("是否开启声音", 160, 100, 17);

    paramGraphics.drawString("是", 0, 240, 36);
    paramGraphics.drawString("否", 320, 240, 40);
  }

  public void drawFail(Graphics paramGraphics) {
    // The image is loaded once and kept. If loading throws, buttonImg stays null and loading is
    // tried again on the next paint.
    if (this.buttonImg == null) {
      try {
        this.buttonImg = Image.createImage("/fail.png");
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    }
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 320, 240);
    paramGraphics.drawImage(this.buttonImg, 160, 70, 17);
  }

  public void drawSoundMenu(Graphics paramGraphics)
  {
    // Panel drawing uses offset coordinates. The translate is undone before the text, which is
    // placed in screen coordinates.
    paramGraphics.translate(72, 16);
    drawBackground(paramGraphics);

    drawPanel(paramGraphics);

    paramGraphics.translate(-72, -16);

    paramGraphics.setColor(7945493);
    paramGraphics.drawString(new StringBuffer().append("音乐:    ").append(soundOn ? "开" : "关").toString(), 160, 110, 17);
  }

  void drawSlotList(Graphics paramGraphics) {
    paramGraphics.translate(72, 16);
    drawBackground(paramGraphics);

    drawPanel(paramGraphics);

    battleMenu.drawFrame(paramGraphics, 10, 88, 6, 17, false);

    paramGraphics.setColor(12613951);
    paramGraphics.fillRect(13, 80, 150, 1);
    paramGraphics.setColor(14794102);
    paramGraphics.fillRect(13, 81, 150, 1);

    paramGraphics.setColor(12613951);
    paramGraphics.fillRect(13, 134, 150, 1);
    paramGraphics.setColor(14794102);
    paramGraphics.fillRect(13, 135, 150, 1);

    for (int i = 0; i < 3; i++) {
      // Rows are 54 pixels apart; the level byte decides whether a slot shows details or the empty
      // text.
      if (this.levels[i] > 0) {
        drawOutlinedString(paramGraphics, new StringBuffer().append("主角等级 : ").append(this.levels[i]).toString(), 88, 32 + 54 * i, 17, 14794359, 3674113);

        drawOutlinedString(paramGraphics, new StringBuffer().append("时间 : ").append(this.saveLabels[i]).toString(), 88, 52 + 54 * i, 17, 14794359, 3674113);
      } else {
        drawOutlinedString(paramGraphics, "暂无记录", 88, 37 + 54 * i, 17, 14794359, 3674113);
      }

    }

    drawSlotFrame(paramGraphics, this.selectedSlot);

    paramGraphics.translate(-72, -16);
  }

  void drawSlotFrame(Graphics paramGraphics, byte paramByte) {
    // The frame is drawn from four corner pieces around a 152 by 53 box. The closing translate
    // must match this one exactly.
    paramGraphics.translate(11, 27 + 54 * paramByte);

    battleMenu.drawFrame(paramGraphics, 31, 0, 0, 0, false);
    battleMenu.drawFrameTransformed(paramGraphics, 31, 152, 53, 40, 3);
    battleMenu.drawFrameTransformed(paramGraphics, 31, 0, 53, 36, 1);
    battleMenu.drawFrameTransformed(paramGraphics, 31, 152, 0, 24, 2);

    battleMenu.drawFrame(paramGraphics, 32, 7, 0, 0, false);
    battleMenu.drawFrameTransformed(paramGraphics, 32, 7, 53, 36, 3);

    battleMenu.drawFrame(paramGraphics, 33, 0, 7, 0, false);
    battleMenu.drawFrameTransformed(paramGraphics, 33, 152, 7, 24, 2);

    paramGraphics.translate(-11, -(27 + 54 * paramByte));
  }

  void drawSlotDetails(Graphics paramGraphics)
  {
    for (byte b1 = 0; b1 < 3; b1 = (byte)(b1 + 1)) {
      // Only units with active == 1 are listed. activateSlot is the only shown code that sets it.
      if (units[b1].active != 1) {
        continue;
      }
      drawSlotHeader(paramGraphics, b1);

      int i = 60;
      int j = 39;

      int k = 103;
      int m = 7;
      for (int n = 0; n < 3; n++) {
        paramGraphics.setColor(14794359);
        paramGraphics.fillRect(i, j + n * 15 + 54 * b1, k, m);
      }
      drawNumber(paramGraphics, 1, i + 3, j - 3 + 0 + 54 * b1);
      drawTag(paramGraphics, 3, i + 3, j - 3 + 15 + 54 * b1);
      drawNumber(paramGraphics, 0, i + 3, j - 3 + 30 + 54 * b1);

      drawNumber(paramGraphics, units[b1].level, i + 45, j + 4 + 54 * b1);
      drawIntNumber(paramGraphics, units[b1].power, i + 52, j + 4 + 15 + 54 * b1);

      if (units[b1].level < 10)
        drawNumber(paramGraphics, 3, i + 36, j - 6 + 30 + 54 * b1);
      else {
        drawNumber(paramGraphics, 2, i + 36, j - 6 + 30 + 54 * b1);
      }
      if (units[b1].marked == 1)
        battleMenu.drawFrameAt(paramGraphics, 51, 96, 29 + 54 * b1);
    }
  }

  void drawSlotHeader(Graphics paramGraphics, byte paramByte)
  {
    battleMenu.drawFrameAt(paramGraphics, GameData.portraitFrames[paramByte], 13, 32 + 54 * paramByte);
    battleMenu.drawFrameAt(paramGraphics, 55, 13, 48 + 54 * paramByte);

    // The animation is chosen only while it is null. Level 10 picks variant 3, and a later level
    // change keeps the one already loaded.
    if (units[paramByte].anim == null)
    {
      if (units[paramByte].level == 10)
        units[paramByte].loadAnim((byte)3, paramByte);
      else
        units[paramByte].loadAnim((byte)2, paramByte);
    }

    units[paramByte].anim.x = 45;
    units[paramByte].anim.y = (70 + 54 * paramByte);

    units[paramByte].anim.draw(paramGraphics);
    units[paramByte].anim.nextFrame();
  }
}
