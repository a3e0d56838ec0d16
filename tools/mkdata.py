#!/usr/bin/env python3
"""Writes every binary resource of the game into src/main/resources.

Run from anywhere:  python3 tools/mkdata.py
Python 3 standard library only. The layouts are the ones the Java loaders read:
  /s<id>   sprite sets        Spinner.load
  /a<id>   stage layers       Stage.loadStage
  /lv      level table        GameScreen.loadLevels
  /st<n>   story pages        GameScreen2.runScript op 7
  /g<slot>, /i0, /i2          PNG images (Config.loadImages, GameProgress.loadResource)
  /snd     sound bank         SlotCache.load
  /t       text table         Config.loadTexts, from tools/texts-ui.txt and tools/texts-levels.txt
All multi-byte values are big-endian (DataInputStream).
"""
import math
import os
import random
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
TOOLS = os.path.join(ROOT, "tools")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG

def png(width, height, rects, background=None):
    """RGBA PNG: background colour (None = transparent), then each (rgb, x, y, w, h) filled."""
    px = [[(0, 0, 0, 0) if background is None else rgba(background)] * width for _ in range(height)]
    for rgb, x, y, w, h in rects:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                px[yy][xx] = rgba(rgb)
    raw = b"".join(b"\0" + b"".join(struct.pack("4B", *p) for p in row) for row in px)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgba(rgb):
    return (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)


def flat(width, height, rgb):
    return png(width, height, [], rgb)


def embedded(data):
    """Images.load: int length, then the PNG."""
    return struct.pack(">i", len(data)) + data


# ---------------------------------------------------------------- scripts

ARGS = {}
for n, ops in ((0, (2, 9, 10, 12, 30, 31, 32)), (1, (4, 5, 6, 8, 11, 13, 14, 17, 19, 20, 35, 40, 41, 42)),
               (2, (7, 16, 18, 21, 23, 25, 26, 27, 39)), (3, (3, 22, 28, 29, 37, 38)), (4, (15, 33, 36, 43)),
               (5, (0, 24))):
    for o in ops:
        ARGS[o] = n


def op(code, delay, *args):
    """One op: code, delay (ticks waited after it), then its arguments (runScript's counts)."""
    assert len(args) == ARGS[code], (code, args)
    # A rewinding op re-reads itself at once after a delay of 0 and would never leave the frame;
    # a freezing op takes effect from the next tick, so the ops after it must not run in this one.
    waits = code in (3, 4) or code in (0, 43) and args[-2] == 1
    freezes = code in (16, 18) or code == 17 and args[0] > 0 or code in (15, 24, 33) and args[-2 if code == 33 else -1] == 1
    assert not (waits or freezes) or delay >= 1, (code, delay)
    return [code, delay] + list(args)


def script(ops, passes=1):
    """Header: read position, delay, pass count, passes (0 = for ever); then the ops. A region
    script locks its own row (op 19) before it does anything that lasts: while the hero stands in
    an unlocked row, every tick calls resetEntry for it again, which counts frameSkip up. A dialog
    box stops the ticks at once, so it may come first. Op 22 with mode 1 (every dialog) and op 15
    unlock the row of their script, so the row is locked again after them."""
    words = [0, 0, 0, passes]
    for o in ops:
        words += o
    return words


def dialog(text, pos=1, sequence=1):
    """A dialog box (op 22), waited for: the delay of 1 stops the script until the next tick, and
    no script runs while a box with sequence 1 is open. The fire press that closed the previous
    box stays in lastKey and would close this one at once, so an op 0 that holds (the hero's
    flags are 0) clears lastKey first."""
    return op(0, 0, 7, 0, 0, 0, -1) + op(22, 1, text, pos, sequence)


def say(actor, text, delay=0):
    return op(37, delay, actor, 7, text)


# ---------------------------------------------------------------- stages

SOLID = 0xF0000
WATER = 0x100000


def tile_map(cols, rows, walls=(), water=(), sky=6):
    """Rows 0..sky-1 are transparent solid sky (the back layers show there), a wall border below,
    a two-shade floor, wall blocks and water (walkable, terrain flag) given as (col, row, w, h)."""
    t = [[0] * cols for _ in range(rows)]
    for r in range(rows):
        for c in range(cols):
            if r < sky:
                t[r][c] = SOLID
            elif r == sky or r == rows - 1 or c == 0 or c == cols - 1:
                t[r][c] = SOLID | 2
            else:
                t[r][c] = 1 if (r + c // 2) % 2 == 0 else 4
    for c0, r0, w, h in walls:
        for r in range(r0, r0 + h):
            for c in range(c0, c0 + w):
                t[r][c] = SOLID | 2
    for c0, r0, w, h in water:
        for r in range(r0, r0 + h):
            for c in range(c0, c0 + w):
                t[r][c] = WATER | 3
    return t


def actor(category, sprite, x, y, group=0, typ=0, speed=None, base=0, size=0, flags=0, anim_id=0):
    """The 16-byte record of ActorData.load; x, y are the pivot (feet) in pixels. speed: a prop's
    region (-1 none), an enemy's step (4 px)."""
    if speed is None:
        speed = 4 if category == 2 else -1
    return struct.pack(">BBhhBBBbbhhb", category, sprite, x, y, flags, anim_id, 0, speed, group, base, size, typ)


def stage(tiles, palette, regions=(), scripts=(), start=-1, actors=(), nodes=(), tile_size=16):
    """regions: (col, row, w, h, script, locked); nodes: (x, y, type, flags, next node or -1)."""
    rows, cols = len(tiles), len(tiles[0])
    data = struct.pack(">hhbb", cols, rows, tile_size, len(palette)) + struct.pack(">%di" % len(palette), *palette)
    data += b"".join(struct.pack(">%di" % cols, *row) for row in tiles)
    data += struct.pack(">h", len(regions))
    for c, r, w, h, s, locked in regions:
        assert 0 <= s < len(scripts)
        data += struct.pack(">5i", c, r, w, h, s << 8 | (1 if locked else 0))
    data += struct.pack(">h", len(scripts))
    for words in scripts:
        data += struct.pack(">h%dh" % len(words), len(words), *words)
    data += struct.pack(">hh", start, len(actors)) + b"".join(actors)
    data += struct.pack(">h", 0)  # no boxes
    links = []
    data += struct.pack(">h", len(nodes))
    for x, y, typ, flags, nxt in nodes:
        data += struct.pack(">6h", x, y, typ, flags, len(links) if nxt >= 0 else 0, 1 if nxt >= 0 else 0)
        if nxt >= 0:
            links.append(nxt)
    data += struct.pack(">h%dh" % len(links), len(links), *links)
    return data


def layer(cols, rows, palette, shapes):
    """A back or middle layer: transparent except the (col, row, w, h, palette index) shapes."""
    t = [[0] * cols for _ in range(rows)]
    for c0, r0, w, h, v in shapes:
        for r in range(r0, r0 + h):
            for c in range(c0, c0 + w):
                t[r][c] = v
    return stage(t, palette)


# Actor categories and the sprite sets of the level set.
NPC, HERO, ENEMY, PROP, THROWN, ITEM = 0, 1, 2, 3, 4, 5
S_HERO, S_MELEE, S_SHOOTER, S_BOSS, S_CRATE, S_NPC = 5, 6, 7, 8, 9, 15


def common(hero_x, hero_y, items):
    """The hero (index 0), the thrown object and the three items; items: three (x, y)."""
    return ([actor(HERO, S_HERO, hero_x, hero_y)],
            [actor(THROWN, 1, 0, 0, group=-1)] + [actor(ITEM, 11 + t, x, y, typ=t) for t, (x, y) in enumerate(items)])


def stages():
    out = {}
    pal = lambda floor, wall, water, floor2: [0, floor, wall, water, floor2]

    # Stage 0 (arenaLevel 0): start dialog, the guide's cutscene (letterbox, camera to an actor
    # and back, moves of an actor and of the hero, speech bubbles, op 11), a looping script
    # called with op 8, a crate whose hit runs a script, the finish (op 7 -> 100, the tutorial;
    # with option 4 off the next stage). Each camera scene of the level set is held by op 12 (the
    # camera free, the play keys dropped) until op 2, so the hero stays still. The enemies stand
    # (group 0) until the cutscene ends: a hit sets the hero to group 0, and a scripted walk
    # (group 3) that is cut off so never clears the freeze of its op.
    hero, rest = common(56, 200, [(150, 300), (520, 300), (590, 140)])
    actors = hero + [actor(NPC, S_NPC, 232, 168),                        # 1 the guide
                     actor(ENEMY, S_MELEE, 360, 200, typ=1),             # 2
                     actor(ENEMY, S_MELEE, 420, 260, typ=1),             # 3
                     actor(ENEMY, S_SHOOTER, 480, 180, typ=3),           # 4
                     actor(PROP, S_CRATE, 300, 290, speed=2)] + rest     # 5 crate, 6 thrown, 7-9 items
    scripts = [
        script([dialog(212), op(8, 0, 1)]),                                     # 0 start
        script([say(1, 240, 90)], passes=3),                                    # 1 guide calls, 3 times
        script([dialog(213), op(19, 0, 0)]),                                    # 2 start region
        # Scroll mode 3 (op 16) clears the freeze on every tick it stands on its actor, so the
        # camera goes back to the hero (op 17) before the hero's walk (op 24) freezes the script.
        script([op(19, 0, 1), op(12, 0), op(9, 10), op(16, 1, 1, 50), say(1, 241), op(5, 0, 40),
                op(15, 1, 1, 18, 9, 1), op(19, 0, 1), op(17, 1, 50), op(24, 1, 0, 1, -2, 0, 1),
                say(1, 242), op(37, 0, 2, 0, 3), op(37, 0, 3, 0, 3), op(37, 0, 4, 0, 3),
                op(2, 0), op(11, 0, 1)]),                                       # 3 the guide
        script([op(25, 0, 5, 1), op(37, 0, 5, 0, 6), say(1, 243)]),             # 4 crate hit
        script([op(7, 0, 100, 0)]),                                             # 5 finish
    ]
    regions = [(1, 7, 6, 14, 2, False), (12, 7, 5, 6, 3, False), (0, 0, 0, 0, 4, False), (37, 7, 2, 14, 5, False)]
    out[0] = stage(tile_map(40, 22, walls=[(10, 15, 2, 3), (24, 9, 3, 2), (30, 16, 2, 3)]),
                   pal(0xB09060, 0x705040, 0x30A0B0, 0xA08050), regions, scripts, 0, actors)

    # Stage 1 (arenaLevel 1): the path camera (op 18, node speed flags), back to the hero (op 17),
    # an enemy sent along a path to an attack node (op 33), the boss (type 14) woken by a region
    # that locks the camera (op 42), a script waiting for the boss (op 0 with retry) that unlocks
    # the locked finish (op 20); finish op 7 -> 2 with story page 1. The gate at column 33 leaves rows 8 to 16
    # open, so the 44 px tall boss comes through at the heights the hero walks. The boss has its
    # type's full health (2000), which only specials lower: while it stands, a spring (a looping
    # script, op 37 option 10) gives the hero 40 mana a second, what a special 0 (50 damage) costs.
    hero, rest = common(56, 200, [(180, 310), (380, 300), (470, 140)])
    actors = hero + [actor(NPC, S_NPC, 120, 160),                        # 1
                     actor(ENEMY, S_MELEE, 300, 220, group=3, typ=1),    # 2
                     actor(ENEMY, S_SHOOTER, 180, 200, typ=3),           # 3 path walker
                     actor(PROP, S_CRATE, 200, 280, speed=2)] + rest + [  # 4 crate, 5 thrown, 6-8 items
                     actor(ENEMY, S_BOSS, 560, 230, typ=14, flags=1)]  # 9 boss
    scripts = [
        script([op(12, 0), op(9, 5), op(18, 1, 0, 100), op(17, 1, 100), op(25, 0, 3, 1), op(33, 0, 3, 4, 0, 50),
                op(2, 0), op(10, 0), dialog(214), op(8, 0, 4)]),                # 0 start
        script([op(19, 0, 0), say(1, 244)]),                                    # 1 start region
        script([op(25, 0, 4, 1), op(37, 0, 4, 0, 6)]),                          # 2 crate hit
        script([op(19, 0, 1), op(42, 0, 0), op(37, 0, 9, 0, 3), op(8, 0, 6), dialog(215), op(19, 0, 1)]),  # 3 boss
        script([op(0, 2, 0, 9, 0, 1, -1), op(40, 0, 6), op(23, 0, 0, 0), op(20, 0, 3), dialog(216)]),  # 4 boss down
        script([op(7, 0, 2, 1)]),                                               # 5 finish
        script([op(37, 14, 0, 10, 40)], passes=0),                              # 6 the spring
    ]
    regions = [(1, 7, 5, 14, 1, False), (28, 7, 2, 14, 3, False), (0, 0, 0, 0, 2, False), (37, 7, 2, 14, 5, True)]
    nodes = [(120, 200, 1, 2, 1), (400, 200, 1, 3, 2), (560, 220, 1, 4, 3), (600, 200, 0, 0, -1),  # camera
             (180, 200, 1, 2, 5), (200, 200, 1, 2, 6), (220, 200, 1, 1, 7), (236, 200, 0, 0, -1)]  # walker
    out[1] = stage(tile_map(40, 22, walls=[(14, 8, 2, 3), (20, 17, 3, 2), (33, 2, 1, 6), (33, 17, 1, 4)]),
                   pal(0x707880, 0x404850, 0x30A0B0, 0x606870), regions, scripts, 0, actors, nodes)

    # Stage 2 (arenaLevel 2, behind the trial stop): water (terrain mode 4), a fade-out teleport
    # (ops 32, 31 and op 37 positions), the hero walking a path (op 33); the camera follows only
    # walking, so op 17 brings it back to the hero after both. The enemies on the far shore stand
    # until the hero has crossed (see stage 0). Finish op 7 -> 3.
    hero, rest = common(56, 200, [(140, 300), (500, 280), (600, 150)])
    actors = hero + [actor(NPC, S_NPC, 100, 150),                        # 1
                     actor(ENEMY, S_MELEE, 460, 180, typ=1),             # 2
                     actor(ENEMY, S_SHOOTER, 540, 250, typ=3),           # 3
                     actor(PROP, S_CRATE, 240, 150, speed=1)] + rest     # 4 crate, 5 thrown, 6-8 items
    scripts = [
        script([dialog(217), op(15, 0, 1, 4, 12, 0)]),                          # 0 start
        script([op(19, 0, 0), say(1, 245)]),                                    # 1 start region
        script([op(25, 0, 4, 1), op(37, 0, 4, 0, 6)]),                          # 2 crate hit
        script([op(7, 0, 3, 0)]),                                               # 3 finish
        # The fade-out (op 32) is black from its 15th drawn frame and ends after its 16th: the
        # hero moves and the fade-in (op 31) starts before that.
        script([op(19, 0, 3), op(12, 0), op(32, 14), op(37, 0, 0, 2, 440), op(37, 0, 0, 3, 300), op(31, 0),
                op(17, 1, 100), op(2, 0), dialog(218), op(19, 0, 3)]),          # 4 teleport pad
        # The camera follows only walking: scroll mode 3 (op 16) keeps the hero in view on his path.
        script([op(19, 0, 4), op(12, 0), say(0, 246), op(16, 1, 0, 100), op(33, 1, 0, 0, 1, 0), op(17, 1, 100),
                op(2, 0), op(37, 0, 2, 0, 3), op(37, 0, 3, 0, 3)]),             # 5 the hero crosses
    ]
    regions = [(1, 7, 5, 14, 1, False), (0, 0, 0, 0, 2, False), (37, 7, 2, 14, 3, False),
               (10, 17, 2, 2, 4, False), (14, 8, 2, 4, 5, False)]
    nodes = [(250, 160, 1, 2, 1), (330, 140, 1, 2, 2), (410, 170, 0, 0, 3), (430, 170, 0, 0, -1)]
    out[2] = stage(tile_map(40, 22, water=[(17, 8, 8, 12)], walls=[(6, 16, 2, 2)]),
                   pal(0x80A070, 0x506040, 0x30A0B0, 0x709060), regions, scripts, 0, actors, nodes)

    # Stage 3 (arenaLevel 3): the final boss, with the spring of stage 1; its fall unlocks the
    # finish, op 7 -> 99 ends the game.
    hero, rest = common(56, 220, [(160, 300), (300, 140), (520, 310)])
    actors = hero + [actor(ENEMY, S_MELEE, 300, 240, group=3, typ=1),    # 1
                     actor(ENEMY, S_SHOOTER, 380, 170, group=3, typ=3),  # 2
                     actor(ENEMY, S_BOSS, 520, 230, typ=14, flags=1),  # 3 boss
                     actor(PROP, S_CRATE, 220, 180, speed=1)] + rest     # 4 crate, 5 thrown, 6-8 items
    scripts = [
        script([dialog(219), op(37, 0, 3, 0, 3), op(8, 0, 2), op(8, 0, 5)]),  # 0 start
        script([op(25, 0, 4, 1), op(37, 0, 4, 0, 6)]),                          # 1 crate hit
        script([op(0, 2, 0, 3, 0, 1, -1), op(40, 0, 5), op(20, 0, 2), dialog(220)]),  # 2 boss down
        script([op(7, 0, 99, 0)]),                                              # 3 finish
        script([op(19, 0, 0), op(21, 0, 3, 1)]),                                # 4 start region
        script([op(37, 14, 0, 10, 40)], passes=0),                              # 5 the spring
    ]
    regions = [(1, 7, 5, 14, 4, False), (0, 0, 0, 0, 1, False), (37, 7, 2, 14, 3, True)]
    out[3] = stage(tile_map(40, 22, walls=[(12, 8, 2, 2), (26, 17, 2, 3)]),
                   pal(0x605058, 0x302830, 0x30A0B0, 0x504048), regions, scripts, 0, actors)

    # Tutorial (arenaLevel 100): dialogs, op 4 waiting for the left soft key with its instruction
    # open as a popup (a box of sequence 0, kept open while the hero stands in a region: the whole
    # map, whose script is the running start script), a dummy enemy, op 3 (a dialog until fire);
    # finish op 7 -> 1, the stage after The Road. Specials 2 and 3 stay locked (op 41, bits 7 and
    # 8) until the dummy is down, then come free (op 35).
    hero, rest = common(56, 200, [(200, 300), (330, 140), (400, 300)])
    actors = hero + [actor(ENEMY, S_MELEE, 200, 200, typ=1, flags=1)] + rest  # 1 dummy, 2 thrown, 3-5
    scripts = [
        script([op(41, 0, 0x180), dialog(221), dialog(222, sequence=0), op(4, 1, 14), dialog(223),
                op(0, 2, 0, 1, 0, 1, -1), op(35, 0, 0x180), dialog(228),
                op(0, 0, 7, 0, 0, 0, -1), op(3, 1, 6, 224, 1), op(7, 0, 1, 0)]),  # 0 start
    ]
    out[4] = stage(tile_map(30, 22), pal(0x90A0B0, 0x506070, 0x30A0B0, 0x8090A0), [(0, 0, 30, 22, 0, False)],
                   scripts, 0, actors)

    # Arena (arenaLevel 200, challenge): two waves; the second is hidden (group -1) until the first
    # is down (op 0 condition 4), then shown (op 14) and set chasing (op 37); op 7 -> 200.
    hero, rest = common(60, 220, [(240, 300), (400, 150), (100, 320)])
    actors = hero + [actor(ENEMY, S_MELEE, 300, 200, group=3, typ=1),    # 1
                     actor(ENEMY, S_MELEE, 340, 280, group=3, typ=1),    # 2
                     actor(ENEMY, S_SHOOTER, 400, 220, group=3, typ=3),  # 3
                     actor(ENEMY, S_MELEE, 420, 160, group=-1, typ=1),   # 4 wave 2
                     actor(ENEMY, S_SHOOTER, 420, 300, group=-1, typ=3)] + rest  # 5 wave 2
    scripts = [
        script([dialog(225), op(8, 0, 1)]),                                     # 0 start
        script([op(0, 2, 4, 0, -1, 1, -1), op(14, 0, 4), op(14, 0, 5), op(37, 0, 4, 0, 3),
                op(37, 0, 5, 0, 3), dialog(226), op(0, 2, 4, 0, -1, 1, -1), dialog(227),
                op(7, 0, 200, 0)]),                                             # 1 the waves
    ]
    out[5] = stage(tile_map(30, 22, walls=[(14, 12, 2, 2)]), pal(0x907060, 0x503030, 0x30A0B0, 0x806050),
                   (), scripts, 0, actors)

    # Back layer (drawn at a quarter of the view's speed) and middle layer (half speed).
    out[10] = layer(24, 22, [0, 0xF0F0FF, 0x8090B0],
                    [(2, 1, 4, 1, 1), (10, 2, 5, 1, 1), (18, 1, 3, 1, 1), (0, 4, 24, 2, 2), (3, 3, 4, 1, 2), (14, 3, 5, 1, 2)])
    out[11] = layer(30, 22, [0, 0x507050, 0x306030],
                    [(0, 5, 30, 1, 1), (2, 4, 6, 1, 1), (12, 3, 4, 2, 1), (20, 4, 7, 1, 1), (5, 3, 1, 2, 2), (24, 2, 1, 3, 2)])
    return out


# ---------------------------------------------------------------- level table

def props(stage_id, middle=-1, back=-1, colour=0, terrain=0, name=None):
    """Tags: 1 int background colour, 2 actor layer, 3 middle layer, 4 back layer, 5 terrain mode,
    6 name."""
    p = [struct.pack(">bi", 1, colour), struct.pack(">bb", 2, stage_id), struct.pack(">bb", 3, middle),
         struct.pack(">bb", 4, back), struct.pack(">bb", 5, terrain)]
    if name:
        p.append(struct.pack(">b", 6) + utf(name))
    return struct.pack(">h", len(p)) + b"".join(p)


def level_table():
    groups = [
        [props(0, 11, 10, 0x6090D0, 1, "The Road"), props(1, -1, 10, 0x304060, 0, "The Gate")],
        [props(2, 11, -1, 0x407090, 4, "The Lake"), props(3, -1, -1, 0x201020, 0, "The Keep")],
    ]
    data = struct.pack(">hh", 0, len(groups))
    level_type = 0
    for g in groups:
        data += struct.pack(">h", len(g))
        for p in g:
            data += struct.pack(">b", level_type) + p
            level_type += 1
    data += struct.pack(">h", 1) + struct.pack(">b", level_type) + props(4, colour=0x405040, name="Tutorial")
    # The arena entry; its ops are the challenge triggers (bit, count, time in minutes).
    triggers = [(0, 0, 1), (1, 3, 0), (2, 5, 2), (3, 0, 1), (4, 3, 0)]
    data += struct.pack(">h", 1) + struct.pack(">b", 0) + props(5, colour=0x402020, name="Arena")
    data += struct.pack(">h", len(triggers))
    for bit, count, minutes in triggers:
        data += struct.pack(">bhbibi", bit, 2, 0, count, 1, minutes)
    data += struct.pack(">h", 0)  # no item groups
    return data


# ---------------------------------------------------------------- story pages

def story_page():
    """/st1, shown between level groups 0 and 1. Texts 120..123 (byte ids)."""
    # The path is drawn before the picture, so the picture is transparent where the path runs.
    data = embedded(png(400, 260, [(0x406030, 0, 220, 400, 40), (0x30A0B0, 340, 20, 50, 60), (0x285020, 20, 20, 80, 60)]))
    data += struct.pack(">bibbh", 14, 0xFFD040, 2, 0, 0)
    # The drawing closes each path back to its start with one filled rectangle, so each path
    # returns along itself and ends in line with its start.
    pages = [((40, 200, 160, 200, 160, 120, 160, 200), [(1, 40, 200, 120, 2), (0, 160, 120, 121, -1)]),
             ((200, 100, 320, 100, 320, 200, 320, 100), [(1, 200, 100, 122, 0), (0, 320, 200, 123, -1)])]
    for path, entries in pages:
        data += struct.pack(">h%dh" % len(path), len(path), *path)
        data += struct.pack(">bh", len(entries), 0)
        for anim_id, x, y, text, align in entries:
            data += struct.pack(">bhhb", anim_id, x, y, text)
            data += struct.pack(">h", 0) if align < 0 else struct.pack(">hbb", 1, 0, align)
    return data


# ---------------------------------------------------------------- sound bank

def wav(samples, rate=8000):
    body = bytes(max(0, min(255, int(128 + 100 * s))) for s in samples)
    return (b"RIFF" + struct.pack("<I", 36 + len(body)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(body)) + body)


def tone(freqs, length, rate=8000, decay=0.0, noise=0.0, seed=1):
    """Square-ish tone stepping through freqs over length seconds, with decay and noise."""
    rnd = random.Random(seed)
    n = int(rate * length)
    out = []
    for i in range(n):
        f = freqs[i * len(freqs) // n]
        v = 0.6 if math.sin(2 * math.pi * f * i / rate) >= 0 else -0.6
        v = v * (1 - noise) + (rnd.random() * 2 - 1) * noise
        out.append(v * math.exp(-decay * i / n))
    return out


def sound_bank():
    # (keys, priority: a lower number interrupts a higher one, samples); keys 0 and 1 loop.
    clips = [
        ([0], 9, tone([262, 330, 392, 523, 392, 330], 1.2)),          # title
        ([1], 9, tone([196, 196, 247, 294, 247, 220], 1.2)),          # level
        ([2], 5, tone([900, 600], 0.12, decay=3, noise=0.7, seed=2)),  # attack swish
        ([3], 5, tone([700, 500], 0.12, decay=3, noise=0.7, seed=3)),
        ([4], 4, tone([300, 450, 600, 800], 0.3)),                    # special 0
        ([5], 4, tone([90, 70, 50], 0.25, decay=2, noise=0.4)),       # slam
        ([6], 4, tone([500, 700, 500, 700], 0.3)),                    # special 2
        ([7], 4, tone([1200, 1500, 1800], 0.2, noise=0.3)),           # sparks
        ([8], 4, tone([400, 200], 0.2, decay=2)),                     # special 1 hit
        ([9], 4, tone([600, 620, 640, 660, 680], 0.4)),               # beam
        ([10], 4, tone([150, 100], 0.2, decay=2, noise=0.5)),         # boss hits a prop
        ([11], 3, tone([880, 1320], 0.15)),                           # pickup
        ([12], 3, tone([660, 880, 1320, 1760], 0.25)),                # bonus pickup
    ]
    data = struct.pack(">h", len(clips))
    for keys, prio, samples in clips:
        clip = wav(samples)
        assert len(clip) < 32768
        data += struct.pack(">bh", 1, len(clip)) + clip
        data += struct.pack(">bh%db" % len(keys), prio, len(keys), *keys) + struct.pack(">h", 0)
    return data


# ---------------------------------------------------------------- texts

def utf(s):
    """DataInput.readUTF: unsigned short length, then modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        assert c < 0x10000, "only BMP characters"
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack(">H", len(b)) + bytes(b)


def text_table():
    texts = {}
    for name in ("texts-ui.txt", "texts-levels.txt"):
        path = os.path.join(TOOLS, name)
        if not os.path.exists(path):
            continue
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.rstrip("\n")
                if not line.strip() or line.startswith("#"):
                    continue
                key, text = line.split("\t", 1)
                assert int(key) not in texts, "text id %s is in both files" % key
                texts[int(key)] = text
    data = struct.pack(">h", len(texts))
    for key in sorted(texts):
        data += struct.pack(">h", key) + utf(texts[key])
    return data


# ---------------------------------------------------------------- main

def main():
    from sprites import sprite_sets
    os.makedirs(OUT, exist_ok=True)
    for sid, data in sprite_sets().items():
        write("s%d" % sid, data)
    for aid, data in stages().items():
        write("a%d" % aid, data)
    write("lv", level_table())
    write("st1", story_page())
    # Image slots at the sizes the code divides them by: 3 seven icons, 7/8/22 bars of 3 tiles,
    # 9 a 3x3 frame, 15/16 four gauge frames, 21 two ring tiles, 23 four effect frames.
    for slot, (w, h, rgb) in {3: (112, 16, 0xE0E0E0), 4: (48, 32, 0x303848), 7: (24, 16, 0x2060E0),
                              8: (24, 16, 0xD02020), 9: (24, 24, 0xE0B040), 16: (128, 32, 0x404040), 21: (48, 24, 0xC0C0C0), 22: (24, 16, 0x9030C0),
                              23: (64, 32, 0xFFF0A0)}.items():
        write("g%d" % slot, flat(w, h, rgb))
    # The special gauge: one flat colour per special, so the chosen one can be told apart.
    write("g15", png(128, 32, [(rgb, i * 32, 0, 32, 32) for i, rgb in enumerate((0xE0C040, 0x40A0E0, 0x60D060, 0xE06060))]))
    write("i0", flat(168, 24, 0x607080))  # slot 10: seven dialog icons
    write("i2", flat(160, 120, 0x402020))  # slot 24: the game-over picture
    write("snd", sound_bank())
    write("t", text_table())


if __name__ == "__main__":
    main()
