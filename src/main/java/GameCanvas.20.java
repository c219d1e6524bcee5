import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] intValues;

    private static int frameCounter;

    private static int scrollX;

    private static int scrollY;

    private static boolean paused;

    private static int tickCount;

    public static int lastKeyCode;

    private static boolean leftHeld;

    private static boolean rightHeld;

    private static boolean upHeld;

    private static boolean downHeld;

    private static boolean fireHeld;

    private static boolean softKeyHeld;

    static int screenId;

    static int previousScreen;

    static int progress;

    private static boolean menuChanged;

    static Sprite[] sprites;

    private static int[] offsets;

    private static int savedValue;

    private static int pendingValue;

    private static int limitValue;

    private static int[] bounds;

    static boolean forceRefresh;

    private static int frameIndex;

    static int currentIndex;

    private static Actor[] decals;

    static Actor player;

    static short[][] tileMap;

    private static int[][] layout;

    private static int activeLevel;

    private static int returnMenuId;

    static byte[] settings;

    private static byte[] progressFlags;

    static Actor[] actors3;

    private static Sound voice;

    private static byte[] cachedMap;

    private static byte[] cachedTiles;

    private static byte[] cachedEvents;

    private static byte[] cachedScript;

    private static int eventCount;

    private static boolean levelStarted;

    private static Graphics backBuffer;

    private static boolean returnToMainMenu;

    private static int subLevel;

    private static int[][] menuItems;

    private static int menuId;

    private static int menuCursor;

    private static int menuStatus;

    static boolean redraw;

    private static int chosenOption;

    private static int[] hudValues;

    private static int hudX;

    private static int hudY;

    private static InputStream resourceStream;

    private static boolean isCompressed;

    private static int maxRetries;

    private static RecordStore rs;

    private static Player musicPlayer;

    private static boolean soundMuted;

    private static int[] soundOffsets;

    private static InputStream soundStream;

    private static byte[][] soundData;

    private static boolean soundWasPlaying;

    static int currentSound;

    private static String[] soundTypes;

    private static boolean promptActive;

    private static int volume;

    private static byte[] compressedInput;

    private static int inputLength;

    private static long rangeRange;

    private static long rangeCode;

    private static byte[] decodedOutput;

    private static int inputLength2;

    private static short[] probabilities;

    private static final int mapFlag = 2;

    private static final int fileFlag = 1;

    /**
     * Handles a command chosen in the menu that is currently shown.
     *
     * @param command the command of the selected menu item
     */
    private static void handleMenuCommand(int command) {
        switch (menuId) {
            case 0:
            case 1:
            case 7:
                switch (command) {
                    case 1:
                        redraw = true;
                        menuChanged = true;
                        break;
                    case 2:
                        redraw = true;
                        // Starting a new game over an existing save first asks for confirmation in
                        // menu 14. Its command 10 runs the same reset as the branch below.
                        if (hasSavedGame()) {
                            changeState(14, true, -1);
                        } else {
                            resetState();
                            stopSound(0);
                            activeLevel = 0;
                            subLevel = 0;
                            enterState(0);
                        }
                        menuChanged = true;
                        break;
                    case 3:
                        redraw = true;
                        stopSound(0);
                        if (menuId == 1) {
                            changeState(15, true, -1);
                        } else {
                            changeState(7, true, -1);
                        }
                        break;
                    case 4:
                        redraw = true;
                        stopSound(0);
                        openSubScreen(0);
                        break;
                    case 5:
                        redraw = true;
                        stopSound(0);
                        openSubScreen(1);
                        break;
                    case 6:
                        redraw = true;
                        stopSound(0);
                        switch (menuId) {
                            case 0:
                                changeState(2, true, -1);
                                break;
                            case 1:
                                changeState(3, true, -1);
                                break;
                            default:
                                break;
                        }
                        menuChanged = true;
                        break;
                    case 7:
                        promptActive = false;
                        if (menuId == 1) {
                            resumeLevel();
                        }
                        closeMenu();
                        // On screen 12, the screen is updated and drawn into the back buffer
                        // before layer 1 is shown again.
                        if (screenId == 12) {
                            player.stats[11] = 1;
                            forceRefresh = true;
                            updateScreen();
                            Actor.render(backBuffer);
                        }
                        showLayer(1);
                        break;
                    case 8:
                        redraw = true;
                        if (menuId == 1) {
                            changeState(4, true, -1);
                        }
                        menuChanged = true;
                        break;
                    case 9:
                        redraw = true;
                        enterState(1);
                        break;
                    case 16:
                        changeState(6, true, -1);
                        redraw = true;
                        break;
                    case 28:
                        redraw = true;
                        changeState(9, true, -1);
                        break;
                    case 79:
                        openSubScreen(2);
                        break;
                    case 96:
                    case 97:
                    case 98:
                        // Options 96 to 98 sit at cursor positions 3 to 5, giving option 0 to 2.
                        // Moving these items changes the option chosen.
                        chosenOption = menuCursor - 3;
                        stopSound(currentSound);
                        applyOption();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                switch (command) {
                    case 10:
                        showDialog(99, 0);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (command) {
                    case 10:
                        System.out.println("returning to main menu");
                        returnToMainMenu = true;
                        exitToMainMenu(true);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (command) {
                    case 10:
                        soundMuted = false;
                        break;
                    case 11:
                        soundMuted = true;
                        break;
                    default:
                        break;
                }
                saveOptions();
                showDialog(3, 1);
                break;
            case 6: {
                switch (command) {
                    case 10:
                        settings[0] = 0;
                        resetState();
                        break;
                    default:
                        break;
                }
                closeMenu();
                showLayer(0);
                int cursorPos = popCursor();
                // After the saved data is cleared, the cursor returns to the first item instead of
                // its saved position.
                if (command == 10) {
                    cursorPos = 0;
                }
                changeState(previousScreen, false, cursorPos);
                menuChanged = true;
                break;
            }
            case 8:
                switch (command) {
                    case 26:
                        closeMenu();
                        Actor.triggerEvent(6, player);
                        startTransition(0);
                        break;
                    case 27:
                        System.out.println("returning to main menu");
                        returnToMainMenu = true;
                        closeMenu();
                        Actor.triggerEvent(7, player);
                        startTransition(0);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                redraw = true;
                stopSound(0);
                // Level commands start at 29, so command 31 selects level 2.
                activeLevel = command - 29;
                subLevel = 0;
                loadGame();
                levelStarted = false;
                resetView();
                clearActors(true);
                enterState(2);
                break;
            case 11:
                switch (command) {
                    case 10:
                        showMenu(13);
                        break;
                    case 11:
                        showMenu(returnMenuId);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (command) {
                    case 10:
                        Actor.restartLevel();
                        showMenu(returnMenuId);
                        break;
                    case 11:
                        resumeLevel();
                        closeMenu();
                        showLayer(1);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                redraw = true;
                menuStatus = 1;
                switch (command) {
                    case 64:
                    case 65:
                        if (settings[2] == 2) {
                            settings[2] = 0;
                        } else {
                            settings[2] = 2;
                        }
                        // Each toggle has a pair of item ids. The first means the setting is 2
                        // (on), the second means anything else. Any value other than 2 is switched
                        // to 2.
                        menuItems[menuId][menuCursor] = 64 + (settings[2] == 2 ? 0 : 1);
                        menuChanged = true;
                        break;
                    case 66:
                    case 67:
                        if (settings[3] == 2) {
                            settings[3] = 0;
                        } else {
                            settings[3] = 2;
                        }
                        menuItems[menuId][menuCursor] = 66 + (settings[3] == 2 ? 0 : 1);
                        menuChanged = true;
                        break;
                    case 68:
                        settings[5] = 2;
                        break;
                    case 69:
                        settings[4] = 2;
                        Actor.applySettings();
                        break;
                    case 71:
                    case 72:
                        if (settings[0] == 2) {
                            settings[0] = 0;
                        } else {
                            settings[0] = 2;
                        }
                        menuItems[menuId][menuCursor] = 71 + (settings[0] == 2 ? 0 : 1);
                        menuChanged = true;
                        break;
                    case 73:
                    case 74:
                        if (settings[1] == 2) {
                            settings[1] = 0;
                        } else {
                            settings[1] = 2;
                        }
                        menuItems[menuId][menuCursor] = 73 + (settings[1] == 2 ? 0 : 1);
                        menuChanged = true;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (command) {
                    case 10:
                        resetState();
                        stopSound(0);
                        activeLevel = 0;
                        subLevel = 0;
                        enterState(0);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (command) {
                    case 10:
                        resetState();
                        activeLevel = 0;
                        subLevel = 0;
                        enterState(0);
                        return;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the current menu (0) or toggles the sound option (1).
     */
    private static void handleMenuBack(int action) {
        switch (action) {
            case 0: {
                closeMenu();
                showLayer(0);
                int cursorPos = popCursor();
                switch (screenId) {
                    case 4:
                        // From screen 4, returning to screen 0 passes true where other screens
                        // pass false.
                        if (previousScreen == 0) {
                            changeState(0, true, cursorPos);
                        } else {
                            changeState(previousScreen, false, cursorPos);
                        }
                        menuChanged = true;
                        return;
                    case 7:
                        redraw = true;
                        resumeLevel();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 1:
                // menuStatus 2 marks a selection that wasn't the sound item.
                if (!toggleMute()) {
                    menuStatus = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the progress of the current game.
     */
    private static void resetState() {
        redraw = true;
        // Only the first eight progress flags are cleared, so progressFlags must hold at least
        // eight entries.
        for (int i = 0; i < 8; i++) {
            progressFlags[i] = 0;
        }
        progress = 0;
        // The cached level data is dropped, so the next load reads it from the resources again.
        cachedTiles = null;
        cachedMap = null;
        clearItems();
        clearActors(true);
        eventCount = 0;
        cachedEvents = null;
        clearEvents();
        cachedScript = null;
        resetView();
    }

    /**
     * Toggles the sound when the sound item of a menu is selected.
     *
     * @return true if the selected item was the sound item
     */
    private static boolean toggleMute() {
        // The sound item is at cursor 3 in menu 7 and at cursor 4 in menu 1.
        if (menuId == 7 && menuCursor == 3 || menuId == 1 && menuCursor == 4) {
            soundMuted = !soundMuted;
            // Item 75 shows sound on and 76 shows muted. Unmuting plays sound 1 at once.
            menuItems[menuId][menuCursor] = 75 + (soundMuted ? 1 : 0);
            if (menuItems[menuId][menuCursor] == 76) {
                stopSound(currentSound);
            } else {
                playSound(1);
            }
            menuChanged = true;
            return true;
        }
        return false;
    }

    /**
     * Opens a packed resource file and reads its table of entry offsets.
     *
     * @param name path of the resource
     */
    static void openDataFile(String name) {
        closeDataFile();
        try {
            // The name is resolved through the String class, so a relative name resolves inside
            // the java.lang package. Paths need a leading "/".
            resourceStream = name.getClass().getResourceAsStream(name);
            // The first byte flags whether the entries are LZMA-compressed. The next byte holds
            // the number of offsets, at most 255.
            isCompressed = resourceStream.read() == 1;

            hudX = resourceStream.read();
            hudValues = new int[hudX];
            for (int j = 0; j < hudX; ++j) {
                // Each offset is four bytes, little-endian. For example, 10 00 00 00 is 16.
                hudValues[j] = resourceStream.read() & 0xff;
                hudValues[j] |= (resourceStream.read() & 0xff) << 8;
                hudValues[j] |= (resourceStream.read() & 0xff) << 16;
                hudValues[j] |= (resourceStream.read() & 0xff) << 24;
            }

            // If the resource is missing, the exception is swallowed and hudX stays 0 from
            // closeDataFile, so decodeEntry returns null for every page.
            hudY = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Reads one entry of the open resource file. Entries can only be read
     * in ascending order; compressed entries are LZMA-decoded.
     *
     * @param page index of the entry
     * @return the entry's data, or null
     */
    static byte[] decodeEntry(int page) {
        byte[] temp = null;

        // hudX offsets bound hudX - 1 entries. Each entry's size is the next offset minus its own.
        if (page >= 0 && page < hudX - 1) {
            int i = hudValues[page + 1] - hudValues[page];
            if (i == 0) {
                return null;
            }
            try {
                // The stream only moves forward, so an entry before the next unread one returns
                // null. Reopen the file to go back.
                if (page < hudY)
                    return null;

                // Offsets are used only as differences, so entry 0 starts right after the table.
                // Skipping from the next unread entry positions the stream at the requested page.
                int toSkip = hudValues[page] - hudValues[hudY];
                if (toSkip > 0) {
                    resourceStream.skip(toSkip);
                }
                temp = new byte[i];
                resourceStream.read(temp);
                // The next call may read this entry's successor without skipping.
                hudY = page + 1;

                if (isCompressed) {
                    // 13 byte header: properties byte, dictionary size, unpacked size
                    byte[] packed = temp;
                    byte[] header = new byte[13];
                    // An entry shorter than the 13-byte header makes this size negative and
                    // throws, which the catch turns into a null result.
                    byte[] body = new byte[packed.length - 13];
                    System.arraycopy(packed, 0, header, 0, 13);
                    System.arraycopy(packed, 13, body, 0, body.length);
                    int[] props = new int[5];
                    for (int k = 0; k < 5; k++) {
                        props[k] = header[k] & 0xff;
                    }
                    // Only the low four bytes of the eight-byte unpacked size are read, so entries
                    // must unpack to less than 2^31 bytes.
                    int outSize = 0;
                    for (int k = 0; k < 4; k++) {
                        outSize += (header[k + 5] & 0xff) << (k << 3);
                    }
                    // The property byte packs three values as (posBits * 5 + litPosBits) * 9 +
                    // litContextBits. For example, 93 gives posBits 2, litPosBits 0 and
                    // litContextBits 3.
                    int propByte = props[0];
                    int posBits = propByte / 45;
                    int remainder = propByte % 45;
                    int litPosBits = remainder / 9;
                    int litContextBits = remainder % 9;
                    // The probability table has 1846 fixed slots plus 768 literal slots per
                    // literal context. With litContextBits 3 and litPosBits 0 that is 1846 + 768 *
                    // 8 = 7990 entries.
                    int probCount = 1846 + (768 << litContextBits + litPosBits);
                    decodedOutput = new byte[outSize];
                    probabilities = new short[probCount];
                    int probBytes = probCount << 1;
                    int inputSize = body.length;
                    int probTotal = 1846 + (768 << litContextBits + litPosBits);
                    short[] probs = probabilities;
                    int state = 0;
                    int afterMatch = 0;
                    int prevByte = 0;
                    int rep0 = 1;
                    int rep1 = 1;
                    int rep2 = 1;
                    int rep3 = 1;
                    int outPos = 0;
                    int posMask = (1 << posBits) - 1;
                    int litPosMask = (1 << litPosBits) - 1;
                    if (probBytes >= probTotal << 1) {
                        // Every probability starts at 1024, half of the 11-bit scale, so 0 and 1
                        // are equally likely before any bit is decoded.
                        for (int k = 0; k < probTotal; k++) {
                            probs[k] = 1024;
                        }
                        compressedInput = body;
                        inputLength = inputSize;
                        inputLength2 = 0;
                        rangeCode = 0L;
                        // The range is an unsigned 32-bit value kept in a long, so the comparisons
                        // and shifts below never see a sign bit.
                        rangeRange = 4294967295L;
                        // The range decoder is primed with the first five body bytes, so the body
                        // must hold at least five bytes.
                        for (int k = 0; k < 5; k++) {
                            rangeCode = rangeCode << 8 | readInputByte();
                        }
                        // Decoding stops only at the unpacked size from the header. No end marker
                        // is looked for, so the size must be exact.
                        while (outPos < outSize) {
                            int posState = outPos & posMask;
                            // Table layout: 0 is-match by state and posState, 192 is-rep,
                            // 204/216/228 rep choice, 240 rep0-long, 432 distance slots, 688
                            // special distance bits, 802 align bits, 818 match lengths, 1332 rep
                            // lengths, 1846 literals.
                            if (decodeBit(0 + (state << 4) + posState) == 0) {
                                // literal
                                int litBase = 1846 + 768 * (((outPos & litPosMask) << litContextBits)
                                        + ((prevByte & 0xff) >> 8 - litContextBits));
                                // Literal state update. For example, state 7 (just after a match)
                                // becomes 4, and any state below 4 becomes 0.
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // A literal right after a match uses the byte at distance rep0 as
                                // extra context. Its bits select probabilities 256 to 767 above
                                // litBase until the first decoded bit differs from it.
                                if (afterMatch != 0) {
                                    byte matchByte = decodedOutput[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            // Once a bit differs from the match byte, the rest of
                                            // the byte is decoded as a plain literal.
                                            for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) {}
                                            break;
                                        }
                                    } while (symbol < 256);
                                    prevByte = symbol & 0xff;
                                    afterMatch = 0;
                                } else {
                                    int symbol = 1;
                                    while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) {}
                                    prevByte = symbol & 0xff;
                                }
                                decodedOutput[outPos++] = (byte) prevByte;
                                continue;
                            }
                            afterMatch = 1;
                            int length;
                            if (decodeBit(state + 192) == 1) {
                                // repeated match
                                if (decodeBit(state + 204) == 0) {
                                    // Short rep: a single byte is copied from distance rep0 and no
                                    // length is decoded.
                                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                                        state = state < 7 ? 9 : 11;
                                        prevByte = decodedOutput[outPos - rep0] & 0xff;
                                        decodedOutput[outPos++] = (byte) prevByte;
                                        continue;
                                    }
                                } else {
                                    int distance;
                                    // Distances rep0 to rep3 form a most-recent-first list. The
                                    // chosen one moves to rep0 and the ones above it shift down
                                    // one place.
                                    if (decodeBit(state + 216) == 0) {
                                        distance = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            distance = rep2;
                                        } else {
                                            distance = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = distance;
                                }
                                length = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                // new match
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                // States below 7 mean the previous packet was a literal. New-match
                                // states are 7 and 10, rep states are 8 and 11, short-rep states
                                // are 9 and 11.
                                state = state < 7 ? 7 : 10;
                                length = decodeLength(818, posState);
                                // The distance slot is chosen by length, capped at 3, with 64
                                // slots per length.
                                int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
                                if (posSlot >= 4) {
                                    // Slots 0 to 3 are the distance itself. From slot 4 on, the
                                    // top two bits come from the slot and the rest are extra bits.
                                    // Slot 6 gives base 8 with 2 extra bits (8 to 11), slot 7
                                    // gives base 12.
                                    int directBits = (posSlot >> 1) - 1;
                                    int base = (2 | posSlot & 1) << directBits;
                                    if (posSlot < 14) {
                                        rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                                    } else {
                                        // From slot 14 on, all but the low four extra bits are
                                        // read without probabilities, then the low four come from
                                        // the align tree. Slot 14 has 6 extra bits, split 2 + 4.
                                        int count = directBits - 4;
                                        long range = rangeRange;
                                        long code = rangeCode;
                                        int direct = 0;
                                        for (int k = count; k > 0; k--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            // The range is renormalised whenever it falls below
                                            // 2^24, shifting in one more input byte.
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | readInputByte();
                                            }
                                        }
                                        rangeRange = range;
                                        rangeCode = code;
                                        rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
                                    }
                                } else {
                                    rep0 = posSlot;
                                }
                                // Distances are stored zero-based, so 1 is added before copying.
                                rep0++;
                            }
                            // Decoded lengths start at 0 for a two-byte match.
                            length += 2;
                            // The copy may overlap the bytes it writes, which repeats short runs.
                            // It is cut off at the unpacked size.
                            do {
                                prevByte = decodedOutput[outPos - rep0] & 0xff;
                                decodedOutput[outPos++] = (byte) prevByte;
                            } while (--length > 0 && outPos < outSize);
                        }
                    }
                    // The tables are dropped before the output is returned, so they can be
                    // collected while the caller holds the decoded data.
                    probabilities = null;
                    compressedInput = null;
                    System.gc();
                    temp = decodedOutput;
                    decodedOutput = null;
                }
            } catch (Exception e) {
            }
            return temp;
        }
        return null;
    }

    /**
     * Closes the open resource file.
     */
    static void closeDataFile() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        // With hudX at 0, every later decodeEntry call returns null until a file is opened again.
        hudValues = null;
        hudX = 0;
    }

    /**
     * Reads a record from the record store.
     *
     * @param j index of the record
     * @return the content of the record, or null if it can't be read
     */
    private static byte[] readRecord(int j) {
        RecordStore store = null;
        byte abyte0[] = null;
        try {
            // The store is created on first use. A record id that doesn't exist throws, and null
            // is returned.
            store = RecordStore.openRecordStore("a", true);
            abyte0 = store.getRecord(j);
        } catch (Exception exception) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return abyte0;
    }

    /**
     * Writes data into a record of the record store.
     *
     * @param i      index of the record
     * @param abyte0 data to be stored
     */
    private static void writeRecord(int i, byte abyte0[]) {
        try {
            // Bit 1 of maxRetries opens the store before writing. Without it, the store left open
            // in rs by an earlier call is reused.
            if ((maxRetries & fileFlag) != 0) {
                rs = RecordStore.openRecordStore("a", true);
            }
            rs.setRecord(i, abyte0, 0, abyte0.length);
        } catch (Exception _ex) {
            return;
        } finally {
            // Bit 2 closes the store after writing. The finally block also runs when a failed
            // write returns early.
            if ((maxRetries & mapFlag) != 0 && rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception exception) {
                }
                rs = null;
            }
        }
    }

    /**
     * Loads one sound from the sound pack and detects its content type.
     */
    private static void loadSound(int id) {
        try {
            String path = "/sou";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The pack starts with a count, then count end offsets. Offset 0 is implied, so sound
            // k spans offsets k to k+1.
            short count = stream.readShort();
            // The arrays are sized only once, by the count read on the first load.
            if (soundData == null) {
                soundData = new byte[count][];
            }
            if (soundTypes == null) {
                soundTypes = new String[count];
            }
            if (soundOffsets == null) {
                soundOffsets = new int[count + 1];
            }
            soundOffsets[0] = 0;
            for (int k = 1; k < count + 1; k++) {
                soundOffsets[k] = stream.readInt();
            }
            int toSkip = soundOffsets[id];
            int size = soundOffsets[id + 1] - soundOffsets[id];
            soundData[id] = new byte[size];
            // skip may skip fewer bytes than asked, so it is repeated until the whole distance is
            // covered.
            for (; toSkip > 0; toSkip = (int) (toSkip - stream.skip(toSkip))) {}
            stream.read(soundData[id]);
            // "RIFF" header: wave, "#!AMR" header: amr, else midi
            if (soundData[id][0] == 82 && soundData[id][1] == 73 && soundData[id][2] == 70 && soundData[id][3] == 70) {
                try {
                    soundTypes[id] = "audio/wav";
                } catch (Exception e) {}
            } else if (soundData[id][0] == 35 && soundData[id][1] == 33 && soundData[id][2] == 65 && soundData[id][3] == 77
                    && soundData[id][4] == 82) {
                try {
                    soundTypes[id] = "audio/amr";
                } catch (Exception e) {}
            } else {
                try {
                    soundTypes[id] = "audio/midi";
                } catch (Exception e) {}
            }
            stream.close();
            // Setting currentSound to -1 makes playSound build a new player for the loaded sound
            // instead of restarting the old one.
            currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound unless the sound is muted or a sound is still playing.
     */
    static void playSound(int id) {
        if (soundMuted) {
            return;
        }
        if (id < 0) {
            return;
        }
        // A sound never interrupts one that is still playing. The request is dropped.
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        if (soundData[id] == null) {
            loadSound(id);
        }
        try {
            if (soundData[id].length > 0) {
                soundStream = new ByteArrayInputStream(soundData[id]);
            }
        } catch (Exception e) {
            musicPlayer = null;
            e.printStackTrace();
        }
        // Replaying the same sound restarts the existing player. Any other sound closes it and
        // creates a new one.
        if (currentSound == id) {
            stopSound(currentSound);
        } else {
            closePlayer();
        }
        try {
            if (currentSound != id) {
                musicPlayer = Manager.createPlayer(soundStream, soundTypes[id]);
            }
            if (musicPlayer != null) {
                musicPlayer.realize();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
            }
            musicPlayer.start();
            currentSound = id;
            soundStream.close();
            soundStream = null;
            // The short pause after starting gives the player time before further sound calls.
            Thread.sleep(30L);
        } catch (Exception e) {
            System.out.println("Exception in Playing " + e);
            e.printStackTrace();
        }
    }

    /**
     * Stops the sound being played.
     */
    static void stopSound(int id) {
        try {
            if (id < 0 || musicPlayer == null) {
                return;
            }
            if (musicPlayer.getState() == Player.STARTED) {
                // soundWasPlaying records that a running sound was stopped. The player is stopped,
                // not closed, so it can be started again.
                soundWasPlaying = true;
            }
            musicPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player. A new one has to be created for the next sound.
     */
    private static void closePlayer() {
        if (musicPlayer == null) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }
}
