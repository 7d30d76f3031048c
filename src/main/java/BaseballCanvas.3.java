import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BaseballCanvas extends FullCanvas implements Runnable {
    public static GameloftBaseball2006 game;
    public static Image screenImage;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static Graphics graphics;
    public static boolean ready;
    public static Random random;
    public static int subPhase;
    public static int phase;
    public static byte[] rawData;
    public static int menuIndex;
    public static int ballCount;
    public static int outs;
    public static int inning;
    public static int halfCount;
    public static byte[] teamScores;
    public static String[] menuItems;
    public static String[][] labelTable;
    public static String titleText;
    public static byte[] teamChoices;
    public static int[] dataBuffer;
    public static byte[] teamStats = null;
    public static Image backgroundImage;
    public static int[] palette = new int[] {
        -32961, -32191, -31166, -29372, -27321, -26039, -23733, -22194, -20400
    };
    public static int[] frameCounts = new int[] { 5, 3, 3, 2, 2, 2, 3, 3, 5 };
    public static int cursorStep = 3;
    public static int fontSize = 64;
    public static int selectedOption;
    public static int batterIndex;
    public static byte[] teamDefaultStyles = null;
    public static int iterations;
    public static int frameCounter;
    public static int lastInput = -1;
    public static int timer;
    public static int totalCount;
    public static int stateTimer;
    public static int animFrame;
    public static byte[] dataBytes;
    public static boolean autoPlay;
    public static boolean menuDirty;
    public static String[] teamLabels;
    public static byte[] teamStyles = new byte[0x02];
    public static int homeTeam;
    public static int awayTeam;
    public static int ballSpin;
    public static int awayIndex;
    public static byte[] selectedTeams = new byte[] { 0x04, 0x18 };
    public static int crowdLevel;
    public static short scrollOffset;
    public static int[] drawArgs = new int[0x17];
    public static byte textStyle = -1;
    public static byte textSpacing = 0x03;
    public static byte textShade = 0x09;

    public static final void handleTeamSelect() {
      int yOffset = 0;
      // A single choice is moved down 30 pixels to sit in the middle.
      if (teamChoices.length == 1)
      {
        yOffset += 30;
      }
      // Static parts are drawn only when menuDirty is false. The labels and arrows below are
      // redrawn every frame because the arrows animate.
      if (!menuDirty)
      {
        drawHeader(313, 308);

        for (int i = 0; i < teamChoices.length; i++)
        {
          if (i > 0)
          {
            drawText(loadString(1692, 0), 64, 66 - 4, 2, 1, graphics);
          }
          drawText(menuItems[i], 64, 35 + 54 * i - 8 - 2 + yOffset, 2, 1, graphics);

          int offset = 10;
          drawTextLines(new StringBuffer().append(loadString(28, 0)).append("|").toString(), 64 - 10, 35 + 54 * i + offset + yOffset, 2, 1, false);
          drawText(new StringBuffer().append("").append(teamStats[teamChoices[i]]).toString(), 64 + 20, 35 + 54 * i + 10 + yOffset, 0, 0, graphics);
        }
        menuDirty = true;
      }
      drawSelectionArrows(labelTable[0][teamChoices[animFrame]], 64 - 1, 35 + 54 * animFrame + 1 + yOffset, 4, 4, 0xFFFFFF, 0xA00201, true, true, true);

      for (int i = 0; i < teamChoices.length; i++)
      {
        drawText(labelTable[0][teamChoices[i]], 64, 35 + 54 * i + yOffset, 2, 1, graphics);
      }

      // If both keys are held, right wins.
      boolean right = HasKey(3146368);
      boolean left  = HasKey(786472);
      if (right || left)
      {
        if (right)
        {
          teamChoices[animFrame]++;
          // Team indices wrap in both directions over labelTable[0].
          if (teamChoices[animFrame] >= labelTable[0].length)
          {
            teamChoices[animFrame] = 0;
          }
        }
        else
        {
          teamChoices[animFrame]--;
          if (teamChoices[animFrame] < 0)
          {
            teamChoices[animFrame] = (byte)(labelTable[0].length - 1);
          }
        }
        // Changing a team resets that slot's style to the team's default.
        teamStyles[animFrame] = teamDefaultStyles[teamChoices[animFrame]];
        menuDirty = false;
      }
      else if (HasKey(4227136))
      {
        saveSelection();
        // When dataBytes is present, confirm draws opponents and goes straight to phase 71.
        // Without it, the first confirm moves to the second slot and the second confirm goes to
        // phase 75.
        if (dataBytes != null)
        {
          drawText(loadString(1745, 0), 64, 100, 2, 1, graphics);
          boolean[] used = new boolean[30];
          // Marking the player's own team first keeps it out of the five picks.
          used[selectedTeams[0]] = true;

          // Pick five distinct opponents, never the player's own team
          for (int i = 0; i < 5; i++)
          {
            // random.nextInt() can be negative, so Math.abs of the remainder keeps each pick in
            // 0..29, which matches the size of used. A repeat is undone by i-- and redrawn. With
            // 30 teams and only 6 marked, the loop always finishes, but dataBytes must hold at
            // least 5 entries.
            dataBytes[i] = (byte) Math.abs(random.nextInt() % 30);
            if (!used[dataBytes[i]])
            {
              used[dataBytes[i]] = true;
            }
            else
            {
              i--;
            }
          }
          // The first random pick becomes the second side.
          selectedTeams[1] = dataBytes[0];
          stateTimer = 0;
          teamStyles[0] = teamDefaultStyles[selectedTeams[0]];
          teamStyles[1] = teamDefaultStyles[selectedTeams[1]];

          // ballSpin decides which side gets the +1 style. handlePlayerSelect reads a style's
          // parity to choose between its two labels.
          if (ballSpin == 0)
          {
            teamStyles[0] += 1;
          }
          else
          {
            teamStyles[1] += 1;
          }
          phase = 71;
        }
        else if (animFrame == 0)
        {
          animFrame = 1;
        }
        else
        {
          phase = 75;
        }
        menuDirty = false;
      }
      else if (HasKey(65536))
      {
        // Back from the first slot keeps the choice and leaves the menu. From the second slot it
        // returns to the first.
        if (animFrame == 0)
        {
          saveSelection();
          phase = 1;
          subPhase = 2;
        }
        else
        {
          animFrame = 0;
        }
        menuDirty = false;
      }
    }

    public static final void saveSelection() {
      selectedTeams[0] = teamChoices[0];
      // Without dataBytes the second team comes from the menu. With it, that slot is filled by the
      // random pick instead.
      if (dataBytes == null)
      {
        selectedTeams[1] = teamChoices[1];
      }
    }

    public static final void handlePlayerSelect() {
      boolean confirmed;
      // Confirm forces a full redraw, so this frame shows the loading text in place of the arrows
      // before the phase changes.
      if (confirmed = HasKey(4227136))
      {
        menuDirty = false;
      }
      if (!menuDirty)
      {
        drawHeader(313, 308);

        for (int i = 0; i < 2; i++)
        {
          drawText(menuItems[i],                             31 + 66 * i, 52, 2, 1, graphics);
          drawText(teamStyles[i] % 2 == 0 ? loadString(1695, 0) : loadString(1700, 0), 31 + 66 * i, 79, 2, 1, graphics);
        }
        menuDirty = true;
      }
      int xPos = 0;
      graphics.setColor(8820138);
      graphics.fillRect(0, 20, 128, 30);

      for (int i = 0; i < 2; i++)
      {
        drawArgs[3] = teamStyles[i];
        setPosition(dataBuffer, i == 0 ? 30 : 97, 40);
        updateAndDraw(dataBuffer, graphics);
        if (i == 0)
        {
          dataBuffer[4]--;
        }
        drawText(labelTable[0][teamChoices[i]], xPos + 31, 62, 2, 1, graphics);
        xPos += 66;
      }
      drawText(loadString(1692, 0), 64, 52, 2, 1, graphics);
      if (confirmed)
      {
        drawText(loadString(1745, 0), 64, 100, 2, 1, graphics);
      }
      else
      {
        drawSelectionArrows(loadString(1705, 0), 64 - 1, 101, 4, 4, 0xFFFFFF, 0xA00201, true, true, true);
        drawText(loadString(1705, 0), 64, 100, 2, 1, graphics);
      }
      // Step through the four odd/even combinations of both teams' styles
      if (HasKey(524320))
      {
        // Forward order is (even,even) → (even,odd) → (odd,even) → (odd,odd) → back to
        // (even,even). Each step changes each style by at most one.
        if (teamStyles[0] % 2 == teamStyles[1] % 2)
        {
          if (teamStyles[0] % 2 == 0)
          {
            teamStyles[1] += 1;
          }
          else
          {
            teamStyles[0] -= 1;
            teamStyles[1] -= 1;
          }
        }
        else if (teamStyles[0] % 2 == 0)
        {
          teamStyles[0] += 1;
          teamStyles[1] -= 1;
        }
        else
        {
          teamStyles[1] += 1;
        }
        menuDirty = false;
      }
      else if (HasKey(1048704))
      {
        // Steps through the same four parity combinations in reverse order.
        if (teamStyles[0] % 2 == teamStyles[1] % 2)
        {
          if (teamStyles[0] % 2 == 0)
          {
            teamStyles[0] += 1;
            teamStyles[1] += 1;
          }
          else
          {
            teamStyles[1] -= 1;
          }
        }
        else if (teamStyles[0] % 2 == 0)
        {
          teamStyles[1] -= 1;
        }
        else
        {
          teamStyles[0] -= 1;
          teamStyles[1] += 1;
        }
        menuDirty = false;
      }
      else if (confirmed)
      {
        stateTimer = 0;
        animFrame = 0;
        menuDirty = false;
        phase = 71;
      }
      else if (HasKey(65536))
      {
        menuDirty = false;
        phase = 17;
      }
    }

    public static final void drawListBox(int x, int centerX, int y, int rowHeight, boolean showValues, boolean hasTitle, String title) {
      // totalHeight is rows plus 4 pixels of padding, centred on centerX. Example: 4 rows of 14
      // give 60, so top = centerX - 30.
      int totalHeight = menuItems.length * rowHeight + 4;
      int top = centerX - (totalHeight >> 1);
      if (!menuDirty)
      {
        String names  = "";
        String values = "";
        for (int i = 0; i < menuItems.length; i++)
        {
          if (showValues)
          {
            values += labelTable[i][teamChoices[i]] + "|";
          }
          names += menuItems[i] + "|";
        }
        if (title != null)
        {
          totalHeight += rowHeight + 4;
          top -= rowHeight >> 1;
        }
        if (hasTitle)
        {
          drawPanel(x, top, y, totalHeight, 13224904, 0, true, 0, true, title);
        }
        else
        {
          drawPanel(x, top, y, totalHeight, 13224904, 0, true, rowHeight + 2, true, title);
        }
        if (title != null)
        {
          top += rowHeight + 3;
        }
        top += 4;

        drawStripes(x + 1, top + animFrame * (rowHeight - 1) + 2, y - 4, rowHeight + 1, false);
        // textShade is raised only while the list text is drawn and must be lowered again
        // afterwards.
        textShade += 1;
        if (showValues)
        {
          drawText(names, x + 12, top + 3, 2, 0, graphics);
          drawText(values, x + 4 + 82 + 4, top + 3, 2, 0, graphics);
        }
        else
        {
          drawTextLines(names, 64, top + 3, 2, 1, false);
        }
        textShade -= 1;
        menuDirty = true;
      }
      else if (showValues && title != null)
      {
        top += (rowHeight >> 1) + 8;
      }
      else
      {
        top += 4;
      }
      if (showValues)
      {
        drawSelectionArrows(labelTable[animFrame][teamChoices[animFrame]], x + 3 + 82 + 4, top + 4 + animFrame * (rowHeight - 1), 4, 4, 0xFFFFFF, 0xA00201, true, false, false);
      }
    }

    // Draws pulsing arrows on both sides of a highlighted label
    public static final void drawSelectionArrows(String s, int x, int y, int colorOffset, int fontSize, int textColor, int outlineColor, boolean blink, boolean showArrows, boolean centered) {
      if (blink && showArrows)
      {
        // Repainting the header background over the arrow band erases the previous frame's arrows
        // before they are redrawn.
        graphics.setClip(0, y - 1, 128, (fontSize << 1) + 1);
        drawHeaderBar();
      }
      graphics.setClip(0, 0, 128, 128);
      // Called with a null Graphics, and the result is used only as the text width.
      int width = drawText(s, 0, 0, 0, 0, null);
      // The arrow offset runs over a 16-call cycle: 0,0,1,1,2,2,3,3 for stateTimer 0..7, then
      // 4,4,3,3,2,2,1,1 for 8..15. stateTimer advances once per call, so calling this twice in a
      // frame doubles the speed.
      int offset = (stateTimer % 8) >> 1;
      if ((stateTimer >> 3 & 1) != 0)
      {
        offset = 4 - offset;
      }
      int halfColorOffset = colorOffset >> 1;
      if (centered)
      {
        x -= width >> 1;
      }
      int textX = x - halfColorOffset;
      if (outlineColor != -1 && !showArrows && blink)
      {
        drawStripes(textX - fontSize - 6, y - 2, fontSize + 6, (fontSize << 1) + 2, true);
        drawStripes(textX + width + (halfColorOffset << 1), y - 2, fontSize + 6, (fontSize << 1) + 2, true);
      }
      int arrowX = textX - offset;
      drawLineFan(graphics, arrowX - fontSize + 0, y + 2, 0, 1, 4, textColor, 0);
      drawLineFan(graphics, arrowX + (width + (halfColorOffset << 1) + (offset << 1)) + fontSize + 1, y + 2, 0, -1, 4, textColor, 0);
      stateTimer += 1;
    }

    public static final void drawHeaderBar() {
      graphics.setColor(0xFD9F44);
      graphics.fillRect(0, 0, 128, 7);
      graphics.fillRect(0, 128 - 10, 128, 10);

      graphics.setColor(0xD82F00);
      graphics.fillRect(0, 7, 128, 3);
      graphics.fillRect(23 + 4, 1, 101, 6);
      drawLineFan(graphics, 21, 6, 0, 1, 6, 0xD82F00, 0xD82F00);
      graphics.drawLine(0, 128 - 10, 128, 128 - 10);

      graphics.setColor(8820138);
      graphics.fillRect(0, 10, 128, 128 - 10 - 10);
    }

    public static final void drawHeader(int leftSoftKey, int rightSoftKey) {
      if (!menuDirty)
      {
        graphics.setClip(0, 0, 128, 128);
        drawHeaderBar();
        drawText(titleText, 128 - 3, 2, 2, 2, graphics);

        drawSoftKeys(leftSoftKey, rightSoftKey, false);
      }
    }

    public static final void drawSoftKeys(int leftSoftKey, int rightSoftKey, boolean full) {
      if (full)
      {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(13224904);
        graphics.fillRect(0, 128 - 10 + 1, 128, 9);
        graphics.setColor(12458752);
        graphics.fillRect(0, 128 - 10, 128, 1);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, 128 - 10 + 1 - 2, 128, 128 - 10 + 1 - 2);
      }
      if (leftSoftKey != -1)
      {
        drawText(loadString(leftSoftKey, 0), 128 - 2, 128 - 8, 2, 2, graphics);
      }
      if (rightSoftKey != -1)
      {
        drawText(loadString(rightSoftKey, 0), 0 + 2, 128 - 8, 2, 0, graphics);
      }
    }

    public static final void handleScoreScreen() {
      if (!menuDirty)
      {
        drawHeader(313, 318);
        drawText(loadString(1720, 0), 64, 41, 2, 1, graphics);
        drawText("^VS", 64, 55, 2, 1, graphics);
        drawPitchName(awayIndex, 32, 55, 1);
        drawPitchName(ballSpin, 96, 55, 1);
        graphics.setClip(0, 73, 128, 40);
        drawHeaderBar();
      }
      if (HasKey(65536))
      {
        releaseResources();
        phase = 16;
      }
      else if (HasKey(4227136))
      {
        // References are dropped here so the next phase starts without the menu data.
        menuItems = null;

        labelTable = (String[][])null;

        teamChoices = null;

        titleText = null;

        dataBuffer = null;
        phase = 19;
      }
    }

    public static final void drawProgressBar(int y, int duration) {
      if (stateTimer <= duration)
      {
        int currentFrame;
        // A negative stateTimer would give a negative width, so it is clamped to 0.
        if ((currentFrame = stateTimer + 1) < 0)
        {
          currentFrame = 0;
        }
        String s = loadString(1745, 0);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(8690844);
        graphics.drawRect(33, y, 61, 3);
        drawText(s, 64, y - 7, 2, 1, graphics);

        // duration must be nonzero because it divides. Example: duration 29 and stateTimer 14 give
        // currentFrame 15 and barWidth 15, drawn to both sides of x=63.
        int barWidth = 29 * currentFrame / duration;
        graphics.setClip(0, 0, 128, 128);
        int color = 0;
        y += 1;
        color = 0xFFBD73;
        graphics.setColor(color);
        graphics.drawLine(63, y, 63 - barWidth, y);
        graphics.drawLine(63, y, 63 + barWidth + 1, y);
        y += 1;
        color = 0xFF6B31;
        graphics.setColor(color);
        graphics.drawLine(63, y, 63 - barWidth, y);
        graphics.drawLine(63, y, 63 + barWidth + 1, y);
      }
    }

    public static final void clearLists() {
      menuItems = null;
      backgroundImage = null;
    }

    public static final void drawPanel(int x, int y, int w, int h, int fillColor, int borderColor, boolean vertical, int headerHeight, boolean hasHeader, String title) {
      graphics.setClip(0, 0, 128, 128);
      if (hasHeader)
      {
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x + 1, y + 1, w, h, 2, 2);
      }
      graphics.setColor(fillColor);
      if (vertical)
      {
        graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
      }
      else
      {
        graphics.fillRect(x + 1, y + 1, w - 1, h - 2);
      }
      graphics.setColor(borderColor);
      graphics.drawRoundRect(x, y, w, h, 2, 2);
      if (title != null)
      {
        graphics.setColor(0xFD9F44);
        graphics.fillRect(x + 1, y + 1, w - 1, 13);
        drawText(title, 64, y + 4, 2, 1, graphics);
      }
    }

    public static final void drawStripes(int x, int y, int length, int count, boolean vertical) {
      int xOffset = 0;
      // At most 9 rows are drawn, one per palette entry, however large count is.
      int i = Math.min(count, palette.length);
      for (int s = 0; s < i; s++)
      {
        graphics.setColor(palette[s]);
        if (vertical)
        {
          graphics.drawLine(x, y + s, x + length, y + s);
        }
        else
        {
          // frameCounts insets each row's left end, and xOffset trims the right end every other
          // row, which slants the stripe's edges.
          graphics.drawLine(x + frameCounts[s], y + s, x + length - xOffset, y + s);
        }
        if ((s & 1) == 0)
        {
          xOffset += 1;
        }
      }
      if (!vertical)
      {
        // This diagonal closes the slanted right end of horizontal stripes only.
        graphics.drawLine(x + length - 5, y + i - 1, x + length, y);
      }
    }

    public static final void drawList(String title) {
      int x = 128;
      // Centres the list horizontally: (128 - 64) / 2 = 32.
      x = (x - fontSize) / 2;
      int y = 64 + 1;

      int currentY = y;
      if (title == null)
      {
        drawFramedRect(x, currentY, fontSize, 14 * Math.min(cursorStep, menuItems.length), 16777215, 0, 13224904);
      }
      else
      {
        // h covers the visible rows plus a 14-pixel title row and 4 pixels of padding. A titled
        // list always starts at the top.
        int h = 14 * Math.min(cursorStep, menuItems.length) + 14 + 4;
        currentY = 64 - (h >> 1) - 1;
        drawPanel(x, currentY, fontSize, h, 13224904, 0, true, 0, true, title);
        currentY += 14 + 4;
        scrollOffset = 0;
      }
      // At most cursorStep rows are shown, starting at scrollOffset. menuItems must hold at least
      // scrollOffset plus that many rows.
      for (int i = scrollOffset; i < scrollOffset + Math.min(cursorStep, menuItems.length); i++)
      {
        if (i == animFrame)
        {
          drawStripes((128 - fontSize >> 1) - 1, currentY + 2, fontSize, 14, false);
        }
        drawText(menuItems[i], 64, currentY + 3, 2, 1, graphics);

        currentY += 14;
      }
      menuDirty = true;
    }

    /**
     * Chooses the soft key labels from which option is currently selected.
     */
    public static final void drawIndicator(int spinnerIndex, int activeIndex) {
      if (selectedOption == spinnerIndex)
      {
        drawSoftKeys(313, 308, false);
      }
      else if (selectedOption == activeIndex)
      {
        drawSoftKeys(299, 392, false);
      }
      else
      {
        drawSoftKeys(299, 308, false);
      }
    }

    public static final void startAtBat(int nextPhase) {
      // Two different random teams are drawn, retrying until they differ. autoPlay is set before
      // entering state 3.
      selectedTeams[0] = (byte) Math.abs(random.nextInt() % 30);

      do
      {
        selectedTeams[1] = (byte)Math.abs(random.nextInt() % 30);
      }
      while (selectedTeams[1] == selectedTeams[0]);

      awayTeam = 0;
      autoPlay = true;
      homeTeam = 1;
      teamStyles[0] = (byte)(teamDefaultStyles[selectedTeams[0]] + 1);
      teamStyles[1] = teamDefaultStyles[selectedTeams[1]];

      ballSpin = homeTeam;
      awayIndex = awayTeam;
      halfCount = 3;
      clearLists();
      stateTimer = 0;
      animFrame = 0;
      setState(3, nextPhase);
    }

    /**
     * Returns 6 for 11..13, then 3, 4 or 5 for a last digit of 1, 2 or 3, and 6 otherwise. For
     * example 1→3, 2→4, 3→5, 11→6, 21→3, 4→6. Only 11..13 are exempt, so 111 gives 3.
     */
    public static final int getOrdinalIndex(int n) {
      if (n >= 11 && n <= 13)
      {
        return 6;
      }

      if (n % 10 > 0 && n % 10 < 4)
      {
        switch (n % 10)
        {
        case 1:
          return 3;
        case 2:
          return 4;
        default:
          return 5;
        }
      }
      return 6;
    }

    public static final void drawInning(int x, int y, boolean showTopBracket) {
      // Two consecutive inning values share one number: 1 and 2 give 1, 3 and 4 give 2. Odd values
      // take the first branch.
      int inningNumber = inning + 1 >> 1;
      String inningText = new StringBuffer().append(" OF ").append(inningNumber).append("     INNING").toString();

      if ((inning & 1) != 0)
      {
        if (showTopBracket)
        {
          graphics.setClip(0, 0, 128, 128);
          drawLineFan(graphics, x + 3 + 2, y, 1, 0, 7, 16777215, 0);
          drawText(new StringBuffer().append("").append(inningNumber).toString(), x + 12 + 2, y, 2, 0, graphics);
        }
        else
        {
          drawText(new StringBuffer().append(loadString(1784, 0)).append(inningText).toString(), x, y, 2, 1, graphics);
          drawSprite(8, getOrdinalIndex(inningNumber), 64 + 7, y, 0, graphics);
        }
      }
      else if (showTopBracket)
      {
        graphics.setClip(0, 0, 128, 128);
        drawLineFan(graphics, x + 3 + 2, y + 7, -1, 0, 7, 16777215, 0);
        drawText(new StringBuffer().append("").append(inningNumber).toString(), x + 12 + 2, y, 2, 0, graphics);
      }
      else
      {
        drawText(new StringBuffer().append(loadString(1791, 0)).append(inningText).toString(), x, y, 2, 1, graphics);
        drawSprite(8, getOrdinalIndex(inningNumber), 64 - 2, y, 0, graphics);
      }
    }

    public static final void drawScoreboard() {
      drawFramedRect(0, 1, 127, 14, 10066329, 16777215, 255);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(15696970);
      graphics.fillRect(2, 3, 24, 5);
      graphics.setColor(16766579);
      graphics.fillRect(2, 3 + 5, 24, 6);
      graphics.setColor(11356746);
      graphics.fillRect(27, 3, 60, 5);
      graphics.setColor(16745546);
      graphics.fillRect(27, 3 + 5, 60, 6);
      graphics.setColor(11382189);
      graphics.fillRect(88, 3, 38, 5);
      graphics.setColor(14608334);
      graphics.fillRect(88, 3 + 5, 38, 6);
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(26, 3, 1, 11);
      graphics.fillRect(87, 3, 1, 11);
      // textStyle and textSpacing are shared state. They are reset to -1 and 3 at the end, which
      // are their initial values.
      textStyle = -1;
      textSpacing = 1;
      // A menuIndex of 3 shows zero balls. Strikes show menuIndex modulo 3, so 3 also reads as 0.
      drawText(new StringBuffer().append("B").append(menuIndex == 3 ? 0 : ballCount).toString(), 88 + 3, 5, 2, 0, graphics);
      drawText(new StringBuffer().append("S").append(menuIndex % 3).toString(), 88 + 14, 5, 2, 0, graphics);
      drawText(new StringBuffer().append("O").append(outs).toString(), 88 + 25, 5, 2, 0, graphics);
      drawInning(4, 5, true);

      textStyle = 0;
      drawText(new StringBuffer().append(teamLabels[0]).append(" ").append(teamScores[0]).append("   ").append(teamLabels[1]).append(" ").append(teamScores[1]).toString(), 57, 5, 2, 1, graphics);
      textStyle = -1;
      textSpacing = 3;
    }

}
