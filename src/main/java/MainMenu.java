/*
 * A static menu controller that covers the login fields, the main menu list, a NET/WAP chooser, an
 * about text, a tabbed slot viewer, an exit prompt, a settings submenu and a list editor for
 * either settings or equipment choices. Each frame, handleInput and paint both switch on the
 * shared mode value, and setMode changes the mode while asking for a full repaint. Setting values
 * live in a Hashtable keyed by setting id. loadSelections, applySelections and packSelections
 * convert between that table and per-row arrays laid out by order. The list editor must be
 * prepared with initScreen before paintList and handleList run, because both read the row arrays
 * it builds.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all screens share one set of fields, and a value left by one mode is
 * still there when another mode starts.
 */
public final class MainMenu
{

  
  /**
   * These are the text ids of the main menu rows, and handleInput switches on them when a row is
   * confirmed. Only applySettings assigns this array, so it must run before mode 0 is painted or
   * handled.
   */
  public static int menuIds[];
  /**
   * There are six ids, one more than the five rows paint shows at once, so the paging and arrow
   * code in mode 0 applies to this list.
   */
  private static int defaultMenuIds[] = new int[]{
    41 , 42 , 16 , 3 , 6 , 74
  };
  /**
   * Both switches read this value: 0 is the login menu, 1 the slot viewer, 2 the about text, 3 the
   * list editor, 4 the exit prompt and 6 the settings submenu. Values 7 to 10 start a connection
   * and then move straight to mode 6.
   */
  public static int mode = 0;
  /**
   * In mode 0 this indexes menuIds. In mode 4 it picks one of the two dialog options (0 or 1).
   */
  public static int selectedIndex = 0;
  /**
   * This is the row index into settingKeys for mode 6, and it wraps at both ends.
   */
  private static int subSelection = 0;
  /**
   * This index (0 to 4) is shared by slotIcons and slotTextIds, so the highlighted tab and its
   * info text always match.
   */
  private static int slotIndex = 0;
  /**
   * It is set to 1 whenever a save also sends settings or equipment through Game.connection.
   */
  public static int pendingAction = 0;
  /**
   * Holds the text id for the about screen, and it is put back to 233 each time mode 1 or mode 2
   * returns to the menu.
   */
  private static int aboutTextId = 233;
  /**
   * Maps a setting id (Integer) to its chosen value (Integer). Ids that were never stored are
   * simply absent.
   */
  private static Hashtable cache = new Hashtable();
    
    
  /**
   * For an absent id this returns -1. Callers that use the result as an index therefore see an
   * out-of-range value, and loadSelections turns that into a reset to defaults.
   */
  public static int getValue(int i)
  {
    int j = -1;
    if( cache.get( new Integer( i ) ) != null )
      j = ( (Integer)cache.get( new Integer( i ) ) ).intValue();
    return j;
  }

  /**
   * A later put for the same id replaces the earlier value.
   */
  public static void putValue(int i, int j)
  {
    cache.put( new Integer( i ), new Integer( j ) );
  }

  public static byte[] defaultChoices = {
    0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  /**
   * These three arrays are indexed by setting id, the values found in order. They must be filled
   * before initScreen(0) or paintList reads them. hints is indexed further by the chosen value.
   */
  public static String[] labels;
  public static String optionValues[][];
  public static String hints[][];
  
  
  /**
   * Builds one byte per row of order, holding that row's stored choice. If any stored choice is
   * absent or outside its option list, every id in order is reset to Defaults.settingValues and
   * the whole read is repeated. The retry calls this method again, so the defaults must themselves
   * be in range.
   */
  public static byte[] loadSelections()
  {
    byte selections[] = new byte[ order.length ];  
    for( int i = 0; i < selections.length; i++ )
    {
      // For example, if id 5 (row 1) was never stored, getValue returns -1, and the test below
      // triggers the reset.
      selections[i] = (byte)getValue( order[i] );
      if( selections[i] < 0 || selections[i] >= optionValues[ order[i] ].length )
      {
        // stored value is out of range: restore all defaults and read again
        for( int j = 0; j < order.length; j++ )
          cache.put( new Integer( order[j] ), new Integer( Defaults.settingValues[order[j]] ) );
        // The fresh array replaces the partly filled one, and break stops the outer loop from
        // carrying on with stale indexes.
        selections = loadSelections();
        break;
      }
    }
    return selections;
  }

  /**
   * Entry i is written under setting id order[i], so the array must not be longer than order.
   */
  public static void applySelections( byte selections[] )
  {
    for( int i = 0; i < selections.length; i++ )
    {
      putValue( order[i], selections[i] );
    }
  }
  /**
   * Packs each row into a short, with the setting id in the high byte and the value in the low
   * byte. For example, id 3 with value 2 gives (3 << 8) | 2 = 770. A missing value (-1) masks to
   * 255.
   */
  public static short[] packSelections()
  {
    short packed[] = new short[order.length];
    for( int i = 0; i < packed.length; i++ )
    {
      int currentValue = getValue( order[i] );
      packed[i] = (short) ( ( order[i] << 8 ) | ( currentValue & 0xFF ) );
    }
    return packed;
  }

  /**
   * Maps a list row to a setting id. For example, row 1 edits setting 5 and row 4 edits setting 1.
   */
  public static final int order[] = {
    0, 5, 3, 4, 1, 2, 6	   
  };
  /**
   * Applies the cached settings to the game. With applySound true, it only syncs records 3 and 4
   * and leaves sound untouched. With false, setting 7 switches effects and music together. It then
   * applies setting 4 to ItemBase and setting 0 to Game.currentLimit, resets menuIds, and clears
   * the login fields unless autoLogin is set.
   */
  public static void applySettings( boolean applySound )
  {   
    if( applySound )
    {
      NetworkHelper.syncRecord( false, 3 );
      NetworkHelper.syncRecord( false, 4 );
    } else 
    {
      // Value 0 turns effects on and starts sound, and 1 turns them off and stops all sounds. Any
      // other value leaves the current state alone.
      if( getValue( 7 ) == 0 )
      {
        SoundManager.sfxEnabled = true;
        Game.startSound();
      } else
      if( getValue( 7 ) == 1 )
      {
        SoundManager.sfxEnabled = false;
        SoundManager.stopAll();
      }
      if( getValue( 7 ) == 0 )
      {
        SoundManager.musicEnabled = true;
      } else
      if( getValue( 7 ) == 1 )
      {
        SoundManager.musicEnabled = false;
      }
    }
    // Only 0 and 2 change optionEnabled, so a value of 1 keeps whatever was set before.
    if( getValue( 4 ) == 0 )
    {
      ItemBase.optionEnabled = true;
    } else
      if( getValue( 4 ) == 2 )
    {
      ItemBase.optionEnabled = false;
    }
    
    // The range check keeps the index inside Game.limits, which needs at least four entries for
    // values up to 3.
    if( getValue( 0 ) >= 0 && getValue( 0 ) <= 3 )
    {
      Game.currentLimit = Game.limits[ getValue( 0 ) ];
    }
    // Sound is stopped again when both flags are off, whatever path set them.
    if( !SoundManager.sfxEnabled && !SoundManager.musicEnabled )
    {
      SoundManager.stopAll();    
    }    
    menuIds = defaultMenuIds;
    // The boolean result is not used here. autoLogin is read on the next line.
    LoginScreen.hasCredentials();
    if( !LoginScreen.autoLogin )
    {
      LoginScreen.userName = "";
      LoginScreen.autoLogin = false; 
      LoginScreen.password = ""; 
      LoginScreen.retryCount = 1;
    }
  }

  /**
   * These are the text ids of the settings submenu rows. Mode 6 confirms by switching on the id,
   * not on the row index, and id 43 returns to the main menu.
   */
  private static int settingKeys[] = {
    18, 19, 10, 22, 23, 43
  };
  /**
   * This array is paired index by index with slotTextIds, with five entries each, matching the 0
   * to 4 range of slotIndex.
   */
  private static int slotIcons[] = {
    330, 331, 332, 333, 334
  };
  private static int slotTextIds[] = {
    335, 336, 337, 338, 339
  };
  /**
   * handleSlots lowers this by 2 each call while 18 - timerAd is at most the pixel width of text
   * 340, then resets it to 200. For a width of 100, it counts down to -84 and then starts over.
   */
  private static int timerAd = 200;
  /**
   * Holds the about text built when menu id 72 is confirmed, including the inserted version.
   */
  private static String title;

  /**
   * 0 selects NET and 1 selects WAP. The value is kept between openings of the chooser.
   */
  private static int netSelection = 0;
  
  /**
   * Draws the current mode. Most modes rebuild the back buffer only when Game.repaintState asks
   * for it, then blit it and draw moving parts straight onto g. Mode 0 instead redraws its whole
   * buffer on every call.
   */
  public static void paint( Graphics g)
  {
    switch( mode )
    {
    case 0:
    {
      Game.clearBuffer( Game.bufferGraphics );
      Game.drawLoginFrame();
      TextDraw.setColors( Game.bufferGraphics, -13559551, -2242154, 4 );
      TextDraw.drawText( Game.bufferGraphics, Game.getText( 0, LoginScreen.MAIN_MENU_ITEMS[2] ), 125, 126, 0 ); 
      TextDraw.setColors( Game.bufferGraphics, -13559551, -2242154, 4 );
      TextDraw.drawText( Game.bufferGraphics, Game.getText( 0, LoginScreen.MAIN_MENU_ITEMS[0] ), 78, 80, 8 ); 
      TextDraw.drawText( Game.bufferGraphics, Game.getText( 0, LoginScreen.MAIN_MENU_ITEMS[1] ), 78, 105, 8 ); 
      // All three fields start with the same fill. The one under optionCursor gets the highlight
      // colour below.
      int background1 = -939524096;
      int background2 = -939524096;
      int background3 = -939524096;
      if( optionCursor == 0 )
      {
        background1 = -395174377;
      } else
      if( optionCursor == 1 )
      {
        background2 = -395174377;
      } else
      if( optionCursor == 2 )
      {
        Game.bufferGraphics.setColor( -395174377 );
        Game.bufferGraphics.fillRect( 125, 123, 48, 16 );
        TextDraw.setColors( Game.bufferGraphics, -9080, -13032703, 4 );
        TextDraw.drawText( Game.bufferGraphics, Game.getText( 0, LoginScreen.MAIN_MENU_ITEMS[2] ), 125, 126, 0 );
      }
      TextDraw.setColors( Game.bufferGraphics, 16777215, 16777215, 1 );
      TextDraw.drawString( Game.bufferGraphics, MenuState.label, 185, 126, 0 ); 
      UiRenderer.drawStyledBox( Game.bufferGraphics, 81, 75, 108, 20, 199, -1, 0x40000, 0x7f6f6d, 0x40000, false, background1 );
      UiRenderer.drawStyledBox( Game.bufferGraphics, 81, 100, 108, 20, 199, -1, 0x40000, 0x7f6f6d, 0x40000, false, background2 );
      UiRenderer.drawStyledBox( Game.bufferGraphics, 81, 125, 16, 16, 199, -1, 0x40000, 0x7f6f6d, 0x40000, false, background3 );
      if( LoginScreen.autoLogin )
      {
        Game.uiSprites.drawFrame( Game.bufferGraphics, 65, 83, 127, 0 );
      }
      if( LoginScreen.userName != null )
      {
        TextDraw.setColors( Game.bufferGraphics, 16777215, 16777215, 1 );
        TextDraw.drawText( Game.bufferGraphics, LoginScreen.userName, 95, 80 );
      }
      // the password is shown masked
      String s = new String();
      if( LoginScreen.password != null )
      {
        for( int i1 = 0; i1 < LoginScreen.password.length(); i1++ )
        {
          s = new StringBuffer().append( s ).append( "*" ).toString();
        }
      }
      TextDraw.setColors( Game.bufferGraphics, 16777215, 16777215, 1 );
      TextDraw.drawText( Game.bufferGraphics, s, 95, 107 );
      Game.repaintState = 0;
      // Everything drawn after this blit goes straight to g, so the list rows and the chooser are
      // drawn over the buffered frame.
      g.drawImage( Game.bufferImage, 0, 0, 0 );
      UiRenderer.drawSoftKeyBar( g, 4, 463 );
      // The menu pages in groups of five, clamped so the last page is full. With six ids and
      // selectedIndex 5, 5 / 5 * 5 = 5 and 6 - 5 < 5, so yOffset becomes 1 and rows 1 to 5 show.
      // handleInput uses the same offset to map touches.
      int yOffset = 0;
      if( menuIds.length > 5 )
      {
        if( selectedIndex <= 4 )
        {
          yOffset = 0;
        }
        else
        {
          yOffset = selectedIndex / 5 * 5;
        }
        if( menuIds.length - yOffset < 5 )
        {
          yOffset = menuIds.length - 5;
        }
      }
      for( int i = 0; i + yOffset < menuIds.length && i < 5; i++ )
      {
        TextDraw.setColors( g, -4426732, -13032703, 4 );
        // Rows are 25 px apart from y 158, and the row whose absolute index equals selectedIndex
        // is drawn highlighted.
        UiRenderer.drawIconText( g, Game.getText( 0, menuIds[i + yOffset] ), 98, 158 + i * 25, i + yOffset == selectedIndex );
        
      }
      if( menuIds.length > 5 )
      {
        Game.arrowSprite.advance();
        Game.arrowSprite.drawWithFlags( g, 98 + ( Game.uiSprites.frameWidth( 0xc9 ) >> 1 ) / 2, 163, 2 );
        Game.arrowSprite.drawWithFlags( g, 98 + ( Game.uiSprites.frameWidth( 0xc9 ) >> 1 ) / 2, 278, 0 );
      }
      // The chooser is drawn last, so it covers the menu while it is open.
      if( LoginScreen.netChooserOpen ) UiRenderer.drawDialogResettingCounter( g, Game.getText( 654 ), LoginScreen.optionLabels, netSelection, 142, true, Game.getText( 655 ), true );
      return;
    }

    case 1:
      paintSlots( g);
      return;

    case 2:
    {
      UiRenderer.drawMessageBox( g, true, -1, 5, Game.getText( 0, 0xa5 ) );
      TextDraw.setColors( g, 16777215, -16777216, -1 );
      TextDraw.drawString( g, Game.getText( 0, 0x48 ), 120, 52, 0x11 ); 
      TextDraw.setColors( g, 16179625, -13870883, -1 );
      Game.drawInfoText( g, 120, 80, true, 0x11 );
      return;
    }

    case 3:
      paintList( g);
      return;

    // Modes 7 to 11 draw nothing. Modes 7 to 10 switch to mode 6 on their first handleInput call.
    case 7:
    case 8:
    case 10:
    case 11:
    default:
      return;

    case 6:
      paintSubmenu( g);
      break;
      
    case 4:
    {
      // The prompt is drawn into the buffer only when a repaint was requested. Later frames just
      // blit it and redraw the dialog, with its selection, on top.
      if( Game.repaintState != 0  )
      {
        UiRenderer.drawMessageBox( Game.bufferGraphics, true, 4, 5, Game.getText( 0, 0xeb ) );
        Game.repaintState = 0;
      }
      g.drawImage( Game.bufferImage, 0, 0, 0 );
      String s1[] = {
        Game.getString( 0x11b ), Game.getString( 0xfc )
      };
      
      UiRenderer.drawDialogResettingCounter(g, Game.getString( 0x197 ), s1, selectedIndex, 150, true, Game.getString( 0xef ), true );
    }
    }
  }
    
  /**
   * Runs once per frame for the current mode. In mode 0, optionCursor 0 to 2 points at the user
   * name, password and auto-login controls, and 3 means the menu list has focus. The NET/WAP
   * chooser, while open, takes all mode 0 input.
   */
  public static void handleInput()
  {
    switch( mode )
    {
    case 0:
    {
      // While netChooserOpen is set, the NET/WAP chooser takes all input for this mode. Confirm or
      // back closes it.
      if( LoginScreen.netChooserOpen )
      {
        String items[] = {
          "NET", "WAP"
        };
        int touched = 0;
          
        // Touching the option that is already selected counts as a confirm. Touching the other one
        // only moves the selection and requests a repaint.
        if( ( touched = Game.touchedOption( items.length, 0 ) ) != -1 )
        {
          if( netSelection == touched )
            Game.tapConfirmed = true;
          else
          {
            netSelection = touched;
            Game.repaintState = 3;
          }
        }
        // With two options there is no wrap: up only moves from 1 to 0, and down only from 0 to 1.
        if( Game.isKeyPressed( 16388 ) )
        {
          if( netSelection == 1 )
          {
            netSelection--;
          }
        } else if( Game.isKeyPressed( 33024 ) )
        {
          if( netSelection == 0 )
          {
            netSelection++;
          }
        } else if( Game.isKeyPressed( 196608 ) || Game.tapConfirmed )
        {
          switch( netSelection )
          {
          case 0:
            Game.useWap = false;
            break;

          case 1:
            Game.useWap = true;
            break;

          default:
            break;
          }
          // The choice is kept in netChoice[0] and record 6 is synced with true, besides setting
          // Game.useWap.
          LoginScreen.netChooserOpen = false; LoginScreen.netChoice[0] = (byte) netSelection; NetworkHelper.syncRecord( true, 6 );
        } else if( Game.isKeyPressed( 262144 ) )
        {
          LoginScreen.netChooserOpen = false;
        }
      } else
      {
        // The tap flag is cleared first, so only a touch seen in this frame can confirm below.
        Game.tapConfirmed = false;
        Game.updatePointer();
        if( !Game.noPointerEvent() )
        {
          // touch areas of the user name, password and auto-login controls
          int[][] optionRects = new int[4][4];
          // The three field areas are 170 by 23 px from x 35, stacked at y 73, 96 and 119. Only
          // those three are tested in the loop below.
          for( int row = 0; row < 3; row++ ) 
          {
            optionRects[row][0] = 35;
            optionRects[row][1] = 73 + row * 23;
            optionRects[row][2] = 170;
            optionRects[row][3] = 23;
          }
          optionRects[3][0] = 65;
          optionRects[3][1] = optionRects[2][1] + 23;
          optionRects[3][2] = 85;
          optionRects[3][3] = 23;
          for( int idx = 0; idx < 3; idx++ )
          {
            if( Game.isTouched( optionRects[idx] ) )
            {
              if( optionCursor == idx )
                Game.tapConfirmed = true;
              else
              {
                optionCursor = idx;
                Game.repaintState = 3;
              }
              break;
            }
          }
          // A touched visible row is turned into an absolute index with the same offset paint
          // uses. For example, with six ids and selectedIndex 5 the offset is min(5, 1) = 1, so
          // visible row 4 maps to 5. Touching the row that is already selected while the list has
          // focus confirms it.
          int row = Game.touchedRow( menuIds.length > 5 ? 5 : menuIds.length, 98, 158, Game.uiSprites.frameWidth( 0xc9 ), 25 );
          if( row >= 0 && ( row += menuIds.length > 5 ? Math.min( selectedIndex / 5 * 5, menuIds.length - 5 ) : 0 ) == selectedIndex && optionCursor == 3 ) Game.tapConfirmed = true;
          else if( row >= 0 ) { selectedIndex = row; optionCursor = 3; Game.repaintState = 3; }
        }
        // This snapshot lets the key handling below tell whether the selection really moved, and
        // only then mark the scroll target dirty.
        previousIndex = selectedIndex;
        if( Game.isKeyPressed( 16388 ) )
        {
          // Up moves between the fields. From the first list row it returns focus to the
          // auto-login control (cursor 2) rather than leaving the list index.
          if( ( optionCursor < 3 && optionCursor > 0 ) || ( selectedIndex == 0 && optionCursor == 3 ) )
          {
            optionCursor--;
          } else if( optionCursor == 3 )
          {
            if( selectedIndex == 0 )
            {
              selectedIndex = menuIds.length - 1;
            } else
            {
              selectedIndex--;
            }
            if( previousIndex != selectedIndex )
            {
              scrollDirty = true;
            }
          }
        } else if( Game.isKeyPressed( 33024 ) )
        {
          // Down walks from the fields into the list, then through the rows, and wraps from the
          // last row to the first.
          if( optionCursor < 3 )
          {
            optionCursor++;
          } else if( optionCursor == 3 )
          {
            if( selectedIndex == menuIds.length - 1 )
            {
              selectedIndex = 0;
            } else
            {
              selectedIndex++;
            }
            if( previousIndex != selectedIndex )
            {
              scrollDirty = true;
            }
          }
        } 
        if( scrollDirty )
        {
          scrollDirty = false;
          // The target keeps the selected row one step below the top. It is then clamped to the
          // range from 125 - 25 * length up to 0. With six ids that range is -25 to 0, so
          // selectedIndex 5 gives -100, which is clamped to -25.
          scrollTarget = 25 - selectedIndex * 25;
        }
        if( menuIds.length > 5 )
        {
          if( scrollTarget > 0 )
          {
            scrollTarget = 0;
          } else if( scrollTarget < 125 - 25 * menuIds.length )
          {
            scrollTarget = 125 - 25 * menuIds.length;
          }
          // ease the list offset towards its target
          int scrollSpeed = Math.abs( scrollOffset - scrollTarget ) / 5 < 3 ? 3 : Math.abs( scrollOffset - scrollTarget ) / 4;
          if( scrollOffset > scrollTarget )
          {
            if( ( scrollOffset -= scrollSpeed ) <= scrollTarget )
            {
              scrollOffset = scrollTarget;
            }
          } else if( scrollOffset < scrollTarget )
          {
            if( ( scrollOffset += scrollSpeed ) >= scrollTarget )
            {
              scrollOffset = scrollTarget;
            }
          }
        }
        // The fields dispatch actions 0 and 1, the check box toggles, and a list row is acted on
        // by its menu id rather than its position.
        if( Game.isKeyPressed( 196608 ) || Game.tapConfirmed )
        {
          Game.tapConfirmed = false;
          if( optionCursor == 0 )
          {
            ActionDispatch.dispatch( (byte) 0 );
          } else if( optionCursor == 1 )
          {
            ActionDispatch.dispatch( (byte) 1 );
          } else if( optionCursor == 2 )
          {
            if( LoginScreen.autoLogin )
            {
              LoginScreen.autoLogin = false;
            } else
            {
              LoginScreen.autoLogin = true;
            }
          } else if( optionCursor == 3 )
          {
            switch( menuIds[selectedIndex] )
            {
              case 41:
              {
                exitScreen( true );
                return;
              }
              case 74:
              {
                // The exit prompt opens on option 1, which returns to this menu, so a stray
                // confirm does not quit.
                selectedIndex = 1;
                setMode( 4 );
                return;
              }
              case 42:
              {
                // Both fields must be non-null and non-empty before record 3 connects. Otherwise
                // message 0x4c9 is shown.
                if( LoginScreen.userName == null || LoginScreen.password == null || LoginScreen.userName.length() == 0 || LoginScreen.password.length() == 0 )
                {
                  Game.showMessage( Game.getString( 0x4c9 ) );
                  return;
                }
                LoginScreen.startConnection( 3 );
                return;
              }

              case 71:
              {
                setMode( 1);
                Game.setInfoText( Game.getText( 0, slotTextIds[slotIndex] ), 190, 16 );
                return;
              }

              case 72:
              {
                StringBuffer stringbuffer = new StringBuffer( Game.getText( 0, aboutTextId ) );
                // charAt(3) needs the about text to be at least four characters long. When that
                // character matches string 0x196, " v" and the version are inserted at index 4.
                if( String.valueOf( stringbuffer.charAt( 3 ) ).equals( Game.getString( 0x196 ) ) && Game.versionName != null )
                {
                  stringbuffer.insert( 4, new StringBuffer().append( " v" ).append( Game.versionName ).toString() );
                }
                Game.setInfoText( title = stringbuffer.toString(), 190, 15 );
                setMode( 2 );
                return;
              }
              case 16:
              {
                ActionDispatch.dispatch( (byte) 2 );
                return;
              }
              case 3:
              {
                LoginScreen.startConnection( 16 );
                Game.connectFromMenu = true;
                return;
              }
              case 6:
              {
                // break leaves the switch and the method then returns, so the chooser shows on the
                // next frame.
                LoginScreen.netChooserOpen = true;
                break;
              }
              case 15:
              {
                LoginScreen.startConnection( 5 );
                break;
              }
              case 17:
              {               
                setMode( 6 );
                subSelection = 0;
                return;
              }

              case 73:
              {
                setMode( 3);
                // initScreen(0) reads the cache through loadSelections, so the record call is made
                // before the list is built.
                NetworkHelper.syncRecord( false, 3 );
                initScreen( 0);
                return;
              }

              default:
              {
                return;
              }
            }
          }
        }
      }
      return;
    }
      
    case 1:
      handleSlots();
      return;

    // The info text is still updated on the frame that handles back.
    case 2:
      if( Game.isKeyPressed( 262144 ) )
      {
        setMode( 0);
        aboutTextId = 233;
        Game.repaintState = 3;
      }
      Game.updateInfoText( true );
      return;

    case 3:
      handleList();
      return;

    case 4:
    {
      // Two options that wrap both ways. Confirm also accepts mask 196640 and a left soft tap.
      // Back or a right soft tap acts like choosing option 1.
      Game.tapConfirmed = false;
      int i;
      if( ( i = Game.touchedOption( 2, 0 ) ) != -1 )
      {
        if( selectedIndex == i )
          Game.tapConfirmed = true;
        selectedIndex = i;
      }
      if( Game.isKeyPressed( 16388 ) )
      {
        if( selectedIndex > 0 )
          selectedIndex--;
        else
        {
          selectedIndex = 1;
        }
      } else if( Game.isKeyPressed( 33024 ) )
      {
        if( selectedIndex < 1 )
        {
          selectedIndex++;
        } else
        {
          selectedIndex = 0;
        }
      } else if( Game.isKeyPressed( 196640 ) || Game.isLeftSoftTapped() || Game.tapConfirmed )
      {
        switch( selectedIndex )
        {
        case 0:
          GameBase.confirmExit();
          break;

        case 1:
          selectedIndex = 0;
          setMode( 0);
          break;

        default:
          break;
        }
      } else
      {
        if( Game.isKeyPressed( 262144 ) || Game.isRightSoftTapped() )
        {
          selectedIndex = 0;
          setMode( 0);
        }
        // break leaves the switch, which ends the method just as return does.
        break;
      }
      return;
    }

    case 6:
    {
      Game.tapConfirmed = false;
      // Rows are 25 px from y 70, so pressY 120 gives row 2. Java division truncates, so a y of 65
      // to 69 also gives row 0, and the 150 px height tops out at row 5, the last of the six keys.
      if( Game.isAreaTouched( 65, 65, 95, 150 ) )
      {
        int j;
        if( ( j = ( Game.pressY - 70 ) / 25 ) == subSelection )
          Game.tapConfirmed = true;
        subSelection = j;
      }
      if( Game.isKeyPressed( 16388 ) )
      {
        if( subSelection == 0 )
          subSelection = settingKeys.length - 1;
        else
          subSelection--;
        Game.repaintState = 3;
      } else if( Game.isKeyPressed( 33024 ) )
      {
        if( subSelection == settingKeys.length - 1 )
          subSelection = 0;
        else
          subSelection++;
        Game.repaintState = 3;
      } else if( Game.isKeyPressed( 196608 ) || Game.tapConfirmed )
      {
        // Each key maps to its own ActionDispatch code, and the repaint below is requested for all
        // of them.
        switch( settingKeys[subSelection] )
        {
        case 22:
          ActionDispatch.dispatch( (byte) 62 );
          break;

        case 23:
          ActionDispatch.dispatch( (byte) 63 );
          break;
        case 18:
          ActionDispatch.dispatch( (byte) 60 );
          break;

        case 19:
          ActionDispatch.dispatch( (byte) 61 );
          break;

        case 10:
          ActionDispatch.dispatch( (byte) 6 );
          break;

        case 43:
          setMode( 0);
          break;

        default:
          break;
        }
        Game.repaintState = 3;
      } else if( Game.isKeyPressed( 262144 ) )
      {
        setMode( 0);
      }
      return;
    }

    // Modes 7 to 10 differ only in the connection type they start, and each lasts a single frame
    // before moving to mode 6.
    case 7:
      LoginScreen.startConnection( 12 );
      setMode( 6 );
      return;

    case 8:
      LoginScreen.startConnection( 13 );
      setMode( 6 );
      return;

    case 9:
      LoginScreen.startConnection( 14 );
      setMode( 6 );
      return;

    case 10:
      LoginScreen.startConnection( 15 );
      setMode( 6 );
      break;

    default:
      break;
    }
  }

  /**
   * Handles the slot viewer. Touching a tab or pressing the side keys changes slotIndex and
   * reloads its info text. Up and down, or the arrow areas, scroll that text 2 lines at a time.
   * Back leaves through goBack when screen 44 is stacked, and otherwise returns to mode 0.
   */
  public static void handleSlots()
  {
    if( !Game.isReady() )
    {
      return;
    }
    // tabHitAreas is asked for five rectangles, one per slot, and the first touched one wins.
    int[][] rects = Game.tabHitAreas( 5, 20, 30, 36, 30, 2 );
    Game.tapConfirmed = false;
    for( int j = 0; j < 5; j++ )
    {
      if( Game.isTouched( rects[j] ) )
      {
        slotIndex = j;
        Game.setInfoText( Game.getText( 0, slotTextIds[slotIndex] ), 190, 16 );
        Game.repaintState = 3;
        break;
      }
    }
    if( Game.isKeyPressed( 262144 ) )
    {
      if( Game.hasScreen( 44 ) )
      {
        selectedIndex = 0;
        Game.repaintState = 3;
        Game.stateChanged = true;
        Game.repaintState = 3;
        Game.goBack();
      } else
      {
        setMode( 0);
        aboutTextId = 233;
        Game.repaintState = 3;
      }
    }
    // Unlike the lists, the tabs stop at 0 and 4 instead of wrapping, and the info text is reset
    // even when the index did not change.
    if( Game.isKeyPressed( 4112 ) )
    {
      Game.repaintState = 3;
      if( slotIndex > 0 )
      {
        slotIndex--;
      }
      Game.setInfoText( Game.getText( 0, slotTextIds[slotIndex] ), 190, 16 );
    } else if( Game.isKeyPressed( 8256 ) )
    {
      Game.repaintState = 3;
      if( slotIndex < 4 )
      {
        slotIndex++;
      }
      Game.setInfoText( Game.getText( 0, slotTextIds[slotIndex] ), 190, 16 );
    } else
    {
      if( Game.isKeyPressed( 16388 ) || Game.isAreaTouched( 100, 60, 40, 30 ) )
      {
        if( Game.textScroll > 0 )
          Game.textScroll -= 2;
      } else
      if( Game.isKeyPressed( 33024 ) || Game.isAreaTouched( 100, 268, 40, 30 ) )
      {
        int layout[ ];
        layout = TextLayout.wrapLines( Game.infoText, 210 );

        // This is the same bound paintSlots uses to decide whether to draw the down arrow, so the
        // arrow and scrolling stop together.
        if( Game.textScroll + 16 < layout[ 0 ] )
          Game.textScroll += 2;
      }
    }
    if( 18 - timerAd <= TextDraw.stringWidth( Game.getText( 0, 340 ) ) )
    {
      timerAd -= 2;
    } else
    {
      timerAd = 200;
    }
  }
  /**
   * The buffer with the tabs is rebuilt only on a repaint request. The wrapped info text, with its
   * scroll offset, is drawn on top every frame.
   */
  public static void paintSlots(Graphics g)
  {
    if( Game.repaintState != 0 )
    {
      UiRenderer.drawMessageBox( Game.bufferGraphics, true, -1, 0x5, Game.getText( 0, 0xa5 ) );
      UiRenderer.drawItemSlots( Game.bufferGraphics, 10, 27, 220, 260, 20, 5, 16, slotIndex, slotIcons );
      Game.repaintState = 0;

      Game.bufferGraphics.setColor( 0 );
    }
    g.drawImage( Game.bufferImage, 0, 0, 0 );
    TextDraw.setColors( g, 16179625, -13870883, -1 );
    int layout[] = TextLayout.wrapLines( Game.infoText, 210 );
    TextLayout.drawTextLines( g, Game.infoText, layout, 0xf, 72, Game.textScroll, 16, 0, false );
    {
      int k = Game.uiSprites.frameWidth( 0x5e );
			
      Game.arrowSprite.advance();
      if( Game.textScroll > 0 )
      {
        // The arrows are centred on the 240-pixel width, using the frame width of sprite 0x5e.
        Game.arrowSprite.drawWithFlags( g, 0xf0 - k >> 1, 72, 2 );
      }
      // The minus sign binds tighter than the shift, so the x position is (240 - k) / 2. For
      // example, k 20 gives 110.
      if( Game.textScroll + 16 < layout[0] )
        Game.arrowSprite.drawWithFlags( g, 0xf0 - k >> 1, 280, 0 );
    }
  }
  /**
   * The buffer is rebuilt only when repaintState is exactly 3. Rows are laid out 25 px apart from
   * y 70, which matches the touch formula in mode 6.
   */
  private static void paintSubmenu( Graphics g )
  {
    if( Game.repaintState == 3 )
    {
      UiRenderer.drawMessageBox( Game.bufferGraphics, true, 0x4, 0x5, Game.getText( 0, 0xa5 ) );
      Game.repaintState = 0;
    }
    g.drawImage( Game.bufferImage, 0, 0, 0 );
    for( int i = 0; i < settingKeys.length; i++ )
    {
      TextDraw.setColors( g, -4426732, -13032703, 0x4 );
      UiRenderer.drawIconText( g, Game.getText( 0, settingKeys[i] ), 70, 70 + i * 25, i == subSelection );
    }
  }

  /**
   * Every mode change requests a full repaint, so the next paint rebuilds the buffer for the new
   * mode.
   */
  private static void setMode( int i )
  {
    mode = i;
    Game.repaintState = 3;
  }

  /**
   * Holds the five equipment choices. In the equipment list, rowSelections refers to this same
   * array, so edits made there change it immediately.
   */
  public static byte savedChoices[] = new byte[5];
  private static int cursor = 0;
  private static String rowLabels[];
  private static String rowValues[][];
  /**
   * For screenType 0 this is a fresh array from loadSelections. For screenType 1 it is
   * savedChoices itself.
   */
  private static byte rowSelections[];
  /**
   * Indexed by row and then by the saved choice, and shown in the bottom box of the equipment list
   * when the grid is not being edited.
   */
  public static String choiceLabels[][];
  private static String header;
  /**
   * 0 makes the list edit settings through order, and 1 makes it edit equipment choices.
   */
  public static int screenType = 0;
  public static String sharedOptions[];

  /**
   * The defaults are copied into the existing array rather than replacing it, so any list already
   * pointing at savedChoices sees them.
   */
  public static void resetDefaults()
  {
    byte equipDefaults[] = new byte[] {
        0, 2, 6, 2, 0
    };
    for( int i = 0; i < 5; i++ )
    {
      savedChoices[i] = equipDefaults[i];
    }
  }
  public static boolean autoSave = true;
  public static int optionCursor = 0;

  /**
   * Prepares the row arrays for paintList and handleList and puts the cursor on the first row. For
   * type 0, the labels and value strings are copied out per row in order. For type 1, the rows are
   * built from string ids and share savedChoices directly.
   */
  public static void initScreen( int type )
  {
    new Button( 0xc9, 0xca );
    cursor = 0;
    screenType = type;
    if( type == 0 )
    {
      rowSelections = loadSelections();
      header = ( Game.hasScreen( 43 ) ? Game.getText( 0x195 ) : Game.getText( 0, 0xa5 ) );
      
      rowLabels = new String[ order.length ];
      rowValues = new String[ order.length ][];
      for( int j = 0; j < rowLabels.length; j++ )
      {
        rowLabels[j] = labels[order[j]];
        // Fresh arrays per row keep rowValues separate from optionValues, although the strings
        // themselves are shared.
        rowValues[j] = new String[optionValues[order[j]].length];
        for( int k = 0; k < optionValues[order[j]].length; k++ )
        {
          rowValues[j][k] = optionValues[order[j]][k];
        }
      }
    } else if( type == 1 )
    {
      EquipScreen.init( false, true, true );
      header = Game.getString( 0x194 );
      rowSelections = savedChoices;
      rowLabels = new String[] {
        Game.getString( 0x198 ), Game.getString( 0x199 ), Game.getString( 0x19a ), Game.getAltString( 0x133 ), Game.getString( 0x19f )
      };
      // The five rows offer 3 values, sharedOptions twice, 3 values and 2 values, so each
      // savedChoices entry must stay within its row's count.
      rowValues = new String[][] {
        {
          Game.getString( 0x59f ), Game.getString( 0x5a1 ), Game.getAltString( 0x4b )
        },
        sharedOptions, sharedOptions, {
          Game.getAltString( 0x134 ), Game.getAltString( 0x135 ), Game.getAltString( 0x136 )
        }, {
          Game.getString( 0x1a0 ), Game.getString( 0x1a2 )
        }
      };
    }
  }
  private static boolean scrollDirty = false;

  private static int previousIndex = selectedIndex;
  private static int scrollTarget = 0;
  private static int scrollOffset = 0;
  
  /**
   * Draws the list editor. m, n and p are the number of visible rows, the top y and the row
   * height, used by the arrow block at the end. Type 0 keeps 12, 45 and 28. Type 1 replaces them
   * after drawing its six-row window.
   */
  public static void paintList(Graphics g)
  {
    int m = 12;
    int n = 45;
    int p = 28;
    if( Game.repaintState == 3 )
    {
      UiRenderer.drawMessageBox( Game.bufferGraphics, true, 0x4, 0x5, header );
      if( screenType != 1  )
      {
        UiRenderer.drawPanelNoAlpha( Game.bufferGraphics, 20, 40, 200, 210, false, "", false );
      }
      Game.repaintState = 0;
    }
    g.drawImage( Game.bufferImage, 0, 0, 0 );
    if( screenType == 1  )
    {
      EquipScreen.drawItemInfo( g, Game.getString( 1444 ) );
      
      int startIdx = 0;
      // The window shows six rows. Once the cursor passes row 5, it shows the last six.
      if( rowLabels.length > 6 )
      {
        if( cursor <= 5 )
        {
          startIdx = 0;
        } else
        {
          startIdx = rowLabels.length - 6;
        }
      }
      UiRenderer.drawButtonWithLabel( g, 30, 90, 180, 20, 200, true, -1476395008, Game.getString( 617 ) );
      UiRenderer.drawPanelNoAlpha( g, 30, 110, 180, 140, false, "", false );
				
      // While the grid is being edited, the row frame is hidden so only the grid cursor shows
      // focus.
      if( !editing )
        UiRenderer.drawSlotFrameOption( g, 40, 118 + ( cursor - startIdx ) * 23, 160, 23, true );
				
      for( int i = 0; i < 6 && startIdx + i < rowLabels.length; i++ )
      {
        if( cursor == i + startIdx && !editing )
          TextDraw.setColors( g, -5041, 16179625, -1 );
        else
          TextDraw.setColors( g, 16179625, 16179625, -1 );
        TextDraw.drawString( g, rowLabels[startIdx + i], 45, 118 + i * 23 + 23 / 2, 2 );
        String s2;
        s2 = rowValues[startIdx + i][rowSelections[startIdx + i]];
        // value between left and right selector arrows
        int arrowHeight = Game.uiSprites.frameHeight( 94 );
        // The minus sign binds tighter than the shift, so each arrow is centred as (23 - h) / 2
        // inside its 23 px row. For example, h 9 gives 7.
        Game.uiSprites.drawFrameToBuffer( 94, 125, 118 + i * 23 + ( 23 - arrowHeight >> 1 ), 0 );
        Game.uiSprites.drawFrameToBuffer( 94, 195, 118 + i * 23 + ( 23 - arrowHeight >> 1 ), 1 );
        TextDraw.drawString( g, s2, 160, 118 + i * 23 + 11, 3 );
      }
      TextDraw.setColors( g, ContactEntry.qualityColors[1], 16179625, -1 );
      String s1 = null;
      // While editing, the bottom box shows the equipment detail text. Otherwise it shows
      // choiceLabels for the cursor row and its saved choice.
      if( editing )
      {
        s1 = EquipScreen.getDetailText();
        Game.drawCursor( g, Game.cursorX, Game.cursorY, EquipScreen.cursorWidth, EquipScreen.cursorWidth );
        UiRenderer.drawTitledBox( g, 10, 260, 220, 21, s1 );
      } else
      {
        int k = cursor;
        s1 = choiceLabels[k][savedChoices[k]];
        UiRenderer.drawTitledBox( g, 10, 260, 220, 21, s1 );
      }
      int visibleEntries = 6;
      int listStartY = 145;
      int itemSpacing = 23;
			
      TextDraw.setColors( Game.bufferGraphics, -4426732, -13032703, 0x4 ); 

      if( editing )
      {
        TextDraw.drawText( g, Game.getText( 0x5ab ), 120, 320 - Game.uiSprites.frameHeight( 0xc9 ) + 2 + 2, 1 ); 
      }
      else
      {
        UiRenderer.drawCenteredText( g, Game.getString( 176 ), 120, 298, 0, 18, 301 );
      }
      p = itemSpacing;
      m = visibleEntries;
      n = listStartY;
    } else if( screenType == 0 )
    {
      int i = 0;
      // The window moves only when there are 13 or more rows. The cursor then either sits in the
      // first 12 or the last 12 are shown.
      if( rowLabels.length >= 13 )
      {
        if( cursor <= m - 1 )
        {
          i = 0;
        } else
        {
          i = rowLabels.length - m;
        }
      }
      
      UiRenderer.drawButton( g, 28, 45, 180, 200, 200, true, -1476395008 );
      UiRenderer.drawSlotFrameOption( g, 30, 45 + ( cursor - i ) * 28 , 175, 28, true );
      for( int j = 0; j < m && i + j < rowLabels.length; j++ )
      {
        if( cursor == j + i )
          TextDraw.setColors( g, -5041, 16179625, -1 ); 
        else
          TextDraw.setColors( g, 16179625, 16179625, -1 ); 
        TextDraw.drawString( g, rowLabels[i + j], 35, 45 + j * 28 + 14, 2 );
        TextDraw.drawString( g, rowValues[i + j][rowSelections[i + j]], 155, 45 + j * 28 + 14, 2 ); 
      }
      // The hint is looked up by setting id and current choice, so it changes as soon as the value
      // is cycled.
      UiRenderer.drawTitledBox( g, 10, 260, 220, 21, hints[order[cursor]][rowSelections[cursor]] );
      UiRenderer.drawCenteredText( g, Game.getString( 176 ), 120, 298, 0, 18, 301 );
    }
    // Arrows appear only when there are more rows than the window holds. They sit 13 px above n
    // and 13 px below n + m * p.
    if( rowLabels.length > m )
    {
      int k = m;
      Game.arrowSprite.advance();
      if( cursor != 0 )
      {
        Game.arrowSprite.drawWithFlags( g, ( 240 - Game.uiSprites.frameWidth( 0x5e ) ) >> 1, n - 13, 2 );
      }
      if( cursor < rowLabels.length - 1 )
      {
        Game.arrowSprite.drawWithFlags( g, ( 240 - Game.uiSprites.frameWidth( 0x5e ) ) >> 1, n + k * p + 13, 0 );
      }
    }
  }

  /**
   * Up and down move the cursor, and down wraps to the first row. On the top row, up wraps to the
   * last row in the settings list but hands focus to the grid in the equipment list. Key 65536
   * cycles the value of the current row, so a 3-value row goes from 2 back to 0.
   */
  private static void moveCursor()
  {
    if( Game.isKeyPressed( 16388 ) )
    {
      if( cursor != 0 )
      {
        cursor--;
      } else if( screenType == 1 )
      {
        editing = true;
      } else if( screenType == 0 )
      {
        cursor = rowLabels.length - 1;
      }
    } else if( Game.isKeyPressed( 33024 ) )
    {
      if( cursor != rowLabels.length - 1 )
      {
        cursor++;
      } else
      {
        cursor = 0;      
      }
    } 
    else if( Game.isKeyPressed( 65536 ) )
    {
      if( rowSelections[cursor] + 1 != rowValues[cursor].length )
      {
        rowSelections[cursor]++;
      } else
      {
        rowSelections[cursor] = 0;
      }
    }
  }

  /**
   * True while the equipment grid has input focus instead of the rows.
   */
  public static boolean editing = false;
  
  /**
   * Per-frame input for the list editor. Keys go to moveCursor or to EquipScreen, then touches are
   * read, then save (131072) and back (262144). Save writes changes. Back leaves without them,
   * because for settings rowSelections is a separate copy of the cache.
   */
  public static void handleList()
  {
    if( !Game.isReady() )
      return;
    if( screenType == 1  )
    {
      if( !EquipScreen.isLocked )
        EquipScreen.isLocked = true;
      if( editing )
      {
        EquipScreen.handleInput();
         
        // While editing, key 1 empties the equipment slot that is currently selected.
        if( Game.isKeyPressed( 1 ) )
        {
          EquipScreen.equippedItems[EquipScreen.selectedSlot] = 0;
        }
      }
      else
      {  
        moveCursor();
      }  
    } else if( screenType == 0 )
    {
      moveCursor();
    }
    if( screenType == 1  )
    {
      // A grid touch gives focus to the grid. Otherwise, tapping a row moves the cursor there, and
      // tapping the current row also cycles its value. Either way, grid editing ends and the slot
      // selection is cleared.
      if( EquipScreen.handleGridTouch() )
      {
        editing = true;
      }
      else
      for( int i = 0; i < rowLabels.length; i++ )
      {
        if( Game.isAreaTouched( 40, 118 + i * 23, 160, 23 ) )
        {
          if( i == cursor )
          {
            if( rowSelections[cursor] + 1 != rowValues[cursor].length )
            {
              rowSelections[cursor]++;
            } else
            {
              rowSelections[cursor] = 0;
            }
          }
          if( i < rowLabels.length )
          {
            cursor = i;
          }
          
          editing = false;
          EquipScreen.selectedSlot = -1;
          UiRenderer.marqueeOffset = 13;
        }
      }
    
    }
    else if( screenType == 0 )
    {
      // The offset follows the same 12-row window as paintList, so touches map to the rows as
      // drawn.
      int idxoffset = 0;
      if( rowLabels.length >= 13 )
      {
        if( cursor <= 12 - 1 )
        {
          idxoffset = 0;
        } else
        {
          idxoffset = rowLabels.length - 12;
        }
      }
      
      if( screenType == 1  )
      {
        if( Game.isAreaTouched( 30, 45, 180, 200 ) )
        {
          int k;
          if( ( k = ( Game.pressY - 45 ) / 16 + idxoffset ) == cursor )
          {
            if( rowSelections[cursor] + 1 != rowValues[cursor].length )
            {
              rowSelections[cursor]++;
            } else
            {
              rowSelections[cursor] = 0;
            }
          }
          cursor = k;
        }
      } else
        if( Game.isAreaTouched( 30, 45, 180, order.length * 28 ) )
      {
        // Rows are 28 px from y 45, so pressY 110 gives (110 - 45) / 28 = 2. The touch area is
        // order.length * 28 px tall, which covers only the real rows.
        int j;
        if( ( j = ( Game.pressY - 45 ) / 28 + idxoffset ) == cursor )
        {
          if( rowSelections[cursor] + 1 != rowValues[cursor].length )
          {
            rowSelections[cursor]++;
          } else
          {
            rowSelections[cursor] = 0;
          }
        }
        cursor = j;
      } else
      {
        // Touches above and below the list inject key masks 0x4004 (16388) and 0x8100 (33024), the
        // same values the key handling uses for up and down.
        if( Game.isAreaTouched( 100, 5, 40, 40 ) )
        {
          Game.pendingKey = 0x4004;
        } else
        {
          if( Game.isAreaTouched( 100, 275, 40, 40 ) )
          {
            Game.pendingKey = 0x8100;
          }
        }
      }
    }
    if( ( Game.isKeyPressed( 131072 ) ) )
    {
      // The selections must reach the cache before applySettings(false), because that method reads
      // every value back from the cache.
      if( screenType == 0 )
      {
        autoSave = true;
        applySelections( rowSelections );
        NetworkHelper.syncRecord( true, 3 );
        
        if( Game.hasScreen( 43 ) )
        {
          pendingAction = 1;
          Game.connection.syncSettings();
        }
        applySettings( false );
      } else    
        if( screenType == 1  )
      {
        // The equipped items are applied and saved before the sync is requested, and the cached
        // visible item list is dropped afterwards.
        InventoryItem.applyEquipped();
        Game.connection.saveEquipped( EquipScreen.equippedItems );
        savedChoices = rowSelections;
        pendingAction = 1;
        Game.connection.syncEquipment();
        EquipScreen.visibleItems = null;
      }
      selectedIndex = 0;
      // When the list was reached from screen 43, saving and back both leave through Game.goBack.
      // Otherwise they return to the main menu.
      if( Game.hasScreen( 43 ) )
      {
        selectedIndex = 0;
        Game.goBack();
        Game.repaintState = 3;
        Game.stateChanged = true;
        Game.repaintState = 3;
      } else
      {
        setMode( 0);
      }
      return;
    }
    if( Game.isKeyPressed( 262144 ) )
    {
      NetworkHelper.syncRecord( false, 3 );
      
      if( Game.hasScreen( 43 ) )
      {
        selectedIndex = 0;
        Game.repaintState = 3;
        Game.stateChanged = true;
        Game.repaintState = 3;
        Game.goBack();
      } else
      {
        setMode( 0);
      }
    }
  }

  /**
   * Any open connection is closed first. Without stored credentials, a message is shown and the
   * game stays offline whatever goOnline asked for. Only the online path syncs record 5 and
   * connects with type 3.
   */
  public static void exitScreen( boolean goOnline )
  {
    if( Game.connection != null )
    {
      Game.connection.close();
      Game.connection = null;
    }
    if( !LoginScreen.hasCredentials() )
    {
      Game.showMessage( Game.getString( 0x4c9 ) );
      goOnline = false;
    }
    Game.onlineMode = goOnline;
    if( goOnline )
    {
      NetworkHelper.syncRecord( false, 5 );
      LoginScreen.startConnection( 3 );
    }
  }

  public static Vector recentItems = new Vector();

  /**
   * Null items and items the Vector already holds (found with equals) are ignored. The oldest
   * entries are dropped until the size is below Game.limits[0], then the item is appended. With a
   * limit of 3 and three items, one is removed and the new one makes three again. It expects
   * Game.limits[0] to be at least 1.
   */
  public static void addRecent( Settings item )
  {
    if( item == null || recentItems.contains( item ) )
    {
      return;
    }
    for( ; recentItems.size() >= Game.limits[0]; recentItems.removeElementAt( 0 ) )
      ;
    recentItems.addElement( item );
  }

}
