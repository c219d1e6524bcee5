#!/usr/bin/env python3
"""Writes the game's boot data packs (placeholder art and text) into src/main/resources/.

Run: python3 tools/makepacks.py   (Python 3, standard library only; output is deterministic)

PACK FORMAT (read by GameCanvas.openDataFile / decodeEntry). All integers little-endian.
    u8      compressed     0 here (1 would mean every entry is LZMA-alone)
    u8      N              number of offsets = entries + 1 (at most 255)
    N x u32 offset         entry k = bytes [off[k], off[k+1]), counted from the end of this table
    ...     entry data     an entry of size 0 reads as null, so every entry written here is non-empty
Entries can only be read forward; the loader reopens the pack to go back.

TEXT TABLE ENTRY (t0; loadTable)
    s32 count; count x s32 end offset of string i (relative to the text start); the text bytes.
    Plain ASCII. Markup: byte 10 = line break, %n = next argument (setArg), %% = '%'.

CHARACTER MAP (m1 entry 0 -> Sprite.data): 256 bytes, charMap[c] = c (glyph = character code).

SPRITE ENTRY (Sprite.load; a frame is one plain rectangle, module i = frame i)
    u8   version (=1)
    u8   flags            bit0 font block, bit1 hit rects (not written here), bit2 remap tables (not written),
                          bit3 solid (frames are drawn filled: opaque backgrounds)
    u8   P                palette count
    P  x u32              RGB colour of palette p (placeholder drawing colour; text colour for fonts)
    u16  F                frame count
    F  x {s16 x0, s16 y0, u16 w, u16 h}     frame rectangle relative to the draw point (anchor)
    u16  A                animation count
    A  x {u8 n; n x {u16 frame, u8 ticks (>=1), s8 dx, s8 dy, u8 flags (1 flipX, 2 flipY)}}
    [bit0] font: u8 lineHeight (widths[0]), s8 origin (origins[0]), s8 spacing (offsets[0]),
                 u8 lineGap (getLineHeight), 256 x u8 glyphIndex, 256 x s8 kern, F x u8 advance
    A font's palettes are its text styles (%pD); its glyphs are drawn in the device font by Sprite.drawChar.

CONTENTS (boot stage: start -> main menu, menus, help, about, options, loading, pause, game over)
    t0     e0..e6 -> text tables 1,0,2,4,3,5,6 (loader page 1 and 3); e7+L -> level table 7+L (page 7)
    m0     e0 splash sprite -> sprites[17], anim 0 plays once        (page 0)
    m1     e0 character map -> Sprite.data; e1 font -> fontSprites[0], 4 palettes   (pages 1, 3)
    m2     e0 title logo -> sprites[18]                               (page 3)
    m14_0  e1 -> sprites[3], e2 -> [25], e3 -> [20], e4 -> [38] (2 palettes)        (page 3)
    m15    e0 sin table: 181 x s16, round(sin(d deg) * 256)          (loadSinTable)
    m17    e0 -> sprites[0], e2 -> [2], e3 -> [5], e7 -> [9], e8 -> [10], e9 -> [11], e10 -> [16] (page 3)
    *.png  the five touch-control images (loadDpadImages): transparent, with a 2-px outline of their area
    sou    sounds 0..10 (ids played: 0, 1, 3-10; 2 fills the gap), see SOUND PACK below
  level stage (New Game -> loadLevel, queueLevelResources, startGame; levels 0-7 share one room):
    m12    level data, all s16 LE: e0 script block (entry 0 a no-op, 1 the level end; see SCRIPT_E0);
           e1 frame table {u8, u8 W, W x s16}; e3 layer {44 a b}{43 c d}; e4 stat group {37 n, n x s16}
           (refs 3/4/5 = max HP, params[19], max energy); e5 attribute {46 0}; e2/e6 unread (1 byte);
           e7+L level L: {200 n levelHeader} {201 3 options} {type 0: id x y, s16 n, n x s16 params}
           (a type 60 record is a waypoint: id, x, y, params [0] = id of the next one, -1 none)
    m10    map n: e2n cells: w x h s16 LE row by row (tileset frames); e2n+1 u8 w, u8 h.
           Map 0 is the level map (levelHeader[1]); a platform (kind 50) has its own map params[1] (Actor.setFrames)
    m11    tileset n: e2n tileset (16x16 frames anchored top-left); e2n+1 one collision type byte per frame
           (0 -> flag 1 floor, 12 -> flag 2 wall: Actor's player is blocked by 1690, which holds 2).
           Tileset 0's palettes: 0 the level map (levelHeader[2]), 1 platforms (their params[2])
    m5_0   e0/e1 player sprite (slots 60/61; >= 56 anims, anchor mid-feet); m4_0 e1 attack effect (anims 0-15)
    m6_0   sprite category 7 (actor params[0] 7, params[1] = entry): e0 enemy, e1 switch, e2 door, e3 pickup,
           e4 kind 34 object (anim 0 = its change: a box growing in three frames, 4.8 s)
Entries no visible code reads (t0 unknown strings, m14_0 e0, m17 e1/e4-e6, unnamed frames) hold placeholders.

SOUND PACK (/sou; loadSound, playSound; not a pack of the format above). Integers BIG-endian (DataInputStream).
    s16     count          soundData is sized by it, so count must exceed every id played (0..10 -> 11)
    count x s32 end        sound k = bytes [end[k-1], end[k]) after this table, end[-1] = 0
    ...     clips          each a RIFF WAVE (type by magic: RIFF wav, #!AMR amr, else midi):
                           PCM 8 kHz mono 8-bit, a 0.15 s sine beep of 400 + 100 * id Hz
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    """A pack: flag 0, offset count, offsets, entries."""
    assert all(entries) and len(entries) < 255
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return bytes([0, len(offs)]) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def table(strings):
    """A text table: count, end offsets, text."""
    data = [s.encode('ascii') for s in strings]
    assert all(data), 'every string must be at least 1 byte'
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    assert pos <= 32767
    return struct.pack('<i', len(data)) + b''.join(struct.pack('<i', e) for e in ends) + b''.join(data)


def sprite(colours, frames, anims=None, font=None, solid=False):
    """colours: RGB per palette; frames: (x0, y0, w, h); anims: lists of (frame, ticks);
    anims=None gives one looping one-frame animation per frame."""
    if anims is None:
        anims = [[(f, 4)] for f in range(len(frames))]
    b = struct.pack('<BBB', 1, (1 if font else 0) | (8 if solid else 0), len(colours))
    b += b''.join(struct.pack('<I', c) for c in colours)
    b += struct.pack('<H', len(frames)) + b''.join(struct.pack('<hhHH', *f) for f in frames)
    b += struct.pack('<H', len(anims))
    for a in anims:
        b += struct.pack('<B', len(a)) + b''.join(struct.pack('<HBbbB', f, t, 0, 0, 0) for f, t in a)
    return b + (font or b'')


def generic(colour, count=16, pals=1):
    """Placeholder sprite for slots whose frames no visible code names: 16x16 boxes centred on the anchor."""
    return sprite([colour] * pals, [(-8, -8, 16, 16)] * count)


def wav(hz, ms=150, rate=8000):
    """Plain RIFF WAVE: PCM mono 8-bit (unsigned), a sine beep of hz for ms milliseconds."""
    data = bytes(128 + int(round(48 * math.sin(2 * math.pi * hz * i / rate))) for i in range(rate * ms // 1000))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    assert len(data) % 2 == 0                                      # RIFF chunks are word-aligned
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def sounds(clips):
    """The /sou pack: s16 BE count, s32 BE end offsets, clips."""
    ends, pos = [], 0
    for c in clips:
        pos += len(c)
        ends.append(pos)
    return struct.pack('>h', len(clips)) + b''.join(struct.pack('>i', e) for e in ends) + b''.join(clips)


def png(w, h, border=0xC0C0C0):
    """RGBA PNG, transparent with a 2-px border (a blank placeholder showing the control's area)."""
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            edge = x < 2 or y < 2 or x >= w - 2 or y >= h - 2
            row += struct.pack('>I', (border << 8) | 0xFF) if edge else b'\0\0\0\0'
        rows.append(bytes(row))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- text (t0) -----------------------
def ph(t, n):
    """Placeholder string naming table and index."""
    return 'T%d#%d' % (t, n)


def strings(t, count, known):
    return [known.get(i, ph(t, i)) for i in range(count)]


# Table 0: menu labels (menuItemLists / currentMenu item ids; handleMenuCommand; drawMenu).
T0 = {2: 'New Game', 3: 'Options', 4: 'Help', 5: 'About', 6: 'Exit', 7: 'Resume', 8: 'Main Menu',
      9: 'Continue', 10: 'Yes', 11: 'No', 12: 'Are you sure?', 13: 'Enable sound?', 16: 'Reset Data',
      17: 'Erase all saved data?', 25: 'Game Over', 26: 'Retry', 27: 'Main Menu', 28: 'Level Select',
      45: 'Restart the level?', 63: 'Cheats', 64: 'T0#64 on', 65: 'T0#65 off', 66: 'Fast energy on',
      67: 'Fast energy off', 71: 'All levels on', 72: 'All levels off', 73: 'T0#73 on', 74: 'T0#74 off',
      75: 'Sound on', 76: 'Sound off', 86: 'Start a new game? Saved progress will be lost.', 91: 'Results',
      96: 'More Games', 97: 'More Games', 98: 'More Games'}  # the promotion entry's label variants
T0.update({29 + i: 'Level %d' % (i + 1) for i in range(8)})        # menu 9 items, level names 0/29+L
T0[99] = 'Discover more games!'                                     # screen 20 after the ending, then screen 19

TEXT = {  # table -> strings; the t0 entry of each table is in T0_ENTRIES below
    0: strings(0, 100, T0),
    # 0 loading text, 1 title prompt, 2 result value (%n), 3 "press a key" prompts, 7 stage banner
    1: strings(1, 8, {0: 'Loading...', 1: 'Press any key', 2: '%n', 3: 'Press any key'}),
    # help: 0 header, 1 topic n of total, 2..6 topic titles, 21..25 topic bodies (5 topics)
    2: strings(2, 26, {0: 'Help', 1: '%n/%n'}),
    3: strings(3, 32, {}),                                           # loading tips, level texts
    4: strings(4, 3, {2: 'About\nVersion %n.%n.%n'}),                # 0 boot page, 2 About scroll
    5: strings(5, 1, {}),
    6: strings(6, 27, {16: 'Skip', 22: 'T6#22: %n', 23: 'T6#23: %n', 24: 'T6#24: %n',
                       25: 'T6#25: %n', 26: 'Total'}),                # 16 cut-scene skip, 22-26 results
}
for L in range(8):                                                   # level dialog tables 7+L
    TEXT[7 + L] = strings(7 + L, 100, {})
TEXT[7][0:2] = ['Guide: Welcome! The way out is\nto the east.', 'Guide: Walk into the exit to\nfinish the level.']
TEXT[3][21] = 'The End\nThank you for playing!'                         # screen 16 after the last level
T0_ENTRIES = [1, 0, 2, 4, 3, 5, 6] + [7 + L for L in range(8)]       # t0 entry k holds table T0_ENTRIES[k]

# ---------------------------------------------------------------- font (m1) -----------------------
# Advances for characters 32..126 (frame 0 is the space): the device's default font (MicroEmulator:
# SansSerif 12 px, which Sprite.drawChar uses) plus 1 px of spacing.
ADV = [5, 6, 6, 11, 9, 12, 11, 4, 6, 6, 7, 11, 5, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 11, 11, 11,
       7, 14, 9, 9, 9, 10, 9, 8, 10, 10, 4, 4, 8, 7, 11, 10, 10, 9, 10, 9, 9, 8, 10, 9, 12, 8, 8, 10, 6, 5,
       6, 11, 7, 7, 9, 9, 8, 9, 9, 5, 9, 9, 4, 4, 8, 4, 12, 9, 9, 9, 9, 6, 8, 6, 9, 7, 10, 7, 7, 6, 9, 5,
       9, 11]
LINE_H = 18


def font():
    glyph = [0] * 256
    for c in range(33, 127):
        glyph[c] = c - 32                                            # frame 0 is the space
    block = struct.pack('<BbbB', LINE_H, 0, 0, 2) + bytes(glyph) + bytes(256) + bytes(ADV)
    frames = [(0, 0, a, LINE_H) for a in ADV]
    # palettes = text styles: 0 white, 1 grey, 2 light blue, 3 yellow (selected / prompts)
    return sprite([0xFFFFFF, 0xC0C0C0, 0x80E0FF, 0xFFE040], frames, [], block)


# ---------------------------------------------------------------- UI sprites ----------------------
def m17_e0():  # sprites[0]: menu pieces (drawSelector, text box, help/about bars, letterbox), drawn solid: the
    # rows repainted every frame are what clears a menu's old labels and highlight
    f = [(-8, -8, 16, 16)] * 16
    f[0] = (-320, -19, 640, 19)      # border above a box (drawn at its top edge)
    f[1] = (-140, 0, 280, 4)         # selector top cap
    f[2] = (-320, 0, 640, 11)        # border below a box (its height is the letterbox button height)
    f[3] = (-140, 0, 280, 6)         # selector bottom cap (drawn 6 px above the list end)
    f[7] = (-140, 0, 280, 43)        # menu row: its height (43) is the row pitch; touch bands are 43 px
    f[8] = (-140, 0, 280, 43)        # disabled row
    f[14] = (0, 0, 640, 26)          # full-width bar (top and bottom of help/about, letterbox)
    return sprite([0x1F3F5F], f, solid=True)


def m17_e2():  # sprites[2]: menu background; 0/2 = main-menu list area repainted every frame
    area = (150, 131, 340, 183)
    return sprite([0x601B18], [area, (0, 0, 640, 360), area, (0, 0, 640, 360)], solid=True)


def m17_e8():  # sprites[10]: pressed d-pad cells, each drawn at its own point (touch overlay)
    return sprite([0x808080], [(-26, -39, 42, 68), (77, -10, 74, 68), (-45, -7, 74, 42), (82, 300, 74, 60),
                               (40, 300, 42, 60), (-20, 300, 60, 60), (-51, -7, 60, 42), (-20, 2, 60, 68),
                               (40, 69, 42, 42)])


def m17_e9():  # sprites[11]: 0-3 pause icon (top-left), 4 list-down arrow, 5 list-up arrow
    return sprite([0xE0E0E0], [(0, 0, 36, 36)] * 4 + [(-15, 0, 30, 12), (-15, -12, 30, 12)] + [(-8, -8, 16, 16)] * 2)


def m14_e1():  # sprites[3]: 3/4 menu highlight (centred), 8 HUD corner, 10 banner, 5+ portraits
    f = [(0, -80, 80, 80)] * 32
    f[0:3] = [(-8, -8, 16, 16)] * 3
    f[3] = f[4] = (-130, -21, 260, 43)
    f[8] = (0, 0, 40, 40)
    f[10] = (0, 0, 300, 28)
    return sprite([0x4070A0], f)


def m14_e3():  # sprites[20]: soft keys at the bottom-right corner; 3 = name plate (height from its y0)
    return sprite([0x808080], [(-50, -40, 50, 40), (0, -40, 50, 40), (-8, -8, 16, 16), (0, -20, 160, 20),
                               (-50, -40, 50, 40), (-8, -8, 16, 16)])


def m0_e0():  # sprites[17]: splash, anim 0 grows a box for 3 x 8 ticks, then ends
    return sprite([0x202060], [(-50, -20, 100, 40), (-100, -40, 200, 80), (-150, -60, 300, 120)],
                  [[(0, 8), (1, 8), (2, 8)]])


# ---------------------------------------------------------------- level data (m4_0 m5_0 m10 m11 m12) ------
MAP_W, MAP_H = 60, 34                                              # 960 x 544 px: larger than the screen
FLOOR, WALL = 0, 1                                                 # tileset frames = map cell values
BLOCKS = [(12, 8, 4, 3), (30, 14, 6, 2), (44, 6, 2, 10), (18, 22, 10, 2), (48, 24, 5, 5)]  # x, y, w, h in tiles


def room():
    """m10 entry 0: MAP_W x MAP_H s16 cells, row by row: wall border, floor inside, a few wall blocks."""
    cells = [[FLOOR] * MAP_W for _ in range(MAP_H)]
    for y in range(MAP_H):
        for x in range(MAP_W):
            if x in (0, MAP_W - 1) or y in (0, MAP_H - 1):
                cells[y][x] = WALL
    for bx, by, bw, bh in BLOCKS:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                cells[y][x] = WALL
    return b''.join(struct.pack('<h', c) for row in cells for c in row)


def rec(tag, fmt, *values):
    return bytes([tag]) + struct.pack('<' + fmt, *values)


def shorts(values):
    return bytes([len(values)]) + struct.pack('<%dh' % len(values), *values)


# Level header (levelHeader, 15 bytes): 0 tileset, 1 map, 2 tileset palette, 3 start index, 6/7 parallax %,
# 8 partner tileset (-1 none), 11 startGame script entry (-1 none), 12/13 overrides (-1 none), 14 music (-1 off).
HEADER = bytes([200, 15, 0, 0, 0, 0, 0, 0, 100, 100, 0xFF, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF])
OPTIONS = bytes([201, 3]) + struct.pack('<3h', 0, 1, 1)          # item 0 is modeA (power mode 0) and unlocked
# Player record params: [0] 6 = sprite category m5_0 (slots 60/61), [1] variant, [4] stat group 0,
# [7] width 1 tile, [9] height 2 tiles (loadLevel appends 12 slots and writes [11]-[19]).
PLAYER_PARAMS = [6, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0]


# Script records (countScriptEntries / parseScriptEntries): {101 s16 id, u8 n, n payload bytes} opens an
# entry (payload [1, v] flags it: registerEvent records it in menuFlags once done, v 1 also saves and shows the
# banner); each action is {u8 op, u8 n, n x s16}. Script action indices count m12 e0's entries first, then the
# level's in order; the level's come last in its entry. Ops used: 176 letterbox in (large, set target, skippable),
# 171 dialog (table 7+L, line, portrait row of the e1 frame table, -, -, auto close, speaker -1 = by portrait, -,
# -, show 1), 177 letterbox out, 180 wait (ms), 120 call (an entry index; the caller resumes after it), 141 end of
# the level (next level = the exit's; 99 = the ending), 157/158 an object's change played / shown at its end (object
# id; Actor.playTransition/completeTransition), 184 the player walks to a waypoint (type 60 record id) by himself.
def op(code, *args):
    return bytes([code, len(args)]) + struct.pack('<%dh' % len(args), *args)


def entry(sid, flag=None):
    return rec(101, 'hB', sid, 1 if flag is None else 2) + (b'\0' if flag is None else bytes([1, flag]))


def dialog(table, line):
    return op(171, table, line, 0, 0, 0, 0, -1, 0, 0, 1)


# m12 e0, the shared entries: 0 a no-op (op 117), 1 the level end (141, then a waiting op: a script that ends puts
# its screen back to sub-state 0, and screen 16 acts only in sub-state 1).
SHARED_END = 1
SCRIPT_E0 = entry(0) + op(117) + entry(1) + op(141) + op(177)
EXIT_ID, INTRO_ID, WALK_ID = 1, 2, 3                               # level script ids (kind 26 params[2])
EXIT_INDEX, INTRO_INDEX = 2, 3                                     # their action indices (after e0's two)
GATE_ID, POINT_ID = 75, 76                                         # level 0's kind 34 object and waypoint (ids)
EXIT = (288, 64, 48, 112)                                          # exit area x, y, w, h px: east of the start


def level(L, start_x, start_y, actors=b''):
    """m12 entry 7+L: the header record (byte 11: the intro's script index, or -1), the options, the player
    (type 0, id 1, pixel position, s16 count), the actors, the exit (kind 26: armed, script index from id EXIT_ID,
    next level, size; Actor.update runs it when the player stands in it), then the level's script entries: the
    exit (a 300 ms pause, then a call of the shared level end) and, on level 0, the intro dialog (flagged) and the
    walk (set off by a second kind 26 above the start, LEVEL0_ACTORS): letterbox in, the object's change starts,
    the player walks to the waypoint, the change is shown at its end (at once when the walk is skipped), letterbox
    out."""
    header = HEADER[:13] + bytes([INTRO_INDEX if L == 0 else 0xFF]) + HEADER[14:]
    data = header + OPTIONS + rec(0, 'hhhh', 1, start_x, start_y, len(PLAYER_PARAMS)) + struct.pack(
        '<%dh' % len(PLAYER_PARAMS), *PLAYER_PARAMS) + actors
    data += rec(26, 'hhhB', 2, EXIT[0], EXIT[1], 6) + struct.pack('<6h', 1, -1, EXIT_ID, L + 1 if L < 7 else 99,
                                                                   EXIT[2], EXIT[3])
    data += entry(EXIT_ID) + op(180, 300) + op(120, SHARED_END)
    if L == 0:
        data += entry(INTRO_ID, 0) + op(176, 0, 1, 1) + dialog(7, 0) + dialog(7, 1) + op(177)
        data += entry(WALK_ID) + op(176, 0, 1, 1) + op(157, GATE_ID) + op(184, POINT_ID) + op(158, GATE_ID) + op(177)
    return data


def actor(tag, ident, x, y, params):
    """An actor record: type, s16 id, x, y (pixels), u8 count, count x s16 params."""
    return rec(tag, 'hhh', ident, x, y) + shorts(params)


def slots(n, values):
    """n params, zero but for {index: value}."""
    return [values.get(i, 0) for i in range(n)]


# Enemy template = stat group 1 (params[3] of a type 5 record; Actor.register/updateEnemy, GameCanvas.moveActor):
# 3 HP, 6 damage (player HP points), 7 wake radius px, 8 ms between strikes, 9 strike reach px, 20 speed px/s,
# 30 area y offset, 31/32 area w/h, 33/34 on-row w/h.
ENEMY_TEMPLATE = slots(35, {3: 3, 6: 10, 7: 160, 8: 800, 9: 36, 20: 50, 30: -8, 31: 16, 32: 16, 33: 16, 34: 16})
# Level 0 actors (sprites: category 7 = pack m6_0, params[1] = entry). Player starts at (120, 120).
LEVEL0_ACTORS = (
    # type 5 grouped enemy, group 0, template 1, facing left, circling speed 60 %: waits at (440, 300)
    # until the player is within 160 px, then chases him (route finder) and strikes.
    actor(5, 10, 440, 300, slots(31, {0: 7, 1: 0, 3: 1, 4: 0, 13: 1, 16: 1032, 30: 60}))
    # type 15 switch, 1x1 tile, enabled ([8] 1), ready ([9] 1), 3 s ([10]), timed ([11]), link value 5 ([16]);
    # the attack on it (when it is the marked target) presses it.
    + actor(15, 30, 64, 192, slots(18, {0: 7, 1: 1, 2: 1, 3: 1, 8: 1, 9: 1, 10: 3, 11: 1, 16: 5}))
    # type 15 door, 2x1 tiles, link value 5, map flag 128 ([17] 2): open while the switch is pressed.
    + actor(15, 31, 32, 256, slots(18, {0: 7, 1: 2, 2: 2, 3: 1, 16: 5, 17: 2}))
    # type 63 pickup: counts in result counter 0 ([3] 0), gives back 25 HP ([5]).
    + actor(63, 20, 200, 240, slots(13, {0: 7, 1: 3, 5: 25}))
    # type 50 platform: tileset 0 ([0]), its map 1 (3x2 floor cells, [1]) in palette 1 ([2]); starts at its
    # waypoint 1 ([6]; the record's own position is not used), runs 160 px right and back at 40 px/s ([5],
    # [7]), group 0 ([20]), shown ([21] 1), no tileset/palette override ([13], [14] -1).
    + actor(50, 40, 96, 480, slots(22, {1: 1, 2: 1, 5: 160, 6: 1, 7: 40, 13: -1, 14: -1, 21: 1}))
    # type 60 waypoint 1 at (96, 400), no next waypoint.
    + actor(60, 1, 96, 400, [-1])
    # type 15 on the platform's right cell ([14] 1: it joins the platform's group and rides with it), 1x1,
    # map flag 64 ([17] 1: stops enemies, not the player); not enabled, no link value.
    + actor(15, 32, 128, 400, slots(18, {0: 7, 1: 1, 2: 1, 3: 1, 14: 1, 17: 1}))
    # type 29 spawner, east: sends out 2 grouped enemies (sprite 7/0, template 1; [5]) one every 1.5 s
    # ([7]) while the player is within 120 px ([6]); group key 1 ([9]), no goal count ([4] 0).
    + actor(29, 50, 880, 480, slots(20, {0: 7, 1: 0, 3: 1, 5: 2, 6: 120, 7: 1500, 9: 1}))
    # type 13 carriable ([11] 1): the attack picks it up when it is marked and puts it down again.
    + actor(13, 51, 600, 120, slots(13, {0: 7, 1: 1, 2: 1, 3: 1, 11: 1}))
    # enemies (Actor.updateFoe): 10 walks at the player within 100 px, 11 walks 100 px right and back
    # ([5]), 12 stands, 17 a hazard; 69 a bullet flying 60 px/s right ([4]) until the wall.
    + actor(10, 52, 900, 300, slots(13, {0: 7}))
    + actor(11, 53, 770, 330, slots(13, {0: 7, 5: 100}))
    + actor(12, 54, 620, 330, slots(13, {0: 7}))
    + actor(17, 55, 660, 470, slots(13, {0: 7, 1: 2}))
    + actor(69, 56, 760, 40, slots(6, {4: 60}))
    # the rest, one of each kind the loader makes (no behaviour beyond their list's): 1 an NPC and 3 a copy
    # of it ([4] characterList index), 21 and 30 pair actors, the generic objects, 61 a decal, 62 a coin (result
    # counter 1), 66 a height region, 67 a 16x16 blocking region in the bottom-left corner.
    + actor(1, 57, 560, 300, slots(14, {0: 7, 1: 3}))
    + actor(3, 58, 580, 300, slots(14, {0: 7, 1: 3}))
    + actor(21, 59, 520, 470, slots(20, {0: 7, 1: 3}))
    + actor(30, 60, 540, 470, slots(20, {0: 7, 1: 3}))
    + b''.join(actor(k, 61 + i, 400 + 16 * i, 500, slots(20, {0: 7, 7: 1} if k == 34 else {}))
               for i, k in enumerate([22, 23, 24, 25, 27, 31, 32, 33, 34, 36]))
    + actor(61, 71, 560, 60, slots(14, {0: 7, 1: 3}))
    + actor(62, 72, 900, 60, slots(13, {0: 7, 1: 3, 3: 3}))
    + actor(66, 73, 880, 200, slots(3, {0: 16, 1: 16}))
    + actor(67, 74, 32, 496, slots(2, {0: 16, 1: 16}))
    # the walk: a kind 34 object with a sprite (7/4, [7] 0) whose change is its anim 0 ([2]), a waypoint (type 60,
    # no link: it links to itself) and a kind 26 area above the start (x 96..143, y 32..71) that runs the walk
    # entry once (the same next level as the exit).
    + actor(34, GATE_ID, 152, 24, slots(8, {0: 7, 1: 4, 2: 0}))
    + actor(60, POINT_ID, 200, 104, [])
    + actor(26, 77, 96, 32, [1, -1, WALK_ID, 1, 48, 40]))


M12 = [SCRIPT_E0,                                              # e0 script: shared entries 0 (no-op) and 1 (level end)
       rec(0, 'B', 3) + struct.pack('<3h', 0, 0, 0),               # e1 frame table: 1 row, width 3
       b'\0',                                                      # e2 not read
       rec(44, 'hh', 0, 0) + rec(43, 'hh', 0, 0),                  # e3 one layer: spawn point, offsets
       bytes([37]) + shorts([0, 0, 0, 100, 100, 100])             # e4 stat group 0: refs 3/4/5 max HP, [19], max MP
       + bytes([37]) + shorts(ENEMY_TEMPLATE),                     #    stat group 1: enemy template
       bytes([46, 0]),                                             # e5 one attribute, no entries
       b'\0'] + [level(L, 120, 120, LEVEL0_ACTORS if L == 0 else b'') for L in range(8)]  # e6; e7..e14 levels 0-7


def sin_table():
    return b''.join(struct.pack('<h', int(round(math.sin(math.radians(d)) * 256))) for d in range(181))


PACKS = {
    't0': [table(TEXT[t]) for t in T0_ENTRIES],
    'm0': [m0_e0()],
    'm1': [bytes(range(256)), font()],
    'm2': [sprite([0xC08030], [(120, 40, 400, 120)])],           # sprites[18]: title logo box
    'm14_0': [generic(0x808080), m14_e1(),
              generic(0xA0A0A0),                                   # e2 -> sprites[25]
              m14_e3(),
              generic(0xC00000, pals=2)],                          # e4 -> sprites[38], 2 palettes (Has_Blood)
    'm15': [sin_table()],
    'm4_0': [generic(0x808080),                                    # e0 unused
             sprite([0xFF8000], [(-12, -24, 24, 24), (-16, -28, 32, 32)],
                    [[(0, 2), (1, 2)]] * 16)],                     # e1 -> sprites[34]: attack effect, anims 0-15
    'm5_0': [sprite([0x40FF40, 0x40C0FF], [(-8, -32, 16, 32)], [[(0, 2)] * 3] * 64)] * 2,  # player, anchor mid-feet
    'm6_0': [sprite([0xE02020], [(-8, -16, 16, 16)], [[(0, 4)]] * 8),  # category 7: e0 enemy (anchor mid-feet, anims 0-3 facing)
             sprite([0x2040E0], [(0, 0, 16, 16), (2, 2, 12, 12)]),     # e1 switch (top-left): anim 0 ready, 1 pressed
             sprite([0x805020], [(0, 0, 32, 16)]),                     # e2 door, 2x1 tiles
             sprite([0xFF60C0], [(2, 2, 12, 12)]),                     # e3 pickup
             sprite([0xFFFFFF], [(12, 12, 8, 8), (6, 6, 20, 20), (0, 0, 32, 32)],
                    [[(0, 40), (1, 40), (2, 40)]])],                    # e4 kind 34 object (top-left)
    'm10': [room(), bytes([MAP_W, MAP_H]),                         # map 0: cells, size
            struct.pack('<6h', *[FLOOR] * 6), bytes([3, 2])],      # map 1: level 0's platform, 3x2 floor
    'm11': [sprite([0x6080A0, 0x906030], [(0, 0, 16, 16), (2, 2, 12, 12)], [], solid=True),  # tileset 0: floor, wall
            bytes([0, 12])],                                       # types: floor 0 (flag 1), wall 12 (flag 2, blocks)
    'm12': M12,
    'm17': [m17_e0(), generic(0x808080), m17_e2(),
            generic(0xD0D0D0, 24),                                 # e3 -> sprites[5]: help arrows, marker (anims 0-23)
            generic(0x808080), generic(0x808080), generic(0x808080),
            generic(0xA0A0A0),                                     # e7 -> sprites[9]
            m17_e8(), m17_e9(),
            sprite([0xFFD000], [(-8, -8, 16, 16)])],               # e10 -> sprites[16]: "new" marker
}
PNGS = {'d_pad_t': (156, 140), 'attack_d': (90, 100), 'attack_sel': (90, 100), 'power_d': (84, 84),
        'power_sel': (84, 84)}                                     # drawn at (20,220), (540,215), (450,272)
SOUNDS = [wav(400 + 100 * i) for i in range(11)]                   # 7-10: level sounds (page 14, levelIndex)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, entries in PACKS.items():
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(pack(entries))
    for name, (w, h) in PNGS.items():
        with open(os.path.join(OUT, name + '.png'), 'wb') as fh:
            fh.write(png(w, h))
    with open(os.path.join(OUT, 'sou'), 'wb') as fh:
        fh.write(sounds(SOUNDS))
    print('wrote %d packs, %d PNGs and %d sounds to %s' % (len(PACKS), len(PNGS), len(SOUNDS), os.path.normpath(OUT)))
