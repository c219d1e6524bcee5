import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameCanvas extends Canvas implements Runnable
{
    static long frameDelta;

    // Temporary buffer for various values
    private static int []				scratchInts;
    // Controller states
    static int                      keyState,keyState2;
    // Game running state
    private static boolean              paused,disableEffects;
    private static Image                attackImage;
    private static boolean                  running,musicOn, statePassThrough,isGameOver;
    private static boolean				paused2;

    private static Graphics        screenGraphics;

    // Current game state
    static int             gameState;

    private static boolean			needsRedraw;

    private static int animTick; // General animation counter for sprites/FX etc

    // Actor pointers
    static Sprite []           sprites;
    private static Sprite []           hudSprites2;
    static Position []             effects;

    private static int                    bonusPoints;
    private static int               coinCount;
    private static int                  cursorX;
    private static int                  tempPause;

    private static boolean                  introDone;

    private static int []              barRect;

    static boolean                 hideHud;

    private static boolean                  fadeOut;

    private static boolean                  autoRepeat;

    private static int                  historyIndex;

    private static int[]       actionResults;
    private static int                levelData[];
    private static int				barFill;
    private static int				barIndex;
    private static boolean				barsDone;

    private static int				animTimer;
    private static int				cameraX;
    private static boolean				scrolling;
    private static int				frameCount;

    private static int				animPhase,prevState;

    private static byte[]          extraFlags;

    private static int                   lastState;

    static int                   activeLevel;

    static short[][]            animTable;

    private static Actor        activeActor;    // Current object for collision purposes

    static Actor[]     actors2;
    static Actor[] bullets;
    private static Actor[] bullets3;
    private static Actor[] blockObjects;

    private static short[][][]       mapData;
    static short[][]   tileMap;     // Current zone's tile map
    static byte[]    configBytes;
    static int           buttonCount;   // Button count for current screen
    static Actor[]       labels2;    // Button actor list for current screen

    private static Position[]                 hudSprites;

    static int                   cameraX4, cameraY2;

    private static short[]		colorData;

    private static short[][]	actionTable2;

    final static String[] labels;

    static boolean               redraw;

	private static byte[][]	   compressedBlocks;

	private static int				   lastCols;
	private static int                   colCount;
    private static byte                  curLayout;
    private static byte                  curStyle;
    private static byte                  curArg;
    private static int                   lineSpacing;
    private static int[]               breakPos;
    private static int                   breakIndex;
    private static int[]               pageCarry;
    private static int[]               frameIndex;
    private static byte                  pageIndex;

    private static void swapSpriteFrames()
    {
        // With effects disabled, sprite 38's first two animations trade frames and delays, and a
        // second call swaps them back. Exceptions, such as one from an unloaded sprite, are
        // printed and dropped.
        try {
            if (disableEffects){
                int del = 0;
                Sprite sprite = sprites[ 38 ];
                Image[] images = sprite.frames[ 0 ];
                int delays = sprite.delays[ 0 ];

                sprite.frames[ 0 ] = sprite.frames[ 1 ];
                sprite.delays[ 0 ] = sprite.delays[ 1 ];

                sprite.frames[ 1 ] = images;
                sprite.delays[ 1 ] = delays;
            }
        }
        catch (Exception e){
            System.out.println("Exception in Blood  "+e);
        }
    }

    // Draws a horizontal progress bar of value/maxValue along the bottom of the screen
    private static void paintLines(Graphics bg,int bgColor,int barColor,
        int maxValue,int value,int typeD, int x2, int x3,int y2,int line,int y3,int y4)
	{
		int typeFlags = 0;
		int insetY = 0;
		int insetX = 0;
		int h = 5;
		int w = 640;
		int y = 315;
		int x = 0;
		int fill = value;
		int max = maxValue;

		if (fill > max)
			fill = max;
		int barH = h-(insetY<<1);
		// Width scales against the 640 pixel track: a value of 50 out of 200 gives 160 pixels.
		// maxValue must not be zero. Values above it are clamped, so the bar never passes the
		// track.
		int barW = (w-(insetX<<1))*fill/max;
        int barX = x+insetX;
        int barY = y+insetY;

		if((typeFlags&1)!=0)
			barX += w-(insetX<<1)-barW;
		else if((typeFlags&6)!=0)
		{
			barW = w-(insetX<<1);
			barH = (h-(insetY<<1))*fill/max;
			if((typeFlags&4)!=0)
				barY += h-(insetY<<1)-barH;
		}

        barRect[0] = barX;
        barRect[1] = barY;
        barRect[2] = barW;
        barRect[3] = barH;
        barRect[4] = 0;
        barRect[5] = 0;
        barRect[6] = 0;
        barRect[7] = 0;
        int[] rect = barRect;

        bg.setColor(bgColor);
        bg.fillRect(0,315,640,5);
        bg.setColor(barColor);
        bg.fillRect(barRect[0],barRect[1],barRect[2],barRect[3]);
        int pad = 0;
        Graphics target = bg;
	}

    private static void resetLevel()
    {
        historyIndex = 0;
        fadeOut = false;
        hideHud = false;
        autoRepeat = true;
        introDone = false;
    }

    static void markStageDone()
    {
        actionResults[0] = 1;
    }

    private static void drawResults(Graphics bg)
    {
        if ( sprites[2] == null )
            loadSpriteSheet( 26, 2, 2, 0, 9, sprites );

        // The first draw after a redraw request uses frame 1, and later draws use frame 3.
        if ( redraw ){
            sprites[2].draw( bg, 1, 0, 0, 0 );
            redraw = false;
        }
        else
            sprites[2].draw( bg, 3, 0, 0, 0 );
        drawTextBlock(bg,hudSprites2,null,0,91,0,0,0,640,80,0,3);
	//paint selector
	drawSelector(bg,320,80,5,40);

	//Define results
        int secretRoomsCalc = (extraFlags[0] + extraFlags[1])*100/lastState;
	// secretRoomsCalc is the two counters as a percentage of lastState, which must be nonzero: 3 +
	// 2 over 10 gives 50. The last entry is the sum of the other four.
	int[] results =
	{
            extraFlags[0]*100,
            extraFlags[1]*300,
            secretRoomsCalc*50,
            activeLevel*10*50,
            extraFlags[0]*100+
            extraFlags[1]*300+
            secretRoomsCalc*50+
            activeLevel*10*50
	};

	if(!barsDone)
	{
            // Count each result bar up in steps of 100
            if(barIndex < results.length)
            {
                if(results[barIndex] > 0)
                {
                    // A result that is not a multiple of 100 overshoots on its last step: 250
                    // shows 100, 200, then 300 before the next bar starts.
                    barFill += 100;
                    levelData[barIndex] = barFill;
                    if (barFill >= results[barIndex])
                    {
                        barIndex++;
                        barFill = 0;
                    }
                }
                else
                {
                    // Zero or negative results are skipped without animating.
                    barIndex++;
                    barFill = 0;
                }
            }
            else barsDone = true;
            for(int i = 0;i<levelData.length;i++)
            {
                setArg(0, levelData[i]);
                paintSprite(bg,hudSprites2,hudSprites2[0],1,2,0,420,86+i*40,8);
            }
	}
	else
	{
            // levelData must hold at least five entries, because the count-up writes one slot per
            // result.
            for(int i = 0;i<5;i++)
            {
                setArg(0, results[i]);
                paintSprite(bg,hudSprites2,hudSprites2[0],1,2,0,420,86+i*40,8);
                // Clears the animated values so a later count-up starts from zero.
                levelData[i] = 0;
                barIndex = 0;
                barFill = 0;
            }
	}
        setArg(0, extraFlags[0]);
	paintSprite(bg,hudSprites2,hudSprites2[0],6,22,0,220,86,4);
        setArg(0, extraFlags[1]);
	paintSprite(bg,hudSprites2,hudSprites2[0],6,23,0,220,126,4);
        setArg(0, secretRoomsCalc);
	paintSprite(bg,hudSprites2,hudSprites2[0],6,24,0,220,166,4);
        setArg(0, activeLevel);
	paintSprite(bg,hudSprites2,hudSprites2[0],6,25,0,220,206,4);
	paintSprite(bg,hudSprites2,hudSprites2[0],6,26,0,220,246,4);
	// Blinking prompt
	if(animTick%4<2)
            paintSprite(bg,hudSprites2,hudSprites2[0],1,3,0,320,320,3);
    }

    private static void enterState(int state)
    {
        fillBackground(0);
        changeState(10,state);
        switch (gameState)
        {
            case 0:
            animTimer = 0;
            frameCount = 0;
            scrolling = false;

            effects[14].attachSprite(sprites[5]);
            effects[14].setFrame(23);
            effects[14].setPosition(625, 170);

            effects[23].attachSprite(sprites[5]);
            effects[23].setFrame(22);
            effects[23].setPosition(5, 170);

            cameraX = 4;

            effects[2].setFrame(1);
            effects[2].setPosition(590, 35);
            break;
            case 1: {
                needsRedraw = true;
                // The scroll position has 14 fraction bits, so the text starts 270 pixels down.
                animPhase = 270<<14;

                int x = 0;
                int w = 92160;
                int w2 = 640;
                int y2 = 0;
                int max = 2;
                int col = 4;
                Sprite [] lbs = hudSprites2;
                // Restart the text layout when switching to another text block
                if (col != lastCols || max != colCount)
                {
                    // col and max are constant here, so the layout resets only if another text
                    // block was laid out since.
                    pageIndex = 0;
                    breakIndex = 0;
                    lastCols = col;
                    colCount = max;
                    curLayout = 0;
                    lineSpacing = lbs[0].getLineHeight();
                    curStyle = 0;
                    curArg = 0;
                }

                if (0 >= pageIndex)
                {
                    int pos = getCharOffset(col,max);
                    int count2 = getRemainder(col,max,pos);
                    // A later page resumes one character past the break that ended the previous
                    // one.
                    int start = pageIndex == 0 ? pos : breakPos[pageCarry[pageIndex]]+1;
                    int len = pageIndex == 0 ? count2 : pos+count2-start;

                    layoutText( lbs, null, compressedBlocks[4], start, len, w2, w, 0);
                }

                // The lower scroll limit is minus frameIndex[0] pixels in the same fixed point;
                // updateScrollSpeed ends the scroll below it.
                prevState = frameIndex[0]<<14;
                prevState = -prevState;
                break;
            }
            case 2:
            animTimer = 0;
            frameCount = 0;
            scrolling = true;
            cameraX = 1;
            break;
            default:
            break;
        }
        pushCursor();
    }

    private static boolean updateScrollSpeed(boolean end)
    {
        int ofs = 491;
        boolean finished = false;
	if (end && (keyState2 & 0xE004)!=0) ofs = 1638;
	else if (end && (keyState2 & 0x102)!=0) ofs = -1638;
        // The default step of 491 per unit of frameDelta is about 0.03 pixel at 14 fraction bits.
        // The key masks raise it to 1638 or reverse it to -1638.
        animPhase -= ofs*frameDelta;
	if (animPhase < prevState) {
            // 90 << 16 equals 360 << 14, so a finished scroll restarts at pixel 360 in the 14-bit
            // fixed point animPhase uses.
            animPhase = 90<<16;
            finished = true;
	}
	else if (animPhase > (90 << 16) && ofs < 0) {
            animPhase = prevState;
	}
        return finished;
    }

    private static void drawPlayfield(Graphics bg)
    {
        if (needsRedraw||redraw)
        {
            sprites[0].draw(bg, 14, 0, 0, 0);
            sprites[0].draw(bg, 14, 0, 334, 0);
            sprites[0].draw(bg, 0, 320, 45, 0);
            sprites[0].draw(bg, 2, 320, 323, 0);
            hudSprites2[0].select(0);
            drawTextBlock(bg,hudSprites2,null,0,5,0,0,0,640,45,0,3);
            redraw = false;
        }
	//Clip draw area
	bg.setColor(0);
        // The band between the 45-pixel header and the footer at 323 is cleared and clipped every
        // frame. Header and footer repaint only on request.
        bg.fillRect(0,45,640,278);
        //scroll up
        bg.setClip(0,45,640,278);
        setArg(0,scratchInts[0]);
        setArg(1,scratchInts[1]);
        setArg(2,scratchInts[2]);
        hudSprites2[0].select(0);
        drawTextBlock(bg,hudSprites2,null,4,2,0,0,animPhase>>14,640,-(prevState>>14),0,17);
        // Restore the full 640x360 clip for later drawing.
        bg.setClip(0,0,640,360);
    }

    private static void resetScores()
    {
        extraFlags[0] = 0;
        extraFlags[1] = 0;
        activeLevel = 0;
    }

    static void recordHit( Actor obj )
    {
        // data[3] values 0 to 2 count into slot 0, and 3 to 5 into slot 1.
        int index = obj.data[ 3 ] / 3;
        byte count;
        if ( ( count = extraFlags[ index ] ) >= 0 && count < 0xFF)
            extraFlags[ index ] ++;
    }

    static short[][] buildCollisionFlags(short[][] mapTable, byte[] typeTable)
    {
        // The output is sized from row 0, so every row of mapTable must be as long as the first.
        short[][] t = new short[mapTable.length][mapTable[0].length];

        for (int i=0; i<mapTable.length; i++)
            for (int j=0; j<mapTable[i].length; j++)
            {
                // Negative tile numbers and unlisted type codes both become flag 1. For example,
                // type 6 gives 32 and type 7 gives 8192.
                if (mapTable[i][j] < 0) t[i][j] = 1;
                else t[i][j] = (short) (
                    (typeTable[mapTable[i][j]&0xFFFF])==0 ? 1 :
                    (typeTable[mapTable[i][j]&0xFFFF])==4 ? 4 :
                    (typeTable[mapTable[i][j]&0xFFFF])==6 ? 32 :
                    (typeTable[mapTable[i][j]&0xFFFF])==7 ? 8192 :
                    (typeTable[mapTable[i][j]&0xFFFF])==8 ? 128 :
                    (typeTable[mapTable[i][j]&0xFFFF])==10 ? 64 :
                    (typeTable[mapTable[i][j]&0xFFFF])==12 ? 2 :
                    (typeTable[mapTable[i][j]&0xFFFF])==14 ? 512 :
                    1);
            }

        return t;
    }

    private static void setCurrentHit( Actor hitActor )
    {
        // Actors of kind 50 carry their own collision map
        if (hitActor != null && hitActor.kind == 50)
        {
            // While this is set, an out-of-map cell reads as clear in testFlags and as 0 in
            // getCellValue.
            animTable = Actor.trailOf(hitActor);
            activeActor = hitActor;
            return;
        }
        animTable = tileMap;
        activeActor = null;
    }

    private static void markSolidRegions()
    {
        for ( int i = 0; i < bullets3.length; i++ ){
            int baseX = ( bullets3[ i ].pos.x ) >> 14;
            int baseY = ( bullets3[ i ].pos.y ) >> 14;
            int posX = toCellX( baseX );
            int offsetX = toCellX( baseX + bullets3[ i ].data[ 0 ] );
            int posY = toCellY( baseY );
            int offsetY = toCellY( baseY + bullets3[ i ].data[ 1 ] );
            int flags = bullets3[ i ].data[ 2 ];

            // Only 0 and -1 survive this clamp. A cell then gets either nothing or (15 << 14) cut
            // to a short, which is 0xC000 in the top two bits. The region includes its end cells
            // and is not bounds-checked, so it must lie inside animTable.
            if ( flags > 0 )
                flags = 0;
            else if ( flags < -1 )
                flags = -1;

            // Store the region's height in the top bits of each cell
            for ( int x = posX; x <= offsetX; x++ )
                for ( int y = posY; y <= offsetY; y++ )
                    animTable[ x ][ y ] |= (short)( ( flags & 0x000F ) << 14 );
        }
    }

    static int getCollisionZ(int px, int py)
    {
        int cx = toCellX(px);
        int cy = toCellY(py);

        int result = 0;

        if (cx < animTable.length && cx >= 0 && cy < animTable[cx].length && cy >= 0)
        {
            // The signed shift turns 0xC000 back into -1, and OR-ing -16 keeps it -1; an empty
            // cell gives 0. Cells outside the map give 0.
            int offs = ((animTable[cx][cy] & 0x8000) !=0 ? -16:0);
            result = offs|((animTable[cx][cy] >> 14));
        }
        else
        {
            String debugMsg = "COL_GetZFromCollisionMap out of range: (" + px + "," + py + ")";
        }

        return result;
    }

    static int collisionDelta(int oldX, int oldY, int direction, int width, int offsetX, int height, int offsetY)
    {
        int newX = oldX;
        int newY = oldY;

        switch (direction)
        {
            // Each direction code moves the probe to the leading edge and the target 16 pixels
            // past it. 258 and 16388 act on y, 1032 and 4112 on x, the same codes isBlockedAt
            // uses.
            case 258:
            newY = (oldY -= offsetY) - 16;
            break;

            case 1032:
            newX = (oldX -= offsetX) - 16;
            break;

            case 4112:
            newX = (oldX += width - offsetX - 1) + 16;
            break;

            case 16388:
            newY = (oldY += height - offsetY - 1) + 16;
            break;

            default:
            break;
        }

        int zFrom = getCollisionZ(oldX, oldY);
        int zTo = getCollisionZ(newX, newY);

        // This is the difference of the stored heights; with heights of 0 and -1 the result is -1,
        // 0 or 1.
        return (zTo - zFrom);
    }

    private static void applyBlockedRegions()
    {
        // Update tile array gathering BLOCKED regions
        for (int i=0; i<blockObjects.length; i++)
        {
            int type = blockObjects[i].kind;
            int baseX = blockObjects[i].pos.x>>14;
            int baseY = blockObjects[i].pos.y>>14;
            int posX = toCellX(baseX);
            // The rectangle includes its end cell on both axes, so a zero-size object still marks
            // one cell. There is no bounds check, so the region must lie inside animTable.
            int offsetX = toCellX(baseX+blockObjects[i].data[0]);
            int posY = toCellY(baseY);
            int offsetY = toCellY(baseY+blockObjects[i].data[1]);
            int x,y;

            for (x=posX; x<=offsetX; x++)
                for (y=posY; y<=offsetY; y++)
                {
                    switch (type)
                    {
                        case 67: animTable[x][y] |= 0x100; break;

                        default:
                        break;
                    }
                }
        }

        // Release the blockobjects
        for (int i=0; i<blockObjects.length; i++) {
            // The objects are released and the array dropped, so this runs once per load; a second
            // call would hit the null array.
            blockObjects[i].release(true);
            blockObjects[i] = null;
        }
        blockObjects = null;
    }

    static boolean isBlockedAt(int oldX, int oldY, int direction, int width, int offsetX, int height, int offsetY)
    {
        switch (direction)
        {
            case 258:
            oldY -= offsetY;
            break;
            case 1032:
            oldX -= offsetX;
            break;
            case 4112:
            oldX += width-offsetX-1;
            break;
            case 16388:
            oldY += height-offsetY-1;
            break;
            default:
            break;
        }

        int cX = toCellX(oldX);
        int cY = toCellY(oldY);

        // The bounds use row 0's length, which assumes a rectangular map. Cells outside it count
        // as not blocked.
        if (cX >= 0 && cX < animTable.length && cY >= 0 && cY < animTable[0].length)
        {
            if ((animTable[cX][cY] & 0x100) != 0)
                return true;
            return false;
        }
        return false;
    }

    private static void setCameraTarget(int x2, int y2, boolean real)
    {
        int vx = cameraX4>>14;
        int vy = cameraY2>>14;

        boolean scan = pointInRect( vx, vy, vx + 640, vy + 360, x2, y2 );

        // Reset to the zone map first so the cell test reads tileMap and not a map left by an
        // earlier query. 650 is 512 | 128 | 8 | 2; actors are searched only where the zone cell
        // has none of these bits.
        setCurrentHit( null );
        // Only look for an actor's collision map where the zone map has none of these flags
        if ( !testFlags( toCellX( x2 ), toCellY( y2 ), 650 ) )
        {
            Actor found;
            if ( scan )
                found = Actor.findAt( x2, y2, false );
            else
                found = Actor.findAt( x2, y2, actors2, 0, actors2.length, false, false );
            setCurrentHit( found );
        }
    }

    static boolean checkHitAt(int hitX, int hitY, int hitFlags)
    {
        // setCameraTarget replaces the active map, so the caller's actor is saved here and
        // restored before returning.
        Actor old = activeActor;
        setCameraTarget( hitX, hitY, false );

        boolean collided = testFlags( toCellX( hitX ), toCellY( hitY ), hitFlags );

        setCurrentHit( old );
        return collided;
    }

    // Steps along the line in 8 pixel increments until a cell with the given flags is hit
    static boolean sweepLine(int x1, int y1, int x2, int y2, int scanFlags)
    {
        // Segments shorter than 8 pixels on both axes are reported clear without testing any cell.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = absValue( dx );
        int absDy = absValue( dy );
        int intercept = 0;

        if ( absDx < 8 && absDy < 8 )
            return false;

        boolean hit = false;

        if ( ( absDx < absDy && absDy != 0 ) || absDx == 0 )  // steep line: step along y
        {
            if ( dy < 0 )
            {
                int tmp = 0;
                x1 = x2;
                dx = -dx;
                int swap = y1;
                y1 = y2;
                y2 = swap;
                dy = -dy;
            }
            if ( dx != 0 )
                intercept = y1 - dy * x1 / dx;

            int px = x1;
            int py = y1;
            // The hit test sits in the update clause. The first test is at the start row, and the
            // last is at the final 8-pixel step not past y2.
            for ( ; py <= y2 && !hit; hit = checkHitAt( px, py, scanFlags ), py += 8 )
            {
                if ( dx != 0 )
                    px = ( py - intercept ) * dx / dy;
            }
        }
        else  // shallow line: step along x
        {
            if ( dx < 0 )
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                dx = -dx;
                y1 = y2;
                dy = -dy;
            }
            int yIntercept = y1 - dy * x1 / dx;
            int px = x1;
            // Steps are integer multiples of 8: from x 0 to 20 the tests fall at 0, 8 and 16, so a
            // cell reached only at x 20 is not tested.
            for ( ; px <= x2 && !hit; hit = checkHitAt( px, dy * px / dx + yIntercept, scanFlags ), px += 8 )
                ;
        }
        return hit;
    }

    // Cells outside the map count as set unless an actor's map is active
    static boolean testFlags(int cellX, int cellY, int flags)
    {
        if (cellX < animTable.length && cellX >= 0 && cellY < animTable[cellX].length && cellY >= 0)
        {
            if ((animTable[cellX][cellY] & flags) != 0)
                return true;
            return false;
        }
        // Past its edge the zone map counts as set, while an actor's map is open beyond its
        // bounds.
        if (activeActor == null)
            return true;
        return false;
    }

    static boolean checkFlagsAt(int hitX, int hitY, int hitFlags)
    {
        Actor old = activeActor;
        setCameraTarget( hitX, hitY, false );

        boolean collided = testFlagsInRange( toCellX( hitX ), toCellY( hitY ), hitFlags );

        setCurrentHit( old );
        return collided;
    }

    // Cells outside the map never count as set
    static boolean testFlagsInRange(int cellX, int cellY, int flags)
    {
        if (cellX < animTable.length && cellX >= 0 && cellY < animTable[cellX].length && cellY >= 0)
        {
            if ((animTable[cellX][cellY] & flags) != 0)
                return true;
            return false;
        }
        return false;
    }

    static int getCellValue(int px, int py)
    {
        Actor old = activeActor;
        setCameraTarget( px, py, false );
        int cx = toCellX( px );
        int cy = toCellY( py );
        // Out-of-map cells read as 2 on the zone map and 0 on an actor's map.
        short value = cx < animTable.length && cx >= 0 && cy < animTable[cx].length && cy >= 0 ? animTable[cx][cy]
                : activeActor == null ? (short) 2 : (short) 0;
        setCurrentHit( old );
        return value;
    }

    static boolean isCellBlocked(int cellX, int cellY)
    {
        // 8224 is 8192 | 32, the flags buildCollisionFlags gives tile types 7 and 6.
        return (checkHitAt( cellX, cellY, 8224 ) );
    }

    static int getCellC(int playerX, int playerY)
    {
        Actor hit = activeActor;
        setCameraTarget(playerX,playerY, false);

        int cellVal = toScreenX( toCellX( playerX ) );
        setCurrentHit(  hit );
        return cellVal;
    }

    static int getCellD(int playerX, int playerY)
    {
        Actor hit = activeActor;
        setCameraTarget(playerX,playerY, false);

        int value = getPlayerOffset( toCellY( playerY ) );

        setCurrentHit(  hit );

        return value;
    }

    static int findNearestDistance(int startx, int starty, boolean lineSweep, boolean getAttacker, boolean compwithreal)
    {
        int vx = cameraX4>>14;
        int vy = cameraY2>>14;
        boolean scan = pointInRect(vx,vy,vx+640,vy+360,startx, starty);
        Object pending = null;
        int unusedIndex = 0;
        Actor[] arrayObj;
        int arrayC;

        // Inside the 640x360 view only the current screen's buttons up to buttonCount are
        // searched; otherwise all of actors2.
        if (scan)
        {
            arrayObj = labels2;
            arrayC = buttonCount;
        }
        else
        {
            arrayObj = actors2;
            arrayC = actors2.length;
        }

        Actor oldhit = activeActor;
        int arrayB = 0;
        Object lastHit = null;
        int hitval = -1;

        while ( arrayB < arrayC )
        {
            Actor currentAttack;
            if ( ( currentAttack = Actor.findAt( startx, starty, arrayObj, arrayB, arrayC, compwithreal, false ) ) != null )
            {
                setCurrentHit( currentAttack );
                int value = (lineSweep ? toScreenX( toCellX( startx ) ) : getPlayerOffset( toCellY( starty ) ));

                // The first value found is always taken; after that getAttacker keeps the
                // smallest, otherwise the largest.
                if ( hitval < 0 || getAttacker && value < hitval || !getAttacker && value > hitval )
                    hitval = value;

                // Continue the search after the actor just found
                for ( ; arrayB < arrayC && currentAttack != arrayObj[ arrayB ]; arrayB++ )
                    ;
                // The scan moves one past the actor just found, so findAt never returns the same
                // actor twice.
                arrayB++;
                continue;
            }
            arrayB = arrayC;
        }

        // only allow zone collision after finishing scan
        if ( hitval < 0 )
        {
            // -1 means no actor matched, so the zone map answers instead.
            setCurrentHit( null );
            hitval = (lineSweep ? toScreenX( toCellX( startx ) ) : getPlayerOffset( toCellY( starty ) ));
        }

        // Restore the map the caller had active.
        setCurrentHit( oldhit );

        return hitval;
    }

    static int findNearestX(int startx, int starty, boolean getAttacker)
    {
        int vx = cameraX4>>14;
        int vy = cameraY2>>14;
        boolean scan = pointInRect(vx,vy,vx+640,vy+360,startx, starty);
        Object pending = null;
        int unusedIndex = 0;
        Actor[] arrayObj;
        int arrayC;

        if (scan)
        {
            arrayObj = labels2;
            arrayC = buttonCount;
        }
        else
        {
            arrayObj = actors2;
            arrayC = actors2.length;
        }

        Actor oldhit = activeActor;
        int arrayB = 0;
        Object lastHit = null;
        int nearest = -1;

        while ( arrayB < arrayC )
        {
            Actor currentAttack;
            // Matching always passes true for the flag findNearestDistance takes as compwithreal,
            // and only the x value is measured.
            if ( ( currentAttack = Actor.findAt( startx, starty, arrayObj, arrayB, arrayC, true, false ) ) != null )
            {
                setCurrentHit( currentAttack );

                int distance = toScreenX( toCellX( startx ) );

                if ( nearest < 0 || getAttacker && distance < nearest || !getAttacker && distance > nearest )
                    nearest = distance;
                // Continue the search after the actor just found
                for ( ; arrayB < arrayC && currentAttack != arrayObj[ arrayB ]; arrayB++ )
                    ;
                arrayB++;
                continue;
            }
            arrayB = arrayC;
        }

        // only allow zone collision after finishing scan
        if ( nearest < 0 )
        {
            setCurrentHit( null );
            nearest = toScreenX( toCellX( startx ) );
        }

        setCurrentHit( oldhit );

        return nearest;
    }

    private static void releaseObjects(Actor[] array)
    {
        if (array != null) {
            // A null array is ignored; each entry goes through placeActor with true.
            for (int i=0; i<array.length; i++)
                placeActor(array[i], true);
        }
    }

    static void clearFlags(short[][] table, int flags)
    {
        // Clears bits 0x418, which are 1024, 16 and 8, in every cell.
        for( int i = 0; i < table.length; i++)
            for( int j = 0; j < table[ i ].length; j++ )
                table[ i ][ j ] &= ~0x418;
    }
}
