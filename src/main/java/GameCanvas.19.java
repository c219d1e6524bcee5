import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] scratchInts;
    static int keyState;

    private static int cameraX5;

    private static boolean paused;
    private static boolean running;
    private static boolean active;
    private static boolean isHidden;

    static int screenId;

    private static boolean needsRedraw;

    private static int animTick;

    static Sprite[] sprites;

    private static Sprite[] hiSprites;

    private static int[] cheatCodes;
    private static boolean autoHeal;
    private static int bonusPoints;

    private static int[] menuChoices;

    private static int[] barRect;

    private static int hiScoreState;

    private static int backgroundId;
    static int state_inited;

    static short[][] tileMap;

    static byte[] configBytes;
    private static boolean isScriptDone;

    private static int[] gridSteps;

    private static int[][] levelTable;

    private static int mapId;
    private static int cursor;
    private static int inputMode;

    private static int jumpTicks;
    private static int fallSpeed;

    static boolean redraw;

    private static boolean hintsHidden;

    private static int stackTop2;
    private static byte[] cursorStack;

    private static int lastEvent;

    private static boolean blinkEnabled;

    private static int menuPage;
    private static int menuCol;

    private static int[][] buttonRects;
    private static int[][] introSeq;
    private static int[][] menuICNS;
    private static int[][] menuICS;
    private static int[][] menuINCS;
    private static int[][] deathSeq;
    private static int[][] menuNICNS;
    private static int[][] loseSeq;
    private static int[][] helpSeq;
    private static int[][] menuINCNSTiles;
    private static int[][] bossSeq;
    private static int[][] endingSeq;
    private static int[][] creditSeq;
    private static int[][] menuNINCNSTiles;
    private static int[][] cutsceneSeq;
    private static int[][] menuNINCSTiles;
    private static int[][] levelSeq;

    private static int[][] currentMenu;
    private static int[][] currentTiles;
    private static boolean isMusicPlaying;

    static int bufferLength;

    private static void changeState( int newMap, boolean announce, int cursor_)
	{
		// a pending cursor position takes the place of the given one
		if (lastEvent >= 0)
		{
			cursor_ = lastEvent;
			lastEvent = -1;
		}

		// A negative cursor_ means "no explicit position", so the current cursor is saved on the
		// ring before mapId changes and setCursor overwrites it.
		if (cursor_ < 0) {
			pushCursor();
		}

		mapId = newMap;

		jumpTicks = 0;
		fallSpeed = 0;

        switch (mapId)
		{
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 14:
				setCursor(1);
				break;
			case 0:
			{
				redraw = true;
				if(isSaveValid())
				{
					levelTable[0][4] = 9;
					setCursor(1);
				}
				else{
					// -2 marks an entry as absent, so the navigation loops and the drawing code
					// skip it.
					levelTable[0][4] =-2;
					setCursor(0);
				}	
				if(configBytes[0] == 2)levelTable[0][6] =28;
				else levelTable[0][6] =-2;
				int lang = Dialog.getSelection();
				if(lang == 2){
					levelTable[0][5] =96;
				}
				else if(lang == 0){
					levelTable[0][5] =97;							
				}
				else if(lang == 1){
					levelTable[0][5] =98;						
				}	
				else{				
					levelTable[0][5] =-2;
				}
				bonusPoints = 0;				
				if( Dialog.getSelection() != -1){	
					if(configBytes[0] == 2){
						if(isSaveValid()){
							currentMenu = menuICS;
							currentTiles = endingSeq;
							System.out.println("menuICS menuICS");							
						}
						else{
							currentMenu = menuINCS;
							currentTiles = creditSeq;	
							System.out.println("menuINCS menuINCS");							
						}		
					}
					else{
						if(isSaveValid()){
							currentMenu = menuICNS;
							currentTiles = bossSeq;	
							System.out.println("menuICNS menuICNS");							
						}
						else{
							currentMenu = introSeq;
							currentTiles = menuINCNSTiles;	
							System.out.println("menuINCNS menuINCNS");							
						}			
					}
					// entries 96..98 show the current selection
					for (int t = 0; t < currentMenu.length; t++) {
						for (int r = 0; r < currentMenu[t].length; r++) {
							if(currentMenu[t][r] == 96){
								if(lang == 2){
									currentMenu[t][r] =96;
								}
								else if(lang == 0){
									currentMenu[t][r] =97;
								}
								else if(lang == 1){
									currentMenu[t][r] =98;						
								}	
							}
						}
					}
				}
				else{
					if(configBytes[0] == 2){
						if(isSaveValid()){
							currentMenu = helpSeq;
							currentTiles = levelSeq;	
							System.out.println(" menuNICS menuNICS");							
						}
						else{
							currentMenu = loseSeq;
							currentTiles = menuNINCSTiles;	
							System.out.println("menuNINCS menuNINCS");							
						}		
					}
					else{
						if(isSaveValid()){
							currentMenu = menuNICNS;
							currentTiles = cutsceneSeq;	
							System.out.println("menuNICNS menuNICNS");							
						}
						else{
							currentMenu = deathSeq;
							currentTiles = menuNINCNSTiles;	
							System.out.println("menuNINCNS menuNINCNS");							
						}			
					}			
				}
				// Keeps menuPage valid when the newly chosen menu has fewer pages than the
				// previous one.
				if (menuPage  >= currentMenu.length  )menuPage = currentMenu.length - 1;	
				System.out.println("MAIN MENU INIT");				
				isScriptDone = false;				
			}	
			break;					
			case 7:
			{
				redraw = true;
				setCursor(0);
				levelTable[7][3] = 75 + (isMusicPlaying?1:0);
			}	
			break;					
			case 13:
			{
				setCursor(0);
				// Each label pair is adjacent: a flag value of 2 picks the first id and any other
				// value picks the next one.
				levelTable[13][3] = 64 + (configBytes[2] == 2?0:1);
				levelTable[13][4] = 66 + (configBytes[3] == 2?0:1);
				levelTable[13][5] = 71 + (configBytes[0] == 2?0:1);
			}	
			break;
			case 1:
			{
				stopSound(bufferLength);
				setCursor(0);
				levelTable[1][4] = 75 + (isMusicPlaying?1:0);
			}	
			break;
			case 15:
			{
				setCursor(0);
				levelTable[7][3] = 75 + (isMusicPlaying?1:0);
			}
			break;
			default:
				setCursor(0);
        }
		boolean aux = false;
        // Only maps listed in gridSteps get their background redrawn on entry.
        for (int i = 0; i < gridSteps.length; i++) {
            if (mapId == gridSteps[i]) {
                aux = true;
                break;
            }
        }
        if (aux) {
            drawBackground();
        }
        if (announce)
		{
			inputMode = 0;
			needsRedraw = true;
			startTransition( 4, newMap);
		}
		else{
			inputMode = 0;			
		}

        // Applied last so an explicit position overrides the per-map default chosen in the switch.
        if (cursor_ >= 0)
		{			
			setCursor(cursor_);
        }
    }

    static void setState(int stateId, boolean bSlide) {
        changeState( stateId, true, -1);
    }

    private static void setCursor( int state) {
        // Selectable entries are indices 3 to length-3, since the last two hold the soft-key
        // actions; an out-of-range request falls back to 3. For example, with length 8,
        // setCursor(3) gives 6, which is not below 6, so the cursor becomes 3.
        if ((cursor = state + 3) >= levelTable[mapId].length - 2) {
            cursor = 3;
        }
    }

    // ring buffer of 10 cursor positions
    private static void pushCursor() {
        // Increments before writing, so stackTop2 always points at the newest entry. The 10th push
        // wraps to slot 0 and overwrites the oldest.
        if (stackTop2 >= 9) {
            stackTop2 = 0;
        } else {
            stackTop2++;
        }
        // Stored relative to the first selectable index 3, matching setCursor's argument.
        cursorStack[stackTop2] = (byte) (cursor - 3);
    }

    private static int popCursor() {
        // Reads before moving down, and wraps from 0 to 9, mirroring pushCursor.
        int value = cursorStack[stackTop2] & 0xff;
        if (stackTop2 > 0) {
            stackTop2--;
        } else {
            stackTop2 = 9;
        }
        return value;
    }

	private static void handleInput() {
        int[] items = null;

		if (mapId  == 0)
		{
			try
			{
				// If the page is out of range, items stays null.
				items = currentMenu[menuPage];
			} catch (Exception t)
			{
				System.out.println(menuPage + "Array Index Out Of bounds ::" + t);
			}
		} else{
			items = levelTable[mapId];
		}

		if ( mapId  == 0 )
		{
            if ((keyState & 0x102) != 0) {
                // Columns run 0 to 3. Moving past either end changes page and keeps the column at
                // the edge, and the first and last pages clamp.
                if (--menuCol < 0) {
                    menuCol = 0;
                    if (--menuPage < 0) {
                        menuPage = 0;
                        menuCol = 0;
                    }
                }
                needsRedraw = true;
            } else if ((keyState & 0xe004) != 0) {
                if (++menuCol > 3) // menuCols is limit of cols per page (-1)
				{
                    menuCol = 3;
                    if (++menuPage > currentMenu.length - 1) {
                        menuCol = 3;
                        menuPage = currentMenu.length - 1;
                    }
                }
                needsRedraw = true;
            } else if ((keyState & 0x820) != 0) {
                inputMode = 2;
            }

        } 
		else  {
            if ((keyState & 0x102) != 0) 
			{
				// Map 7 without a valid save blocks cursor movement entirely.
				if(mapId == 7 && !isSaveValid())return;
				do {
					// entries 0-2 are the header, selectable items start at 3
					if (--cursor < 3) {
						cursor = items.length - 3;
					}
				} while (items[cursor] <= -1);
				needsRedraw = true;
            } 
			else if ((keyState & 0xe004) != 0) 
			{
				if(mapId == 7 && !isSaveValid())return;				
				do {
					// last 2 menu items are <left>,<right>
					if (++cursor > items.length - 3) {
						cursor = 3;
					}
				} while (items[cursor] <= -1 );
				needsRedraw = true;
            }			 
			else if ((keyState & 0x40000) != 0)
			{
				if(items[items.length-2] > -1)
				{
					handleAction(items[items.length - 2]);
				}
            }
			else if ((keyState & 0x80000) != 0)
			{
				if(items[items.length-1] > -1)
				{
					handleAction(items[items.length - 1]);
				}
			}
			else if ((keyState & 0x820) != 0)
			{
 				// Select is only treated as an action when toggleMute returns false.
 				if (!toggleMute()) 
				{
					inputMode = 2;
				}
			}
			else if ((keyState & 0x408) != 0) 
			{
				boolean auditFlag = toggleMute();
			}
			else if ((keyState & 0x1010) != 0) {
				toggleMute();
			}
        }
        
		// a full key sequence on the main menu opens menu 13
		if (mapId  == 0 && keyState != 0 )
		{
			// Each non-zero key state must match the next mask in cheatCodes, and any other key
			// resets progress. Completing the sequence opens map 13 and returns before anything
			// else runs.
			if ((keyState & cheatCodes[bonusPoints]) != 0)
			{
				if (++bonusPoints >= cheatCodes.length) {
					int state = 13;
					changeState( state, true, -1);
					autoHeal = true;
					return;
				}
			} else {
				bonusPoints = 0;
			}
		}
    }

    private static void drawSelector(Graphics g, int x, int y, int preRows, int preH) {
        for (int i = 0; i < preRows; i++) {
			// On map 7 without a valid save, the second row uses frame 8 instead of 7.
			if( mapId == 7 && i == 1 && !isSaveValid())
			{
				sprites[ 0].draw( g, 8, x, y + i * preH, 0);
			}
			else{
				sprites[ 0].draw( g, 7, x, y + i * preH, 0);
			}
        }
        // End caps go over the first and last rows after the body is drawn.
        sprites[ 0].draw( g, 1, x, y, 0);
        sprites[ 0].draw( g, 3, x, y + preRows * preH - 6, 0);
    }

    private static void drawMenu(Graphics g) 
	{
		int[] items;
        if (mapId  == 0) {
            items = currentMenu[menuPage];
        } else {
            items = levelTable[mapId];
        }		

		if(mapId !=1)
		{
			if(sprites[2] == null )
			{
				g.setColor(0x601b18);
				g.fillRect(0, 0, 640, 360);				
				loadSprite(26,2,2,0,9, sprites);
				sprites[ 2 ].draw( g, 1, 0, 0, 0);
			}
			else if(redraw){			
				sprites[ 2 ].draw( g, 1, 0, 0, 0);				
				if(mapId == 0)
				{
					sprites[ 11 ].draw( g,  5, 320, 130, 0);
					sprites[ 11 ].draw( g,  4, 320, 315, 0);
				}

				if(mapId == 0)sprites[ 2 ].drawMasked( g, 2, 0,0, 0);			
				redraw = false;
			}else{
				if(mapId == 0)sprites[ 2 ].drawMasked( g, 0, 0,0, 0);						
			}				
		}		
		else{
            drawBuffer(g);		
		}

		// Counts absent entries among the first four so the column of rows can be centred on the
		// visible ones only.
		int hidden = 0 ;
		if( mapId == 0){
			for(int q=0;q<4;q++)
			{
				if(items[q] < 0){
					hidden++;
				}	
			}	
		}
		
        int preRows = buttonRects[mapId][0];
        int[] sizeInfo = getTileInfo(sprites[ 0], 7);
        int y;
		if( mapId == 1)
		{
			// Centres the visible rows in the 360-pixel screen height. For example, with 4 rows, 1
			// hidden and a row height of 40, the result is (360-120)/2 = 120, then 115 for map 1
			// and 165 for most other maps.
			y = ((360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1) - 5;			
		}else if( mapId == 9){
			y = (360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1;	
		}
		else{
			y = ((360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1) + 45;
		}
        int preH = sizeInfo[3] - sizeInfo[1];

		if(mapId == 14 || mapId == 2  || mapId == 3  || mapId == 4  || mapId == 5  || mapId == 6   || mapId == 8)
		{
			drawSelector(g, 320, y + 43, (preRows - hidden), preH);
		}else{
			drawSelector(g, 320, y, (preRows - hidden), preH);
		}

        if (mapId  == 0) {
            int xf = buttonRects[mapId][3];
            int f = 0;
            int fx = 0;
            int hh = buttonRects[mapId][5];
            int fy = buttonRects[mapId][6];
            int ff = 0;
            int fyy = 0;

            for (int i = 0; i < 4; i++) {
				// -3 entries take no row slot. Other negative entries still count for the
				// highlight but are not drawn.
				if ( items[i] == -3){
					continue;
				}
                // The highlight is matched by value, so two equal entries on a page would both be
                // highlighted.
                if (items[i] == currentMenu[menuPage][menuCol]) {
                    int fxx = 0;
                    sizeInfo = getTileInfo(sprites[ 3], 3);
                    int xy = y + (sizeInfo[3] - sizeInfo[1]) / 2 + i * preH;
					if(blinkEnabled && animTick % 4 >= 2)sprites[ 3].draw( g, 4, 320, xy, 0);	
					else sprites[ 3].draw( g, 3, 320, xy, 0);
                }
				if( items[i] > -1){
					// f counts only drawn entries, so text rows close up around hidden ones.
					f++;
				 	if( items[i] >=96   && items[i] <=98){
						hiSprites[0].setPalette(3);
						paintLines(g, hiSprites, null, 0, items[i], 0, xf, 46 + (fy * (f + 1)), hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);					
					}
					else{
						if( items[i] == currentMenu[menuPage][menuCol]){
							hiSprites[0].setPalette(3);
						}
						else{
							hiSprites[0].setPalette(0);
						}
						paintLines(g, hiSprites, null, 0, items[i], 0, xf, 46 + (fy * (f + 1)), hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);	
						hiSprites[0].setPalette(0);
					}
					if(!hintsHidden &&  items[i] >=96   && items[i] <=98){
						if(animTick % 4 < 2) sprites[ 16].draw( g, 0, 460, 46 + (fy * (f + 1)) + (15), 0);
					}
				}
            }		
		}
		else{
            int xf = buttonRects[mapId][3];
            // With a text box the title sits one row above y, otherwise two rows above; both are
            // shifted up by a further 6 pixels.
            int top = y - (3 + (items[2] > -1 ? -2 : -1)) * preH + 1 - 7;
            int hh = buttonRects[mapId][5];
            int fy = buttonRects[mapId][6];
            int title;
            // items[1] is the title, items[2] an optional text box
            if ((title = items[1]) > -1) {
				hiSprites[0].setPalette(0);
				if( mapId != 9){
					if(mapId == 14 || mapId == 2  || mapId == 3  || mapId == 4  || mapId == 5  || mapId == 6   || mapId == 8)
					{
						paintLines(g, hiSprites, null, items[0], title, 0, xf, 15, hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);
					}else{
						paintLines(g, hiSprites, null, items[0], title, 0, (mapId == 9?0:xf), 15 + (mapId == 9?-2:(fy / 2)), hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);
					}
				}
            }
            if (items[2] > -1) {
				sizeInfo = getTileInfo(sprites[ 0], 2);
				int gap = (sizeInfo[3] - sizeInfo[1]) - 2;
                // The text box is three rows of fy tall on map 14 and two rows elsewhere.
                int xy = (( y - (fy*(mapId == 14?3:2))) + ( gap << 1));
				sprites[ 0].draw( g, 0, 320, xy, 0);
				g.setColor( 0x10291c);
				g.fillRect( 0, xy, 640, fy*(mapId == 14?3:2));
				sprites[ 0].draw( g, 2, 320, xy + (fy*(mapId == 14?3:2)), 0);
				paintLines(g, hiSprites, null, items[0], items[2], 0, 2, xy, 0x280, fy*(mapId == 14?3:2), 0, Graphics.VCENTER|Graphics.HCENTER);
            }
			int f = 0;
            for (int i = 3; i < items.length - 2; i++) {
				if ( items[i] == -3){
					continue;
				}
                if (i == cursor ) {
                    sizeInfo = getTileInfo(sprites[ 3], 3);
                    // When a text box is shown, the highlight moves down one row to stay on its
                    // item.
                    int xy = y + (sizeInfo[3] - sizeInfo[1]) / 2 + ( items[2] > -1 ? 1 : 0) * preH + f * preH;
					if(blinkEnabled && animTick % 4 >= 2)sprites[ 3].draw( g, 4, 320, xy, 0);	
					else sprites[ 3].draw( g, 3, 320, xy, 0);
                }
				if( items[i] > -1){			
					f++;
				 	if( items[i] >=96   && items[i] <=98){
						hiSprites[0].setPalette(1);
						paintLines(g, hiSprites, null, items[0], items[i], 0, xf, top + (fy * (f + 1)) - (f), hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);
					}
					else{
						if( i == cursor ){
							hiSprites[0].setPalette(3);
						}
						else{
							hiSprites[0].setPalette(0);
						}
						paintLines(g, hiSprites, null, items[0], items[i], 0, xf, top + (fy * (f + 1)) - (f), hh, fy, 0, Graphics.VCENTER|Graphics.HCENTER);	
						hiSprites[0].setPalette(0);						
					}
					if(!hintsHidden &&  items[i] >=96   && items[i] <=98){
						if(animTick % 4 < 2) sprites[ 16].draw( g, 0, 600, top + (fy * (f + 1)) + (5), 0);
					}
				}		
            }			
		}	
        if (mapId  != 0 ) {
            if (items[items.length - 1] > -1) {
                drawOverlay(g, items[items.length - 1], Graphics.RIGHT);
            }
            if (items[items.length - 2] > -1) {
                drawOverlay(g, items[items.length - 2], Graphics.LEFT);
            }
        }		
	}

	private static void drawOverlay(Graphics g, int frame, int hv )
	{
		// LEFT-aligned labels return without drawing. TOP draws at the origin, and otherwise the
		// label is anchored at the bottom-right corner.
		if(( hv &  Graphics.LEFT) != 0)return;	
		else if(( hv &  Graphics.TOP) != 0){	
			sprites[20].draw( g, frame, 0,0, 0);	
			return;
		}
		// While isHidden is set, frame 4 replaces the requested frame.
		if( isHidden){
			sprites[20].draw( g, 4, 640,360, 0);		
		}
		else {
			sprites[20].draw( g, frame, 640,360, 0);		
		}
    }
}
