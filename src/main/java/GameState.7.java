import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable, Texts, GameData {
  static Sprite[] sprites;
  static Unit[] enemyGroups;
  static Vector effects2 = new Vector();
  static Item[] items;
  static Equip[] equipDefs;
  static Skill[] skills;
  static BattleMenu battleMenu;
  static byte bonusFlag = Byte.parseByte("0");
  static Slot slots[] = new Slot[3];
  static byte selectedIndex2 = Byte.parseByte("-1");
  static Inventory bag;
  static Inventory board;
  static Effect[] effects = new Effect[5];
  static Hero[] heroes = new Hero[3];
  /**
   * Indexed by activeRole: role 0 takes class 1, role 1 class 3, role 2 class 2.
   */
  public static final int[] classIds = new int[] { 1, 3, 2 };
  public static AnimData animLoader;
  public static AnimSprite animator;
  public static Image[] icons;
  public static byte[] mapData;
  public static byte[] buffer;
  public static CharStats[] enemies;
  public boolean showHelp = false;
  public static String[] menuLabels = new String[] { "简介", "操作", "关于" };
  public String[] labels2;
  public String[] descriptions;
  public static MapLayer[] layouts;
  static byte dirX;
  static byte animTick2;
  static byte dirFlag;
  public static String infoText;
  public static String playerTitle;
  public static byte busy;
  byte cursorRow;
  static byte tick2;
  public static byte count;
  static byte level;
  public static byte gold;
  public static byte actionCount;
  static byte level2;
  public static short score;
  static byte fadeLevel;
  static byte cursorLimit;
  public byte focusIndex;
  public byte enemyIndex;
  byte chosenIndex;
  byte modeA;
  byte modeB;
  byte gridIndex;
  static byte screenId = Byte.parseByte("1");
  static byte subMode = Byte.parseByte("0");
  static byte selectedIndex;
  byte bankA;
  byte altCount;
  byte[] altIcons;
  byte[] altLevels;
  static Image digitImage;
  static byte digitWidth = Byte.parseByte("5");
  static byte digitHeight = Byte.parseByte("7");
  public static String lastText = "";
  public static int screenX;
  public static int screenY;
  public static byte fontSize;
  /**
   * Full-screen text clip. drawOutlinedText and drawWrappedText apply it on every call.
   */
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 320;
  public static int clipHeight = 240;
  byte currentHero;
  byte activeHero;
  byte activeRole;
  static boolean debug = false;
  static byte lastSlot;
  static Dialog dialog = new Dialog();
  /**
   * Proportional, plain, small. drawWrappedText measures line widths with it.
   */
  public static final Font bigFont = Font.getFont(64, 0, 8);

  public static boolean soundOn;

  void drawHeader(Graphics paramGraphics)
  {
    paramGraphics.setColor(14794102);
    paramGraphics.fillRect(13, 54, 151, 1);
    // A null infoText hides both the title and playerTitle.
    if (infoText != null) {
      drawOutlinedText(paramGraphics, infoText, 88, 50, 65, 14794359, 3674113);
      drawWrappedText(paramGraphics, playerTitle, 16, 58, 0, 14794359, 3674113, 145);
    }
  }

  void drawHeroPanel(Graphics paramGraphics) {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("派出").append(Texts.slotNames[this.activeHero]).append("精灵参与战斗");
    drawOutlinedText(paramGraphics, localStringBuffer.toString(), 88, 23, 65, 14794359, 3674113);

    // Four rows 20 pixels apart. Row b is highlighted from y 32 + 20b to 48 + 20b, with its rule
    // at 48 + 20b.
    byte[] arrayOfByte = slots[this.activeHero].skillIds;
    for (byte b = 0; b < 4; b = (byte)(b + 1)) {
      if ((subMode == 1) && (b == selectedIndex)) {
        paramGraphics.setColor(10183994);
        paramGraphics.fillRect(42, 20 * b + 48 - 16, 118, 16);
        StringBuffer localStringBuffer2 = new StringBuffer();
        // The description shows only for the selected row in sub-mode 1, and not for negative ids
        // or the empty marker 100.
        if ((arrayOfByte[selectedIndex] >= 0) && (arrayOfByte[selectedIndex] != 100)) {
          localStringBuffer2.append(skills[arrayOfByte[selectedIndex]].description);
          drawWrappedText(paramGraphics, localStringBuffer2.toString(), 16, 118, 0, 14794359, 3674113, 144);
        }
      }
      drawHighlight(paramGraphics, 18, 20 * b + 32);

      paramGraphics.setColor(6040576);
      paramGraphics.fillRect(42, 20 * b + 48, 118, 1);

      // 100 marks an empty skill slot
      if (arrayOfByte[b] < 100) {
        drawSkillIcon(paramGraphics, arrayOfByte[b], 18, 20 * b + 32);
        drawOutlinedText(paramGraphics, skills[arrayOfByte[b]].name, 53, 20 * b + 48 - 1, 68, 14794359, 3674113);
      }
    }

    paramGraphics.setColor(14794102);
    paramGraphics.fillRect(13, 115, 151, 1);
  }

    void drawCursor(Graphics paramGraphics, byte paramByte, int paramInt1, int paramInt2){
        paramGraphics.setColor(0x00FF0000);
        // Seven cells per row, 20 pixels apart, with rows 18 pixels apart and scrolled up by bankA
        // rows. Index 15 with bankA 1 sits at column 1, row 1: x + 20, y + 18.
        paramGraphics.drawRect((paramInt1 + (20 * (paramByte % 7))), (paramInt2 + (18 * ((paramByte / 7) - bankA))), 17, 17);
    }
      
      // Moves forward in a wrapping list, scrolling the three-line window kept in lastSlot
      byte nextIndex(byte paramByte1, byte paramByte2){
        // Reaching the bottom row of the three-line window scrolls it. From the last item both the
        // index and the window wrap to 0. With 6 items, index 5 and lastSlot 3 give index 0 and
        // lastSlot 0.
        if (paramByte1 == lastSlot + 3 - 1){
          if (paramByte1 == paramByte2 - 1){
              lastSlot = ((byte) (0));
          }
          else{
              lastSlot += 1;
          }
        }
        if (++paramByte1 == paramByte2){
            paramByte1 = ((byte) (0));
        }
        return ((byte) (paramByte1));
      }
      
      // Moves backward in a wrapping list, scrolling the three-line window kept in lastSlot
      byte prevIndex(byte paramByte1, byte paramByte2){
        // Wrapping back from index 0 moves the window to the last three items, so paramByte2 must
        // be at least 3. With 6 items, index 0 becomes 5 and lastSlot becomes 3.
        if (paramByte1 == lastSlot){
          if (lastSlot == 0){
              lastSlot = ((byte) (paramByte2 - 3));
          }
          else{
              lastSlot -= 1;
          }
        }
        if (--paramByte1 == -1){
            paramByte1 = ((byte) (paramByte2 - 1));
        }
        return ((byte) (paramByte1));
      }
      
      void navigateDown(){
        byte b = getScreenKind();
        if (b == 0)
            screenId = nextIndex(screenId, ((byte) (6)));
        else if (b == 1){
          if (++screenId == 13){
              screenId = ((byte) (11));
          }
        }
      }
      
      void navigateUp(){
        byte b = getScreenKind();
        if (b == 0)
            screenId = prevIndex(screenId, ((byte) (6)));
        else if (b == 1){
          if (--screenId < 11){
              screenId = ((byte) (12));
          }
        }
      }
      
      /**
       * 0 is a top-level screen moved through as a six-entry wrapping list. 1 is the pair 11 and
       * 12, which up and down flip between. 2 is any other screen, where up and down do nothing.
       */
      byte getScreenKind(){
        if (screenId < 10){
            return ((byte) (0));
        }
        if ((screenId == 11) || (screenId == 12) || (screenId == 3)){
            return ((byte) (1));
        }
        return ((byte) (2));
      }
      
      void returnToParent(){
        lastSlot = ((byte) (0));
        // Each child screen returns to the screen that opened it. Ids not listed stay as they are.
        if ((screenId == 11) || (screenId == 12))
            screenId = ((byte) (0));
        else if ((screenId == 111) || (screenId == 101))
            screenId = ((byte) (11));
        else if (screenId == 112)
            screenId = ((byte) (12));
        else if (screenId == 21)
            screenId = ((byte) (1));
        else if (screenId == 31)
            screenId = ((byte) (2));
        else if (screenId == 41)
            screenId = ((byte) (3));
        // Puts the selected top-level entry on the last visible row. screenId 3 gives lastSlot 1,
        // screenId 5 gives 3, and 0 to 2 give 0.
        if (screenId < 10)
            lastSlot = ((byte) (Math.max(0, ((screenId - 3) + 1))));
      }
      
      void confirmSelection(){
        // activeHero is set from selectedIndex for every screen, so case 2 reads bag.ids at the
        // selected index.
        activeHero = selectedIndex;
        lastSlot = ((byte) (0));
        switch (screenId){
          case 0:
              screenId = ((byte) (11));
              activeRole = selectedIndex;
              break;
          case 1:
              if ((selectedIndex < board.count) && (board.ids[selectedIndex] >= 0)){
                screenId = ((byte) (21));
                currentHero = board.ids[selectedIndex];
              }
              break;
          case 2:
              if (selectedIndex < bag.count){
                if (items[bag.ids[activeHero]].type == 4){
                    screenId = ((byte) (51));
                }
                else
                    screenId = ((byte) (31));
              }
              else if (isUnlocked(selectedIndex))
                screenId = ((byte) (31));
              break;
          case 3:
              if (slots[selectedIndex].owned == 1){
                screenId = ((byte) (41));
              }
              else
                showMessage("并未获得此精灵！");
              break;
          case 11:
              // -1 marks an empty equipment slot, and only empty slots open a chooser.
              if (heroes[activeRole].equipment[selectedIndex] == -1){
                if (selectedIndex < 5){
                  screenId = ((byte) (111));
                  // Candidates are built before selectedIndex is reset, because it still names the
                  // equipment slot being filled.
                  buildCandidates(selectedIndex);
                  selectedIndex = ((byte) (0));
                }
                else{
                  screenId = ((byte) (101));
                  selectedIndex = ((byte) (21));
                }
              }
              else{
                dialog.show(null, Texts.slotFilledText);
              }
              break;
          case 101:
              if (isUnlocked(selectedIndex)){
                handleSelect();
              }
              break;
          case 111:
              if (selectedIndex < altCount){
                currentHero = altIcons[selectedIndex];
                handleSelect();
              }
              break;
        }
      }
      
      public void buildCandidates(int paramInt)
      {
        altCount = 0;
        altIcons = new byte[0];
        altLevels = new byte[0];
        if (board.ids != null) {
          for (int i = 0; i < board.count; i++) {
            byte b = board.ids[i];
            if (b >= 0) {
              Equip localEquip = equipDefs[b];
              // Slot 0 also filters by class. heroClass 0 fits every role; otherwise it must equal
              // classIds[activeRole].
              if ((localEquip.slot == paramInt) && ((paramInt != 0) || (localEquip.heroClass == 0) || (localEquip.heroClass == classIds[activeRole]))) {
                // altIcons and altLevels grow by one entry per match and stay parallel, so index n
                // in both comes from the same board entry. An empty board leaves altCount 0 and
                // both arrays empty.
                byte[] arrayOfByte1 = new byte[altIcons.length + 1];
                System.arraycopy(altIcons, 0, arrayOfByte1, 0, altIcons.length);
                arrayOfByte1[(arrayOfByte1.length - 1)] = board.ids[i];
                altIcons = arrayOfByte1;

                byte[] arrayOfByte2 = new byte[altLevels.length + 1];
                System.arraycopy(altLevels, 0, arrayOfByte2, 0, altLevels.length);
                arrayOfByte2[(arrayOfByte2.length - 1)] = board.amounts[i];
                altLevels = arrayOfByte2;

                altCount = ((byte)(altCount + 1));
              }
            }
          }
        }
      }
      
      /**
       * Screens not listed give 0. 98 matches the board's capacity, and 3 matches the length of
       * slots.
       */
      byte getHintCode(){
        byte b = ((byte) (0));
        switch (screenId){
          case 0:
          case 21:
          case 31:
              b = count;
              break;
          case 1:
          case 111:
              b = 98;
              break;
          case 2:
          case 101:
              b = 28;
              break;
          case 3:
          case 51:
              b = 3;
              break;
          case 5:
              b = 6;
              break;
          case 11:
              b = 6;
              break;
          case 12:
              b = 10;
              break;
          case 41:
              b = 4;
              break;
          case 112:
              b = 3;
              break;
        }
        return b;
      }
      
      void loadItems(){
        try{
          // The first byte is the record count, read signed, so more than 127 records fail. Any
          // read error is printed and swallowed, which leaves items null and bag unset, and
          // initGame needs bag.
          InputStream localInputStream = getClass().getResourceAsStream("/item.bin");
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          byte b = localDataInputStream.readByte();
          items = new Item[b];
          for (int i = 0; i < b; i++){
            items[i] = new Item();
            items[i].load(localDataInputStream);
          }
          localInputStream.close();
          bag = new Inventory(14);
        }
        catch (Exception localException){
          localException.printStackTrace();
        }
      }
      
      void loadEquips(){
        try{
          // Same layout as item.bin. The board (98 entries, equip mode) is created only after a
          // full read.
          InputStream localInputStream = getClass().getResourceAsStream("/equip.bin");
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          byte b = localDataInputStream.readByte();
          equipDefs = new Equip[b];
          for (int i = 0; i < b; i++){
            equipDefs[i] = new Equip();
            equipDefs[i].load(localDataInputStream);
          }
          localInputStream.close();
          board = new Inventory(98);
          board.equipMode = true;
        }
        catch (Exception localException){
          localException.printStackTrace();
        }
      }
      
      void loadSkills(){
        try{
          // Same layout; on failure skills stays null.
          InputStream localInputStream = getClass().getResourceAsStream("/skill.bin");
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          byte b = localDataInputStream.readByte();
          skills = new Skill[b];
          for (int i = 0; i < b; i++){
            skills[i] = new Skill();
            skills[i].load(localDataInputStream);
          }
          localInputStream.close();
        }
        catch (Exception localException){
          localException.printStackTrace();
        }
      }
      
      void initSkillSlots(){
        for (int i = 0; i < 5; i++)
            effects[i] = new Effect(((byte) (i)));
      }
      
      void initHeroes(){
        for (int i = 0; i < 3; i++)
            slots[i] = new Slot(((byte) (i)));
      }
      
      void loadEnemies(){
        try{
          InputStream localInputStream = getClass().getResourceAsStream("/enemy.bin");
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          byte b = localDataInputStream.readByte();
          enemies = new CharStats[b];
          for (int i = 0; i < b; i++){
            enemies[i] = new CharStats();
            enemies[i].load(localDataInputStream);
            // Each record is initialised right after its own load.
            enemies[i].init();
          }
          localInputStream.close();
        }
        catch (Exception localException){
          localException.printStackTrace();
        }
      }
      
      void loadRoles() throws IOException {
        for (int i = 0; i < 3; i++){
            // The heroes are created before the image and animation load, so a failure there still
            // leaves all three heroes.
            heroes[i] = new Hero(((byte) (i)));
        }
        icons = new Image[1];
        icons[0] = Image.createImage("/mainRole.png");
        animLoader = new AnimData();
        animLoader.load("/mainRole.anim");
        animator = new AnimSprite(animLoader, icons);
      }
      
      void drawBackground(Graphics paramGraphics){
        // This clip is relative to the translation already set by paintMain or paintMenu.
        paramGraphics.setClip(0, 0, 176, 208);
        int i = 0;
        int j = 0;
        paramGraphics.setColor(14994298);
        paramGraphics.fillRect(0, 0, 176, 208);
        byte b1 = ((byte) (battleMenu.frameWidth(9)));
        byte b2 = ((byte) (battleMenu.frameHeight(9)));
        battleMenu.drawFrame(paramGraphics, 5, b1, 0, 0, false);
        battleMenu.drawFrame(paramGraphics, 5, b1, 208, 36, 3);
        battleMenu.drawFrame(paramGraphics, 6, 0, b2, 0, false);
        battleMenu.drawFrame(paramGraphics, 6, 0, b2 + 109, 0, false);
        battleMenu.drawFrame(paramGraphics, 6, 176, b2, 24, 2);
        battleMenu.drawFrame(paramGraphics, 6, 176, b2 + 109, 24, 2);
        battleMenu.drawFrame(paramGraphics, 9, 0, 0, 0, false);
        battleMenu.drawFrame(paramGraphics, 9, 176, 208, 40, 3);
        battleMenu.drawFrame(paramGraphics, 9, 0, 208, 36, 1);
        battleMenu.drawFrame(paramGraphics, 9, 176, 0, 24, 2);
        battleMenu.drawFrame(paramGraphics, 1, 0, 208, 36, false);
        battleMenu.drawFrame(paramGraphics, 2, 176, 208, 40, false);
      }
      
      void drawPanel(Graphics paramGraphics){
        paramGraphics.setColor(16246985);
        paramGraphics.fillRect(11, 28, 155, 162);
        battleMenu.drawFrame(paramGraphics, 8, 9, 26, 0, false);
        battleMenu.drawFrame(paramGraphics, 8, 166, 190, 40, 3);
        battleMenu.drawFrame(paramGraphics, 8, 9, 190, 36, 1);
        battleMenu.drawFrame(paramGraphics, 8, 166, 26, 24, 2);
        // Inner frames use coordinates relative to the panel's top-left at (9, 26). This is undone
        // before the bottom frames are drawn.
        paramGraphics.translate(9, 26);
        byte b1 = ((byte) (battleMenu.frameWidth(8)));
        byte b2 = ((byte) (battleMenu.frameHeight(8)));
        paramGraphics.setClip(b1, 0, 157 - b1 * 2, 164);
        battleMenu.drawFrame(paramGraphics, 4, b1, 0, 0, false);
        battleMenu.drawFrame(paramGraphics, 4, b1, 164, 36, 3);
        paramGraphics.setClip(0, 0, 320, 240);
        battleMenu.drawFrame(paramGraphics, 3, 0, b2, 0, false);
        battleMenu.drawFrame(paramGraphics, 3, 9 + 135 + 13, b2, 24, 2);
        paramGraphics.translate(-9, -26);
        paramGraphics.setClip(0, 0, 320, 240);
        battleMenu.drawFrame(paramGraphics, 1, 0, 208, 36, false);
        battleMenu.drawFrame(paramGraphics, 2, 72 + 104, 208, 40, false);
      }
      
      void drawLabelBar(Graphics paramGraphics){
        int i = numberWidth(score);
        // Centres the bar on x 88, the middle of the 176-pixel area. With a number width of 24,
        // the frame starts at 71 and the number's right edge is at 105.
        battleMenu.drawFrame(paramGraphics, 44, 88 - (i + 10 >> 1), 206, 36, false);
        drawSmallNumber(paramGraphics, score, 88 + (i + 10 >> 1), 207);
      }
      
      public static void drawOutlinedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5){
        // The clip comes from clipX to clipHeight on every call and replaces any clip set on the
        // Graphics, so narrow it with setTextClip. The outline colour goes down first at four
        // one-pixel offsets, and the fill colour goes last, on top.
        paramGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        paramGraphics.setColor(paramInt4);
        paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, paramInt3);
        paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, paramInt3);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, paramInt3);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
        paramGraphics.setColor(paramInt5);
        paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
      }
      
      public static void setTextClip(int paramInt1, int paramInt2, int paramInt3, int paramInt4){
        clipX = paramInt1;
        clipY = paramInt2;
        clipWidth = paramInt3;
        clipHeight = paramInt4;
      }
      
      // Draws wrapped text that scrolls upward once it is taller than the box
      public static void drawScrollText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7){
        // Only a different string restarts the scroll, so the same text redrawn each frame keeps
        // its position. fontSize counts the first 10 calls as a pause before any movement.
        if (!lastText.equals(paramString)){
          lastText = paramString;
          screenX = paramInt2;
          fontSize = ((byte) (0));
        }
        setTextClip(paramInt1, paramInt2, paramInt6, paramInt7);
        drawWrappedText(paramGraphics, paramString, paramInt1, screenX, paramInt3, paramInt4, paramInt5, paramInt6);
        // The shared text clip goes back to full screen so later text isn't cut to this box.
        setTextClip(0, 0, 320, 240);
        if (fontSize < 10){
            fontSize += 1;
        }
        else if (screenY > paramInt7){
          screenX -= 2;
          if (screenX < paramInt2 - screenY){
              screenX = paramInt2 + paramInt7 + 4;
          }
        }
      }
      
      // Breaks lines at '^' or when the line gets wider than the given width
      public static void drawWrappedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6){
        paramGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int i = 0;
        int j = 0;
        // screenY ends as the total height drawn, 20 pixels per line. drawScrollText reads it
        // right after this call.
        screenY = 0;
        // The trailing '^' flushes the last line, so text without any marker is still drawn.
        paramString = new StringBuffer().append(paramString).append("^").toString();
        for (int k = 0; k < paramString.length(); k++){
          boolean bool = paramString.charAt(k) == '^';
          if (bool) {
            j = k;
          }
          // A line breaks before the character that makes it wider than paramInt6, and that
          // character starts the next line. Width is measured with bigFont.
          int m = bigFont.stringWidth(paramString.substring(i, k + 1)) > paramInt6 ? 1 : 0;
          if ((m != 0) || (bool)){
            if (m != 0) {
              j = k;
            }
            drawOutlinedText(paramGraphics, paramString.substring(i, j), paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
            paramInt2 += 20;
            screenY += 20;
            if (bool) {
              i = j + 1;
            } else{
              i = j;
            }
          }
        }
      }
      
      void paintMain(Graphics paramGraphics){
        // Moves the 176 by 208 layout to the middle of the 320 by 240 screen: (320 - 176) / 2 = 72
        // and (240 - 208) / 2 = 16.
        paramGraphics.translate(72, 16);
        drawBackground(paramGraphics);
        drawPanel(paramGraphics);
        drawLabelBar(paramGraphics);
        paintMenuTabs(paramGraphics);
        paintScreen(paramGraphics);
        // The translation is undone before the dialog so it paints in screen coordinates.
        paramGraphics.translate(-72, -16);
        if (debug){
            drawMessage(paramGraphics);
        }
        if (dialog.visible){
            dialog.paint(paramGraphics);
        }
      }
      
      void paintMenu(Graphics paramGraphics){
        paramGraphics.translate(72, 16);
        drawBackground(paramGraphics);
        for (int i = 0; i < 7; i++) {
          // gold is the highlighted row among seven rows 23 pixels apart.
          if (i == gold) {
            paramGraphics.setColor(10183994);
            paramGraphics.fillRect(20, 23 * i + 46 - 20, 136, 20);
          }
          paramGraphics.setColor(6040576);
          paramGraphics.fillRect(20, 23 * i + 46, 136, 1);
          // Row 3 shows the sound setting with a suffix taken from soundOn.
          if (i == 3)
            if (!soundOn)
              drawOutlinedText(paramGraphics, GameData.menuItems[i] + "关", 88, 23 * i + 46, 33, 14794359, 3674113);
            else
              drawOutlinedText(paramGraphics, GameData.menuItems[i] + "开", 88, 23 * i + 46, 33, 14794359, 3674113);
          else {
            drawOutlinedText(paramGraphics, GameData.menuItems[i], 88, 23 * i + 46, 33, 14794359, 3674113);
          }
        }
        paramGraphics.translate(-72, -16);
      }
      
      void initGame(){
        // Expects bag, board, effects, heroes, slots and layouts[0] to be created already. Items 0
        // to 7 are added twice each, then 12 and 13.
        for (int i = 0; i < 8; i++) {
          bag.add((byte)i);
          bag.add((byte)i);
        }

        bag.add((byte) 12);
        bag.add((byte) 13);

        // Adds board ids 0 to 69, within its 98 capacity. buildCandidates indexes equipDefs by
        // these ids, so at least 70 equipment records are needed.
        for (int i = 0; i < 70; i++) {
          board.add((byte)i);
        }

        effects[0].owned = 1;
        effects[1].owned = 1;
        effects[2].owned = 1;
        effects[3].owned = 1;
        effects[4].owned = 1;
        for (int i = 0; i < 5; i++) {
          effects[i].setLevel((byte)4);
        }

        heroes[0].setLevel((byte)3);
        heroes[1].setLevel((byte)4);
        heroes[2].setLevel((byte)2);

        heroes[0].setEnergy((byte)90);
        heroes[1].setEnergy((byte)90);
        heroes[2].setEnergy((byte)90);

        // Each hero gets its own block of four skill ids: 0-3, 4-7 and 8-11.
        for (int i = 0; i < 4; i++) {
          heroes[0].addSkill((byte)i);
        }

        for (int i = 0; i < 4; i++) {
          heroes[1].addSkill((byte)(4 + i));
        }

        for (int i = 0; i < 4; i++) {
          heroes[2].addSkill((byte)(8 + i));
        }

        // count is what getHintCode returns for screens 0, 21 and 31.
        count = 3;
        slots[0].owned = 1;
        slots[1].owned = 1;
        slots[2].owned = 1;
        slots[0].setLevel((byte) 10);
        slots[1].setLevel((byte) 10);
        slots[2].setLevel((byte) 10);
        // Only the first slot starts deployed.
        slots[0].deployed = 1;

        dirFlag = 4;
        layouts[0].offsetX = 384;
        layouts[0].offsetY = 336;
      }
      
      // Draws "paramInt1/paramInt2" right-aligned at paramInt3
      static void drawNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4){
        // b counts digit positions leftward from the right edge at paramInt3, each digitWidth
        // wide. For 45 over 120 at x 100 with width 5: 0 at 100, 2 at 95, 1 at 90, frame 40 at 85,
        // then 5 at 80 and 4 at 75.
        byte b = ((byte) (0));
        if (paramInt2 == 0){
          drawDigit(paramGraphics, ((byte) (0)), paramInt3, paramInt4);
          b++;
        }
        else{
          // Negative values draw no digits here or in the other number helpers.
          while (paramInt2 > 0){
            drawDigit(paramGraphics, ((byte) (paramInt2 % 10)), paramInt3 - b * digitWidth, paramInt4);
            paramInt2 /= 10;
            b++;
          }
        }
        // drawDigit leaves its one-cell clip in place, so the clip is reset before the frame is
        // drawn and again at the end.
        paramGraphics.setClip(0, 0, 320, 240);
        battleMenu.drawFrame(paramGraphics, 40, paramInt3 - b * digitWidth, paramInt4, 40, 0);
        b++;
        if (paramInt1 == 0){
          drawDigit(paramGraphics, ((byte) (paramInt1)), paramInt3 - b * digitWidth, paramInt4);
          b++;
        }
        else{
          while (paramInt1 > 0){
            drawDigit(paramGraphics, ((byte) (paramInt1 % 10)), paramInt3 - b * digitWidth, paramInt4);
            paramInt1 /= 10;
            b++;
          }
        }
        paramGraphics.setClip(0, 0, 320, 240);
      }
      
      /**
       * Right-aligned at paramInt1; a byte holds at most three digits.
       */
      void drawByteNumber(Graphics paramGraphics, byte paramByte, int paramInt1, int paramInt2){
        if (paramByte == 0){
          drawDigit(paramGraphics, ((byte) (0)), paramInt1, paramInt2);
          paramGraphics.setClip(0, 0, 320, 240);
          return;
        }
        byte b = ((byte) (0));
        while (paramByte > 0){
          drawDigit(paramGraphics, ((byte) (paramByte % 10)), paramInt1 - b * digitWidth, paramInt2);
          paramByte = ((byte) (paramByte / 10));
          b++;
        }
        paramGraphics.setClip(0, 0, 320, 240);
      }
      
      void drawIntNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3){
        if (paramInt1 == 0){
          drawDigit(paramGraphics, ((byte) (0)), paramInt2, paramInt3);
          paramGraphics.setClip(0, 0, 320, 240);
          return;
        }
        byte b = ((byte) (0));
        while (paramInt1 > 0){
          drawDigit(paramGraphics, ((byte) (paramInt1 % 10)), paramInt2 - b * digitWidth, paramInt3);
          paramInt1 /= 10;
          b++;
        }
        paramGraphics.setClip(0, 0, 320, 240);
      }
      
      // Clips one digit out of the digit strip image
      static void drawDigit(Graphics paramGraphics, byte paramByte, int paramInt1, int paramInt2){
        // The strip's right edge is placed 9 - d cells right of x, while the clip shows only the
        // cell just left of x. For a ten-cell strip laid out 0 to 9 from the left, that cell is
        // digit d. With width 5 and d = 3, the right edge goes to x + 30. The one-cell clip stays
        // set, so callers reset it afterwards.
        byte b = ((byte) (9 - paramByte));
        paramGraphics.setClip(paramInt1 - digitWidth, paramInt2 - digitHeight, digitWidth, digitHeight);
        paramGraphics.drawImage(digitImage, paramInt1 + digitWidth * b, paramInt2, 40);
      }

      void drawSmallNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3){
        if (paramInt1 == 0){
          drawCell(paramGraphics, ((byte) (0)), paramInt2, paramInt3);
          paramGraphics.setClip(0, 0, 320, 240);
          return;
        }
        byte b = ((byte) (0));
        while (paramInt1 > 0){
          drawCell(paramGraphics, ((byte) (paramInt1 % 10)), paramInt2 - b * 8, paramInt3);
          paramInt1 /= 10;
          b++;
        }
        paramGraphics.setClip(0, 0, 320, 240);
      }
}
