import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and loop. All state is held in static fields, and the drawing code assumes the 128
 * by 128 area given by screenSize.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
  public static int gameState = 0;
  public static int previousScreen = -1;

  public static Image bgImage;

  public static int phase;

  public static Graphics graphics;
  public static GameCanvas instance;

  public static int timer;
  public static int fireTimer;
  public static int stateTimer;
  public static boolean exiting;
  public static boolean hidden;

  public static Sprite menuSprite;
  public static Sprite textRenderer;
  public static Sprite bodyLabel;
  public static Sprite [ ] sprites = new Sprite[ 17 ];

  public static Image backdrop;

  public static int screenSize = 128;

  public static ImageStrip infoPanel;
  public static ImageStrip downArrow;
  public static ImageStrip helpPanel;
  public static ImageStrip inputPanel;

  public static int activeIndex;
  public static boolean needsRedraw = true;
  public static int ballCount;
  public static int turnCount = 0;
  public static int turnLimit = 3;
  public static int scrollSpeed;
  public static int currentIndex;
  public static int selectedItem;

  public static final byte [ ] bonusCodes =
  {
    7, 8, 9, 10, 11, 15
  };

  public static boolean flagF;
  public static String playerTag = "T_T";
  public static int gridY;
  public static int slotIndexA;
  public static int slotIndexB;
  public static int sessionScore;
  public static int resultCode = 0;

  public static String [ ] menuItems = new String[ 6 ];

  public static short [ ] recentScores;
  public static String blankText;
  public static byte [ ] keyBuffer;

  public static int animCount;
  public static int bonusCount;

  public static byte [ ] bitSet;

  public static boolean hasBonus;
  public static boolean bonusActive;
  public static int aiMode;

  public static byte [ ] aiSettings;

  public static boolean bonusRound;
  public static int bonusGain;
  public static int hitCount;
  public static int fieldWidth;

  public static int [ ] ballX2;
  public static int [ ] ballY2;
  public static int [ ] ballVX;
  public static int [ ] ballVY;
  public static int [ ] levelMarks;
  public static boolean [ ] handled;
  public static byte currentRolls;
  public static int [ ] flags;
  public static int [ ] rowOffsets;
  public static short [ ] frameTotal;

  public static int bgTileX;
  public static int bgTileY;
  public static int lastDirection;
  public static boolean selectionMade;
  public static boolean drawnOnce;
  public static int markCount;
  public static int bufferMode;
  public static boolean debugMode2;
  public static boolean fullScreen;
  public static boolean hintMode;
  public static int cueX;
  public static int cueY;
  public static int cueAngle;
  public static int bestScore;
  public static int bonusPoints;
  public static int keyPressCount;
  public static int kindsFilled;
  public static int comboCount;
  public static int levelCount;
  public static boolean finished;
  public static int aiLevel;
  public static int aimTarget;
  public static int aimTargetY;
  public static int comboSeed;

  /**
   * Holds the border line colors used by drawFrame, not widths.
   */
  public static final int [ ] columnWidths;
  public static final byte [ ] defaultSave;

  public static byte [ ] savedData;

  public static int cursorPos2;
  public static int visibleCount;
  public static int rowHeight;
  public static int cursorSub;
  public static boolean hideArrows;
  public static int listTop;
  public static int listBottom;

  public static int [ ] tableT;
  public static int [ ] tableU;
  public static int [ ] tableV;
  public static int [ ] sinTable;

  public static Random random;

  public static int lastMenuAction;
  public static int tutorialStep;
  /**
   * Kept in the range 0 to 2 by the hint option.
   */
  public static int hintsLeft;

  public static DataInputStream dataInput;

  public static String [ ] messages;
  public static boolean showLogo;
  public static int currentSound;
  public static int lastOption;


  // Quick sort of levelMarks, ordered by the start row of each entry
  private static void sortIndices( final int lo, final int hi )
  {
    // The pivot is taken from lo, which leaves lo as a hole. Entries are moved into the hole
    // alternately from the right and the left scan, and the pivot lands where the scans meet.
    // Entries whose start row equals the pivot's may end up on either side.
    final int x = GameCanvas.levelMarks[ lo ];
    final int key = GameCanvas.getStartY( x );

    int i = lo;
    int j = hi;

    while ( i < j )
    {
      while ( GameCanvas.getStartY( GameCanvas.levelMarks[ j ] ) >= key && i < j )
      {
        j--;
      }

      if ( i != j )
      {
        GameCanvas.levelMarks[ i ] = GameCanvas.levelMarks[ j ];
        i++;
      }

      while ( GameCanvas.getStartY( GameCanvas.levelMarks[ i ] ) <= key && i < j )
      {
        i++;
      }

      if ( i != j )
      {
        GameCanvas.levelMarks[ j ] = GameCanvas.levelMarks[ i ];
        j--;
      }
    }

    GameCanvas.levelMarks[ i ] = x;
    final int i2 = lo;
    final int j2 = hi;
    if ( i2 < i )
    {
      GameCanvas.sortIndices( i2, i - 1 );
    }
    if ( j2 > i )
    {
      GameCanvas.sortIndices( i + 1, j2 );
    }
  }


  private static int minimum( final int first, final int second )
  {
    if ( first < second )
    {
      return first;
    }
    return second;
  }


  private static int aiPower( final int aiLevel )
  {
    // The lower bound is 39 + 4 * level and the upper is 100 - level, capped at 84 above level 7.
    // Level 3 draws from 51 to 96 and level 8 from 71 to 83. From level 12 the lower bound passes
    // the upper one, and randomRange then returns values at or a little above min, such as 87 to
    // 89 at level 12.
    final int min = 40 + aiLevel * 4 - 1;
    final int max = aiLevel > 7 ? 84 : ( 100 - aiLevel );

    int logicX = GameCanvas.randomRange( min, max );
    if ( logicX > 100 )
    {
      logicX = 100;
    }

    new StringBuffer().append( "AI power: min=" ).append( min )
        .append( " max=" ).append( max ).append( " power=" ).append( logicX )
        .toString();

    return logicX;
  }


  // Picks power, aim offset and spin for the computer's next shot
  private static void computeAiShot()
  {
    GameCanvas.aimTargetY = GameCanvas.aiPower( GameCanvas.aiLevel );

    if ( ( GameCanvas.fieldWidth & 0x324 ) == 0 )
    {
      // The offset spread is 65 / (aiLevel / 4 + 1): 65 for levels 0 to 3, 32 for 4 to 7, and 21
      // for 8 to 11. With none of the 0x324 bits set the offset is only negative, with none of the
      // 0xca bits set it is only positive, and otherwise it can fall on either side.
      GameCanvas.aimTarget = GameCanvas.randomRange(
          -65 / ( GameCanvas.aiLevel / 4 + 1 ), 0 );
    }
    else
      if ( ( GameCanvas.fieldWidth & 0xca ) == 0 )
      {
        GameCanvas.aimTarget = GameCanvas.randomRange( 0, 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );
      }
      else
        GameCanvas.aimTarget = GameCanvas.randomRange( -65 /
            ( GameCanvas.aiLevel / 4 + 1 ), 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );

    final int targetSlot = GameCanvas.findOpenSlot();
    // The direction error is drawn from about ±(65 - 7 * aiLevel), for example ±30 at level 5. It
    // is halved on an odd roll; the mask and OR reduce currentRolls to its low bit.
    int dirError = GameCanvas.randomRange( -( 65 - GameCanvas.aiLevel * 7 ),
        65 - GameCanvas.aiLevel * 7 ) /
        ( ( GameCanvas.currentRolls & 0x1 | 0x0 ) + 1 );

    // When frameTotal[0] leads frameTotal[1] by 15 or more, the error is halved and power is
    // pulled toward the band from 75 to 84.
    if ( GameCanvas.frameTotal[ 0 ] >= GameCanvas.frameTotal[ 1 ] + 15 )
    {
      dirError /= 2;
      if ( GameCanvas.aimTargetY >= 85 )
      {
        GameCanvas.aimTargetY -= 5;
      }
      else
        if ( GameCanvas.aimTargetY < 75 )
        {
          GameCanvas.aimTargetY += 10;
        }
    }

    if ( ( GameCanvas.currentRolls & 0x1 | 0x0 ) == 1 )
    {
      GameCanvas.aimTargetY = GameCanvas.minimum( 84, GameCanvas.aimTargetY );
    }
    new StringBuffer().append( "AI dir error=" ).append( dirError )
        .toString();
    // ballX2 is read with stride 2 per slot, and the first entry of the pair is the target x.
    GameCanvas.bgTileX = GameCanvas.ballX2[ targetSlot * 2 ] -
        GameCanvas.aimTarget + dirError;
    GameCanvas.bgTileY = 1700;
    if ( GameCanvas.aimTargetY <= 85 && GameCanvas.aiLevel > 5 &&
        ( GameCanvas.currentRolls & 0x1 | 0x0 ) == 0 )
    {
      // Spin only happens on even rolls above level 5 at power 85 or less. The seed is 0 to 3 with
      // the sign opposite to bgTileX, so subtracting it moves bgTileX further from zero. A bgTileX
      // of exactly zero moves negative.
      GameCanvas.comboSeed = GameCanvas.randomRange( 0, 4 ) *
          ( GameCanvas.bgTileX > 0 ? -1 : 1 );
      GameCanvas.bgTileX += GameCanvas.comboSeed * -1;
      new StringBuffer().append( "AI spin =" ).append( GameCanvas.comboSeed )
          .toString();
    }
    else
    {
      GameCanvas.comboSeed = 0;
    }

    // markCount and bufferMode are copied only after normalizeShot, so they hold the values it
    // leaves.
    GameCanvas.normalizeShot();
    GameCanvas.markCount = GameCanvas.bgTileX;
    GameCanvas.bufferMode = GameCanvas.bgTileY;
  }

  private static int findOpenSlot()
  {
    // Slot priority: first any of 0 to 2; then 5 if 8, 9 and 5 are all set; then 3 if 6, 7 and 3
    // are all set; then any of 3 to 5; then 7 for the pair 6 and 7; then 8 for the pair 8 and 9;
    // then any of 6 to 9. It returns -1 when none of 0 to 9 is set.
    int i;
    for ( i = 0; i < 3; i++ )
    {
      if ( GameCanvas.isFlagSet( i ) )
      {
        return i;
      }
    }
    if ( GameCanvas.isFlagSet( 8 ) && GameCanvas.isFlagSet( 9 ) &&
        GameCanvas.isFlagSet( 5 ) )
    {
      return 5;
    }
    if ( GameCanvas.isFlagSet( 6 ) && GameCanvas.isFlagSet( 7 ) &&
        GameCanvas.isFlagSet( 3 ) )
    {
      return 3;
    }
    for ( i = 3; i < 6; i++ )
    {
      if ( GameCanvas.isFlagSet( i ) )
      {
        return i;
      }
    }
    if ( GameCanvas.isFlagSet( 6 ) && GameCanvas.isFlagSet( 7 ) )
    {
      return 7;
    }
    if ( GameCanvas.isFlagSet( 8 ) && GameCanvas.isFlagSet( 9 ) )
    {
      return 8;
    }
    for ( i = 6; i < 10; i++ )
    {
      if ( GameCanvas.isFlagSet( i ) )
      {
        return i;
      }
    }
    return -1;
  }


  private static boolean isFirePressed()
  {
    return GameCanvas.isKeyJustPressed( 262656 );
  }


  private static void resetTurn()
  {
    // On first use savedData becomes defaultSave without entry 54. This is skipped only when
    // bonusRound and bonusActive are both set.
    if ( GameCanvas.savedData == null && ( !bonusRound || !bonusActive ) )
    {
      GameCanvas.removeByte( GameCanvas.defaultSave, 54 );
    }

    GameCanvas.cursorPos2 = 0;
    GameCanvas.selectionMade = false;
  }


  private static void loadSaveState()
  {
    ImageStrip.loading = true;
    // bonusActive takes precedence over bonusRound. ImageStrip.loading stays true only while one
    // of the two is applied.
    if ( bonusActive && GameCanvas.needsRedraw )
    {
      applyAim();
    }
    else
      if ( bonusRound && GameCanvas.needsRedraw )
      {
        applyRound();
      }
    ImageStrip.loading = false;
  }


  private static void drawBanner( final byte [ ] items )
  {
    GameCanvas.drawFrame( 0, 16, 128, 96 );
    drawRowLabels( items );
    GameCanvas.drawSoftKeys( messages[ 63 ], messages[ 64 ] );
  }


  private static void returnToMenu()
  {
    if ( GameCanvas.bonusActive )
    {
      GameCanvas.changeScene( 7 );
    }
    else
    {
      GameCanvas.changeScene( 105 );
      GameCanvas.flagF = true;
    }
    GameCanvas.clearKeyState();
    GameCanvas.selectionMade = false;
  }


  private static void updateMenu()
  {

    // The save state is applied once per entry into the menu; handleKeyPress and returnToMenu
    // clear selectionMade so that it is applied again.
    if ( !GameCanvas.selectionMade )
    {
      loadSaveState();
      GameCanvas.selectionMade = true;
    }

    // The list shown is savedData once resetTurn has built it, and defaultSave before that.
    final byte [ ] items =
                         GameCanvas.savedData == null ? GameCanvas.defaultSave
                             :
                               ( GameCanvas.savedData );


    drawBanner( items );
    moveCursorWrap( items.length );
    handleKeyPress( items[ GameCanvas.cursorPos2 ] );

    if ( GameCanvas.isKeyJustPressed( 131072 ) )
    {
      returnToMenu();
    }
  }


  public final void hideNotify()
  {
    if ( GameCanvas.currentSound >= 0 )
    {
      if ( GameCanvas.currentSound >= 0 )
      {
        // The sound is remembered in lastOption so that showNotify can resume it.
        GameCanvas.lastOption = GameCanvas.currentSound;
      }
      stopSound( GameCanvas.currentSound );
    }
    GameCanvas.hidden = true;
    GameCanvas.clearKeyState();
  }


  public final void showNotify()
  {
    GameCanvas.selectionMade = false;
    GameCanvas.needsRedraw = true;
    GameCanvas.flagF = true;
    // Returning to the game scenes goes to scene 8 instead of resuming sound. Sound resumes only
    // outside scenes 8 and 10, and not for the pairs scene 17 after 8 or scene 50 after 10.
    if ( GameCanvas.gameState == 7 )
    {
      GameCanvas.changeScene( 8 );
    }
    else
      if ( GameCanvas.gameState == 105 && GameCanvas.phase != 11 &&
          GameCanvas.phase != 10 && GameCanvas.phase != 5 &&
          GameCanvas.phase != 3 && GameCanvas.phase != 12 )
      {
        GameCanvas.changeScene( 8 );
      }
      else
        if ( GameCanvas.gameState != 8 && GameCanvas.gameState != 10 &&
            GameCanvas.lastOption >= 0 &&
            ( GameCanvas.gameState != 17 || GameCanvas.previousScreen != 8 ) &&
            ( GameCanvas.gameState != 50 || GameCanvas.previousScreen != 10 ) )
        {
          GameCanvas.playSound( GameCanvas.lastOption );
          GameCanvas.lastOption = -1;
        }
    GameCanvas.hidden = false;
  }


  private static void fillScreen( final int color )
  {
    Sprite.setClip( graphics,
        0, 0,
        128, 128 );

    graphics.setColor( color );
    graphics.fillRect(
        0, 0,
        128, 128 );
  }


  // Bordered box: colored border lines plus corner sprites
  private static void drawFrame( final int x, final int y, final int w, int h )
  {
    // The height is raised to at least 12 so that the 6 pixel insets left for the corner sprites
    // do not cross.
    if ( h < 12 )
    {
      h = 12;
    }
    // The border is as thick as columnWidths has entries, and each entry is the color of one line,
    // from the outer edge inward.
    final int border = GameCanvas.columnWidths.length;

    // The interior adds 1 to the width and height because the border lines are drawn inclusive at
    // x + w and y + h.
    GameCanvas.fillRect( x + border, y + border, 1 + ( w - ( border << 1 ) ), 1 +
        ( h - ( border << 1 ) ), 590651 );

    for ( int i = 0; i < border; i++ )
    {
      graphics.setColor( GameCanvas.columnWidths[ i ] );
      graphics.drawLine(
          x + 6, y + i, x + w - 6 + 1, y + i );
      graphics.drawLine(
          x + 6, y + h - i, x + w - 6 + 1, y + h - i );
      graphics.drawLine( x + i, y + 6, x + i, y + h - 6 );
      graphics.drawLine( x + w - i, y + 6, x + w - i, y + h - 6 );
    }

    GameCanvas.sprites[ 0 ].paint( graphics, 3, 0, x, y, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].paint( graphics, 4, 0, x + w, y, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].paint( graphics, 5, 0, x, y + h, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].paint( graphics, 6, 0, x + w, y + h, 0, 0, 0 );
  }



  private static void drawPanel( final int x, final int y, final int w, final int h )
  {
    GameCanvas
        .fillRect( x, y, w, h, 8127597 );
    graphics.setColor( 16777215 );
    // The bottom line lies at y + h, one row below the filled area.
    graphics.drawLine( x, y, x + w, y );
    graphics.drawLine( x, y + h, x + w, y + h );
  }

  private static void fillRect( final int x, final int y, final int w, final int h, final int color )
  {
    graphics.setColor( color );
    graphics.fillRect( x, y, w, h );
  }


  // Soft key labels along the bottom line of the screen
  private static void drawSoftKeys( final String left, final String right )
  {
    // The caller's clip is saved here and restored at the end, because drawing is limited to the 9
    // pixel strip at rows 119 to 127.
    final int x = graphics.getClipX();
    final int y = graphics.getClipY();
    final int width = graphics.getClipWidth();
    final int height = graphics.getClipHeight();
    graphics.setClip( 0, 119, 128, 9 );

    // The strip is cleared only in these scenes; elsewhere the labels are drawn over whatever is
    // already there.
    if ( ( GameCanvas.gameState == 105 && GameCanvas.phase != 5 &&
        GameCanvas.phase != 3 ) || GameCanvas.gameState == 101 ||
        GameCanvas.gameState == 20 || GameCanvas.gameState == 21 ||
        ( ( !GameCanvas.bonusActive ) && GameCanvas.gameState == 8 ) )
    {
      graphics
          .setColor( 1 );
      graphics
          .fillRect( 0, 119, 128, 9 );
    }

    if ( left != null )
    {
      GameCanvas.bodyLabel.drawString( graphics, left, 1,
          125, 36 );
    }
    if ( right != null )
    {
      GameCanvas.bodyLabel.drawString( graphics, right, 127,
          125, 40 );
    }

    graphics.setClip( x, y, width, height );
  }


  private static void drawHud2()
  {
    if ( GameCanvas.gameState == 7 )
    {
      // The left icon is hidden for lastDirection 8 and 30. The right icon is icon 11 for
      // lastDirection 20 and 3, and otherwise icon 10 unless aiMode is 2 or isFlagged is true.
      switch ( GameCanvas.lastDirection )
      {
        case 8:

        case 30:
          break;
        default:
          GameCanvas.sprites[ 0 ].paint( graphics, 9, 0, 4, 124, 0, 0, 0 );
          break;
      }

      switch ( GameCanvas.lastDirection )
      {
        case 0:

        case 1:

        case 4:

        case 6:

        case 7:

        case 8:

        case 9:

        case 30:
          break;
        default:
          if ( GameCanvas.lastDirection == 20 ||
              GameCanvas.lastDirection == 3 )
          {
            GameCanvas.sprites[ 0 ].paint( graphics, 11, 0, 119, 121, 0, 0, 0 );
          }
          else
            if ( GameCanvas.aiMode != 2 && !( isFlagged() ) )
            {
              GameCanvas.sprites[ 0 ].paint( graphics, 10, 0, 119, 121, 0, 0, 0 );
            }
          break;
      }
    }
  }


  // Copies source without the entry equal to value
  private static byte [ ] removeByte( final byte [ ] source, final int value )
  {
    // The result is always one entry shorter than source and is also stored in savedData, so
    // source must contain value.
    GameCanvas.savedData = new byte[ source.length - 1 ];
    int j = 0;
    int i = 0;
    while ( i < source.length )
    {
      if ( source[ i ] == value )
      {
        i++;
      }
      if ( i < source.length )
      {
        GameCanvas.savedData[ j ] = source[ i ];
      }
      i++;
      j++;
    }

    return GameCanvas.savedData;
  }


  private static void setListState( final int textSize, final int maxItems, final int rowHeight2, final int initialCursor )
  {
    GameCanvas.visibleCount = maxItems;
    GameCanvas.rowHeight = rowHeight2;
    GameCanvas.cursorPos2 = initialCursor;
    GameCanvas.cursorSub = 0;
  }

  private static void drawListItems( final byte [ ] items )
  {
    for ( int idx = GameCanvas.cursorSub; idx < GameCanvas.cursorSub +
        GameCanvas.visibleCount; idx++ )
    {
      final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

      String newStr;
      newStr = GameCanvas.decorateLabel( items[ idx ], text );

      drawPanelTop( 3, 128, 3604570, 3604570 );
      GameCanvas.textRenderer.drawString( graphics, newStr, 64,
          6, 3 );
    }
    if ( !GameCanvas.hideArrows && items.length > GameCanvas.visibleCount )
    {
      GameCanvas.helpPanel.draw( graphics, 2, 1, 3 );
      GameCanvas.inputPanel.draw( graphics, 3, 121, 3 );
    }
  }

  private static void drawScrollArrows( final int centerX, final int top, final int bottom )
  {
    // Each arrow gets a 9 by 6 pixel clip around centerX - 4, and the background is redrawn inside
    // it so that the old arrow is erased. The upper box covers top - 5 to top, and the lower box
    // covers bottom + 4 to bottom + 9.
    graphics.setClip( centerX - ( 2 + 2 ), top - ( 4 + 1 ),
        1 + ( 2 + 2 ) + ( 2 + 2 ), 5 + 1 );
    drawBackground();
    GameCanvas.infoPanel.draw( graphics, 0, centerX, top );

    graphics.setClip( centerX - ( 2 + 2 ), bottom + ( 2 + 2 ),
        1 + ( 2 + 2 ) + ( 2 + 2 ), 5 + 1 );
    drawBackground();
    GameCanvas.downArrow.draw( graphics, 1, centerX, bottom );
  }


  private static void drawVisibleItems( final byte [ ] items, final int startY )
  {
    if ( GameCanvas.needsRedraw )
    {

      int rowY = startY;
      String newStr;
      for ( int idx = GameCanvas.cursorSub; idx < GameCanvas.cursorSub +
          GameCanvas.visibleCount; idx++ )
      {
        final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

        // The row under the cursor, or the only row when one is visible, uses palette 1. Entry 30
        // overrides this with palette 2, and both are reset to palette 0 after drawing.
        if ( GameCanvas.cursorPos2 == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 1 );
        }

        newStr = GameCanvas.decorateLabel( items[ idx ], text );

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer
              .setPalette( 2 );
        }

        if ( items[ idx ] == 30 && GameCanvas.tutorialStep == 0 &&
            GameEngine.soundPlayer )
        {
          GameCanvas.textRenderer.drawString( graphics, newStr,
              55, rowY, 3 );
        }
        else
        {
          // Entry 26 shows bonusCount as a percentage of animCount; 3 of 12 shows 25%.
          GameCanvas.textRenderer.drawString( graphics, newStr + ( items[ idx ] ==
              26 ?
                  new StringBuffer().append( " ^2" )
                      .append( GameCanvas.bonusCount *
                          100 / GameCanvas.animCount ).append( "%^0" )
                      .toString() : "" ), 64,
              rowY, 3 );
        }

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        if ( GameCanvas.cursorPos2 == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        // blinking marker beside the entry
        if ( items[ idx ] == 30 &&
            GameCanvas.timer % 9 > 5 &&
            GameCanvas.tutorialStep == 0 && GameEngine.soundPlayer )
        {
          if ( GameCanvas.bgImage == null )
          {
            try
            {
              GameCanvas.bgImage = Image.createImage( "/n" );
            }
            catch ( final IOException ex )
            {
              final IOException error = ex;
              ex.printStackTrace();
            }
          }
          GameCanvas.graphics.drawImage(
              GameCanvas.bgImage, 126,
              rowY - 2, 24 );
        }


        rowY += GameCanvas.rowHeight;
        // listTop and listBottom lie 6 pixels outside the first and last row. They persist, so the
        // arrows are still placed correctly on frames when needsRedraw is false.
        GameCanvas.listTop = startY - 6;
        GameCanvas.listBottom =
            rowY - GameCanvas.rowHeight + 6;
      }
    }


    if ( items.length > GameCanvas.visibleCount )
    {
      drawScrollArrows( 64,
          GameCanvas.listTop, GameCanvas.listBottom );
    }
  }



  private static boolean moveSelectionVertical( final int count )
  {

    if ( GameCanvas.isKeyJustPressed( 260 ) )
    {
      GameCanvas.cursorPos2--;

      // Wrapping up moves the window to the end; with 10 items and 4 visible, the cursor becomes 9
      // and cursorSub becomes 6.
      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
        GameCanvas.cursorSub = GameCanvas.cursorPos2 -
            GameCanvas.visibleCount + 1;
      }

      if ( GameCanvas.cursorPos2 < GameCanvas.cursorSub )
      {
        GameCanvas.cursorSub--;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 1032 ) )
      {
        GameCanvas.cursorPos2++;

        if ( GameCanvas.cursorPos2 > count - 1 )
        {
          GameCanvas.cursorPos2 = 0;
          GameCanvas.cursorSub = 0;
        }


        if ( GameCanvas.cursorPos2 -
            GameCanvas.cursorSub >= GameCanvas.visibleCount )
        {
          GameCanvas.cursorSub++;
        }
        return true;
      }
    return false;
  }

  private static boolean moveSelectionPage( final int count, final int pageSize )
  {

    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.cursorPos2--;

      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
        GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize + 1;
      }
      else
      {
        // The window is centered on the cursor. With a page of 4 and the cursor at 5, cursorSub is
        // 3. A page that holds the whole list forces cursorSub to 0.
        GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize / 2;
      }

      if ( GameCanvas.cursorSub < 0 || pageSize >= count )
      {
        GameCanvas.cursorSub = 0;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 4098 ) )
      {
        GameCanvas.cursorPos2++;

        if ( GameCanvas.cursorPos2 > count - 1 )
        {
          GameCanvas.cursorPos2 = 0;
          GameCanvas.cursorSub = 0;
        }
        else
        {
          GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize / 2;
        }

        // The window is kept from running past the end, so its upper limit is count - pageSize.
        if ( GameCanvas.cursorSub > count - pageSize )
        {
          GameCanvas.cursorSub = count - pageSize;
        }
        if ( GameCanvas.cursorSub < 0 || pageSize >= count )
        {
          GameCanvas.cursorSub = 0;
        }
        return true;
      }
    return false;
  }

  // Appends the current setting to option entries
  private static String decorateLabel( final int code, final String baseText )
  {
    switch ( code )
    {
      case 52:
        return baseText +
            GameCanvas.messages[ GameCanvas.showLogo ? 65 : 67 ];
      // hintsLeft cycles through 0, 1 and 2, which show messages 72, 73 and 74 in turn.
      case 70:
        final String text2 = baseText + ":";
        if ( GameCanvas.hintsLeft == 0 )
        {
          return text2 + GameCanvas.messages[ 72 ];
        }
        else
        {
          if ( GameCanvas.hintsLeft == 1 )
          {
            return text2 + GameCanvas.messages[ 73 ];
          }
          else
          {
            return text2 + GameCanvas.messages[ 74 ];
          }
        }
    }

    return baseText;
  }


  private static void drawRowLabels( final byte [ ] items )
  {
    int i = 0;
    final int count = items.length;
    while ( i < count )
    {
      // Rows are 12 pixels apart and centered vertically. With 4 rows the labels start at y = 40,
      // then 52, 64 and 76.
      final int baseY = ( 128 - count * 12 ) / 2 + i * 12;
      final String text = GameCanvas.messages[ items[ i ] & 0xFF ];
      final String newStr = GameCanvas.decorateLabel( items[ i ], text );
      if ( GameCanvas.cursorPos2 == i )
      {
        GameCanvas.textRenderer
            .setPalette( 2 );
        GameCanvas.textRenderer.drawString(
            graphics,
            new StringBuffer().append( "" ).append( newStr ).append( "" )
                .toString(), 64, baseY,
            17 );
        GameCanvas.textRenderer.setPalette( 0 );
      }
      else
      {
        GameCanvas.textRenderer.drawString( graphics, newStr,
            64, baseY,
            17 );
      }
      i++;
    }
  }


  private static boolean moveCursorWrap( final int count )
  {
    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.cursorPos2--;
      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
      }
      return true;
    }

    if ( GameCanvas.isKeyJustPressed( 4098 ) )
    {
      GameCanvas.cursorPos2++;
      if ( GameCanvas.cursorPos2 >= count )
      {
        GameCanvas.cursorPos2 = 0;
      }
      return true;
    }

    return false;
  }


  // Runs the action of the selected menu entry when it is confirmed
  private static boolean handleKeyPress( final int item )
  {
    boolean consumed = true;

    if ( GameCanvas.isKeyJustPressed( 328192 ) )
    {
      // Any confirm forces a redraw and makes updateMenu apply the save state again.
      GameCanvas.needsRedraw = true;
      GameCanvas.selectionMade = false;
      switch ( item )
      {
        case 15:
          GameCanvas.phase = 4;
          break;

        case 24:
          GameCanvas.showMessage( 78 );
          GameCanvas.changeScene( 10 );
          break;

        case 25:
          GameCanvas.aiMode = 0;
          GameCanvas.setPageSize( 1 );
          GameCanvas.turnCount = 0;
          GameCanvas.turnLimit = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 26:
          bonusRound = true;
          if ( lastMenuAction == 0 )
          {
            GameCanvas.resetScrollSpeed();
            GameCanvas.resetSession();
            GameCanvas.blankText = "      ";
            GameCanvas.changeScene( 101 );
          }
          else
          {
            GameCanvas.changeScene( 105 );
          }
          break;

        case 27:
          GameCanvas.aiMode = 0;
          GameCanvas.setPageSize( 1 );
          GameCanvas.changeScene( 20 );
          break;

        case 28:
          GameCanvas.changeScene( 19 );
          break;

        case 29:
          GameCanvas.aiMode = 2;
          GameCanvas.setPageSize( 1 );
          GameCanvas.changeScene( 23 );
          break;

        case 30:
          GameCanvas.backdrop = null;
          stopSound( GameCanvas.currentSound );
          GameCanvas.changeScene( 15 );
          GameEngine.init( GloftMIB2.instance );
          GameEngine.showLoading( messages[ 75 ], 0 );
          if ( GameCanvas.tutorialStep == 0 )
          {
            GameCanvas.tutorialStep = 1;
            syncRecordStore( true );
          }

          GameCanvas.bgImage = null;
          break;

        case 31:
          GameCanvas.changeScene( 26 );
          break;

        case 32:
          resetMenuState();
          GameCanvas.changeScene( 16 );
          break;

        case 33:
          GameCanvas.resetScrollSpeed();
          GameCanvas.changeScene( 17 );
          break;

        case 34:
          GameCanvas.resetScrollSpeed();
          GameCanvas.changeScene( 18 );
          break;

        case 35:
          GameCanvas.showMessage( 76 );
          GameCanvas.changeScene( 10 );
          break;

        case 41:
          GameCanvas.aiMode = 1;
          GameCanvas.setPageSize( 2 );
          GameCanvas.turnCount = 0;
          GameCanvas.turnLimit = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 42:

        case 43:

        case 44:
          GameCanvas.aiMode = 3;
          // Items 42 to 44 map to page sizes 2 to 4.
          GameCanvas.setPageSize( item - 42 + 2 );
          GameCanvas.currentIndex = 0;
          GameCanvas.turnCount = 0;
          GameCanvas.turnLimit = 3;
          GameCanvas.phase = 0;
          GameCanvas.changeScene( 22 );
          break;

        case 45:
          // fall through
        case 46:
          // fall through
        case 47:
          // fall through
        case 48:
          // fall through
        case 49:
          // fall through
        case 50:
          if ( item == 49 || item == 50 )
          {
            GameCanvas.debugMode2 = true;
          }
          GameCanvas.initSelection( item );
          GameCanvas.changeScene( 20 );
          break;

        case 52:
          GameCanvas.showLogo = !( GameCanvas.showLogo );
          if ( GameCanvas.showLogo )
          {
            if ( GameCanvas.gameState == 16 )
            {
              GameCanvas.playSound( 0 );
            }
            else
            {
              GameCanvas.playSound( 3 );
            }
          }
          else
            if ( !GameCanvas.showLogo )
            {
              GameCanvas.stopSound( GameCanvas.currentSound );
            }
          break;

        case 53:
          returnToMenu();
          break;

        case 54:
          GameCanvas.showMessage( 77 );
          GameCanvas.changeScene( 10 );
          break;
        case 59:
          GameCanvas.showMessage( 60 );
          GameCanvas.changeScene( 10 );
          break;
        case 70:
          GameCanvas.hintsLeft++;
          // This keeps hintsLeft in 0 to 2; the new value is written to the record store at once.
          GameCanvas.hintsLeft %= 3;
          syncRecordStore( true );
          break;

        default:
          consumed = false;
          break;
      }

      // Entry 52 plays or stops sound by itself. Every other confirmed item, including unhandled
      // ones, plays sound 3.
      if ( item != 52 )
      {
        GameCanvas.playSound( 3 );
      }
    }
    else
    {
      consumed = false;
    }

    return consumed;
  }


  // Loading screen: the second image frame is revealed from the bottom up
  private static void drawProgressBar( final int percent )
  {
    fillScreen( 1 );

    // The reveal height is percent * 22 / 100, so 50% shows 11 pixel rows and 100% shows 22,
    // ending at y = 62.
    final int barHeight = percent * 22 / 100;
    final int barY = 62 - barHeight;
    GameCanvas.menuSprite.paint( graphics, 0, 0, 64, 40, 0, 0, 0 );


    graphics.setClip( 0, barY, 128, barHeight );
    GameCanvas.menuSprite.paint( graphics, 0, 1, 64, 40, 0, 0, 0 );
    graphics.setClip( 0, 0, 128, 128 );


    GameCanvas.bodyLabel.drawString( graphics, GameCanvas.messages[ 75 ], 64, 64, 17 );


    GameCanvas.bodyLabel.drawString( graphics, "" + percent + "%", 64, 74, 17 );
  }


  // Reads the lookup tables as little-endian ints from the resource
  private static boolean loadTables( final String path )
  {
    try
    {
      GameCanvas.openResourceStream( path );
      GameCanvas.readOffsetTable();
      // The read order is fixed by the resource layout: the offset table, then 256 T values, 256 U
      // values, 258 V values and 256 sine values. Each value is 4 bytes with the low byte first,
      // which makes 4104 bytes after the offset table.
      GameCanvas.tableT = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.tableT[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.tableU = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.tableU[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      if ( GameCanvas.tableV != null )
      {
        GameCanvas.tableV = null;
      }
      GameCanvas.tableV = new int[ 258 ];
      for ( int i = 0; i < 258; i++ )
      {
        GameCanvas.tableV[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.sinTable = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        // Sine values are stored as read, without fixedToPixel.
        GameCanvas.sinTable[ i ] =
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 );
      }
      // random is created only here, so randomRange needs a successful loadTables first.
      GameCanvas.random = new Random( System.currentTimeMillis() );
      GameCanvas.closeStream();
    }
    catch ( final Exception ex )
    {
      // Any exception makes the method return false before random is seeded.
      new StringBuffer().append( "!!ERROR!!" ).append( ex )
          .append( ": math_init" ).toString();
      return false;
    }
    System.gc();
    return true;
  }

  private static int distanceSquared( final int dx, final int dy )
  {
    // The result fits in an int while each of dx and dy stays within ±32767.
    return dx * dx + dy * dy;
  }


  private static int randomRange( final int min, final int max )
  {
    if ( max != min )
    {
      int nextInt;

      if ( ( ( nextInt = GameCanvas.random.nextInt() ) < 0 ) )
      {
        nextInt *= -1;
      }
      // The result lies in [min, max) when max > min, so randomRange(0, 4) yields 0 to 3. Equal
      // bounds return max, which also avoids a modulo by zero.
      return min +
          nextInt % ( max - min );
    }
    return max;
  }


  private static int lookupU( final int index )
  {
    // The index is masked to 0 to 255, so 257 reads entry 1 and -1 reads entry 255.
    return GameCanvas.tableU[ index &
        0xff ];
  }

  private static int lookupT( final int index )
  {
    return GameCanvas.tableT[ index &
        0xff ];
  }


  private static int scaleValue( final int bonus, final int score, final int selected )
  {
    // The curve splits at selected = 256. At 256 the result is bonus + 65536 / 1968 = bonus + 33.
    // At 512 it is score - 131072 / 6576 = score - 19. selected * selected * 6 stays within int
    // range only up to about 18900.
    if ( selected <= 256 )
    {
      return bonus + 256 * selected /
          ( 1536 + 432 * selected * selected / 65536 );
    }
    return score -
        selected * 256 /
            ( 432 + selected * selected * 6 / 256 );
  }
}
