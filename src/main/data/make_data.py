#!/usr/bin/env python3
"""Writes every game data file into ../resources (they end up at the jar root).

Run:  python3 src/main/data/make_data.py      (Python 3, standard library only)

Files written (names are the lower-case hex numbers the loader computes):
  11        archive 17: resource index (444), id lists 440-443, tile list 383,
            splash PNGs (600, 601) and the English strings
  12        archive 18: the strings again, for the second locale "xx"
  a         archive 10: level table (449)
  c         archive 12: route lists (374+n)
  d         archive 13: map (100), tile PNGs (200-202), placements (365+n)
  8         archive 8:  HUD icon PNGs (437, 438), loaded for level types 2-5
  1cb       font sheet PNG (one colour; glyphs show as filled boxes)
  1db       font metrics
  1ec       logo PNG (one colour)
  1f4       global graphics tables (rectangle elements 443.. used by the sprites)
  1f5       sprite set 0 (coloured rectangles, no sprite PNGs)
  1e8       actor classes and their scripts
  100-102   small MIDI files (logo jingle, "sound on", title music)

All art is a plain one-colour placeholder. Layouts follow the loader code:
GameEngine.java (readResourceIndex, openArchive, loadString, loadIntArray,
initGame, tick steps 0-9, runScript), BitmapFont.java and Sprite2.java.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


# ---------------------------------------------------------------- byte helpers
def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)
def u32(v): return struct.pack('>I', v)


def utf(text):
    """Java DataInput.readUTF: u16 length + the bytes (plain ASCII here)."""
    data = text.encode('utf-8')
    return u16(len(data)) + data


def res_id(kind, entry, archive=None):
    """Resource id: kind in bits 24-28, archive number in bits 16-23 (+ bit 29), entry low."""
    value = (kind << 24) | entry
    if archive is not None:
        value |= 0x20000000 | (archive << 16)
    return value


PNG_ID, DATA_ID = 2, 3     # resource kinds used below


def int_list(ids):
    """Int list (kind 5): u16 n; n x s32."""
    return u16(len(ids)) + b''.join(s32(i) for i in ids)


def archive(entries):
    """Archive file: u16 header (0x4000 = 32-bit offsets, ids listed), u16 count,
    count x {u16 id; u32 offset}, u32 end offset, then the data. Offsets count
    from the start of the file."""
    ids = sorted(entries)
    pos = 4 + 6 * len(ids) + 4
    table, data = b'', b''
    for i in ids:
        table += u16(i) + u32(pos + len(data))
        data += entries[i]
    return u16(0x4000) + u16(len(ids)) + table + u32(pos + len(data)) + data


def png(width, height, rgb):
    """A one-colour RGB PNG."""
    def chunk(tag, body):
        return u32(len(body)) + tag + body + u32(zlib.crc32(tag + body) & 0xFFFFFFFF)
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


def midi(notes, tempo=500000):
    """A format-0 MIDI file: notes = [(key, ticks)], 96 ticks per beat."""
    track = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x00'
    for key, ticks in notes:
        track += b'\x00\x90' + bytes([key, 100])
        track += bytes([ticks]) + b'\x80' + bytes([key, 0])   # ticks < 128: one-byte delta
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + u32(6) + u16(0) + u16(1) + u16(96)
            + b'MTrk' + u32(len(track)) + track)


# ---------------------------------------------------------------- strings
# String ids are 0x21FF0000 + entry (archive 255 = the chosen locale's archive).
STRINGS = {
    259: 'Loading...',
    # names of the level types (stage select title, bonus list)
    266: 'Stage 1', 268: 'Stage 2', 272: 'Stage 3', 274: 'Stage 4',
    275: 'Stage 5', 276: 'Stage 6', 278: 'Stage 7',
    265: 'Intro', 267: 'Bonus 1', 269: 'Bonus 2', 270: 'Bonus 3', 271: 'Bonus 4',
    273: 'Bonus 5', 277: 'Bonus 6', 279: 'Bonus 7', 280: 'Finale',
    # 281+v: script message boxes (opcode 53 text v); see MESSAGES below
    # main menu
    330: 'Continue', 331: 'New game', 332: 'Bonus', 333: 'Stage select',
    341: 'Level list', 446: 'More games', 478: 'Options', 472: 'Help',
    445: 'About', 486: 'Exit',
    # level results (title / text)
    334: 'Game over', 336: 'You lost this level. Try again?',
    335: 'Well done', 337: 'Level complete.', 339: 'Stage complete!',
    340: 'A new level is open.', 338: 'You finished the game!',
    342: 'Level ',
    # in-game menu
    462: 'Paused', 460: 'Resume', 454: 'Restart', 343: 'Skip level', 448: 'Quit',
    # options
    451: 'Sound', 471: 'Vibration', 480: 'On', 447: 'Off', 496: 'Reset progress',
    # soft keys
    479: 'Select', 497: 'Back', 481: 'Change', 476: 'Menu',
    # prompts: "title|message", answers
    458: 'Sound|Enable sound?', 482: 'No', 487: 'Yes',
    483: 'Exit|Quit the game?', 453: 'Start again|Are you sure?',
    484: 'Quit|Back to the main menu?', 455: 'Reset|Delete all progress?',
    489: 'More games are not available.|%0s',
    # help: template (%0s = pause key name) and in-game help by level type
    498: 'Walk with LEFT and RIGHT (4, 6).\nJump with UP or FIRE (2, 5).\n'
         'Touch the green block to read it.\nReach the yellow flag.\n'
         'Avoid the red block.\nPause with the %0s.',
    499: 'Stage 1: walk, jump and reach the yellow flag.',
    452: 'Stage 4: reach the yellow flag.',
    493: 'Stage 5: reach the yellow flag.',
    450: 'Stage 6: reach the yellow flag.',
    474: 'Stage 7: reach the yellow flag.',
    491: 'Reach the yellow flag.',
    # about: %0s name, %1s version, %2s, %3s, %4s, %5s
    495: '%0s\nVersion %1s\n%2s\n%3s\n%4s%5s',
    470: 'A small platform game.', 473: 'Made for MIDP 2.0.', 456: 'Art: placeholders.',
    461: 'Please wait',
    # demo (used only with Glu-Demo-Enabled and Glu-Demo-URL)
    344: 'Buy full game',
    345: 'Demo|Demo limit: %0s.',
    346: 'Demo|You can play for %0s seconds.',
    348: 'No demo plays left.|Get the full game?',
    349: 'The demo is over.|Get the full game?',
    350: 'Thanks for trying the demo.|Get the full game?',
    351: 'Not in the demo.',
    353: 'Demo',
    354: 'Stage 1: full game only.', 355: 'Stage 2: full game only.',
    356: 'Stage 3: full game only.', 357: 'Stage 4: full game only.',
    358: 'Stage 5: full game only.', 359: 'Stage 6: full game only.',
    360: 'Stage 7: full game only.',
    363: 'Demo version', 364: 'Play demo',
}

# Script message boxes: text v is string 281+v (v <= 101 keeps them below 383).
MESSAGES = [
    'Hello! Walk right and reach the yellow flag.',   # v 0: the sign
    'Last level! Reach the flag to finish.',         # v 1: the sign in the finale
]
for v, text in enumerate(MESSAGES):
    STRINGS[281 + v] = text

LOCALES = [('en', 'English', 17), ('xx', 'Second', 18)]   # (code, name, string archive)


# ---------------------------------------------------------------- font
FONT_COLOUR = 0xFFE060
GLYPHS = ''.join(chr(c) for c in range(33, 127))      # every printable ASCII char
CELL_W, CELL_H, PER_ROW = 6, 8, 16                    # sheet cell for each glyph


def font_files():
    """BitmapFont: /1db metrics and the /1cb sheet, one glyph cell per char."""
    used = set(''.join(STRINGS.values())) - {'\n', ' '}
    missing = used - set(GLYPHS)
    assert not missing, 'characters without a glyph: %r' % missing
    rows = (len(GLYPHS) + PER_ROW - 1) // PER_ROW
    data = u8(0) * 4 + u8(7) + u8(9) + s8(1) + s8(0)  # 4 ignored, ascent, lineHeight, spacing, ignored
    data += u16(len(GLYPHS)) + u16(1)                 # glyphs, extra chars
    data += utf(GLYPHS)
    for i in range(len(GLYPHS)):
        x, y = (i % PER_ROW) * CELL_W, (i // PER_ROW) * CELL_H
        data += s16(x) + s16(y) + s8(5) + s8(7) + s8(0) + s8(0) + s8(5) + s8(0)
    data += utf(' ') + s8(0) + s8(4)                  # space: 4 px wide
    return data, png(PER_ROW * CELL_W, rows * CELL_H, FONT_COLOUR)


# ---------------------------------------------------------------- global tables /1f4
# Rectangle elements 443..459: (colour, width, height). Colour -1 = not drawn.
RECTS = {
    443: (0x3070FF, 12, 16),   # player
    444: (0x30C040, 12, 16),   # sign
    445: (0xFFD000, 8, 24),    # goal flag
    446: (0xE02020, 16, 8),    # hazard
}


def global_tables():
    data = (s16(0) * 2            # two empty palette patches
            + s16(0) * 3          # no element images in archives 14-16
            + (s16(0) + s8(-1)) * 217      # image slots: no palette patch
            + (s16(0) + s8(0) + s8(0)) * 443)   # image elements (unused)
    for element in range(443, 460):
        colour, w, h = RECTS.get(element, (-1, 0, 0))
        data += s32(colour) + s16(w) + s16(h) + s8(0)
    data += s16(0) * 3            # no substitution groups
    assert len(data) == 2592
    return data


# ---------------------------------------------------------------- level table (/a 449)
# Story order of the level types; entry i of the table has type STORY[i], so the
# story is simply entry 0, 1, 2, ... (opcode 51 names the next entry).
STORY = [7, 0, 8, 1, 9, 10, 11, 2, 12, 3, 4, 5, 13, 6, 14, 15]   # stageOrder in GameEngine.java
NORMAL, FINALE = 0, 1          # the two layouts: route list 374+n and placement 365+n
CAPACITY = 8                   # actors per level: controller + 4 placed, with room to spare
CONTROLLER = 10                # class of the controller of entry i is CONTROLLER + i


def level_table():
    data = s16(len(STORY))
    for entry, kind in enumerate(STORY):
        layout = FINALE if kind == 15 else NORMAL
        #             type, b1 layout, b2 map, b3 tiles, b4, b5 capacity, b6 controller
        data += bytes([kind, layout, 0, 0, 0, CAPACITY, CONTROLLER + entry])
    return data


# ---------------------------------------------------------------- tiles and map
TILE_PNGS = [0x203048, 0x806040, 0xB09060]     # sky, ground, ledge (8x8, /d 200-202)
SKY, GROUND, LEDGE = 0, 1, 2                   # tile types of the map
TILE_TYPES = [                                 # (collision, base tile + 1, overlay + 1)
    (0, 1, 0),      # sky: passes through
    (15, 2, 0),     # ground: solid on all sides
    (3, 3, 0),      # ledge: one-way floor (stops falling only)
]
MAP_W, MAP_H = 80, 42                          # tiles of 8 px; larger than the screen
FLOOR_Y = 39                                   # first ground row; its top is y = 312


def level_map():
    """Step 4 map: bgLayers, divisor, W, H, tile types, cells."""
    cells = [[SKY] * MAP_W for _ in range(MAP_H)]

    def fill(x0, y0, x1, y1, tile):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                cells[y][x] = tile
    fill(0, FLOOR_Y, MAP_W - 1, MAP_H - 1, GROUND)     # floor
    fill(0, 0, 1, MAP_H - 1, GROUND)                   # left wall
    fill(MAP_W - 2, 0, MAP_W - 1, MAP_H - 1, GROUND)   # right wall
    fill(30, FLOOR_Y - 2, 32, FLOOR_Y - 1, GROUND)     # a step, 16 px high
    fill(14, FLOOR_Y - 6, 22, FLOOR_Y - 6, LEDGE)      # a ledge to jump onto
    data = s8(1) + u8(8) + u16(MAP_W) + u16(MAP_H)     # background under layer 0; pixels
    data += u16(len(TILE_TYPES))
    for collision, base, overlay in TILE_TYPES:
        data += s8(collision) + s8(base) + s8(overlay)
    return data + bytes(c for row in cells for c in row)


# ---------------------------------------------------------------- sprite set (/1f5)
# One set (slot 0), one look per animation: anim k shows rectangle element LOOKS[k].
LOOKS = [443, 444, 445, 446]          # player, sign, goal, hazard (see RECTS)
ANIM_PLAYER, ANIM_SIGN, ANIM_GOAL, ANIM_HAZARD = range(4)


def sprite_set():
    """parts, frames, animations, variants; the origin of each look is its bottom centre."""
    parts = s16(len(LOOKS))
    for element in LOOKS:
        w, h = RECTS[element][1:]
        parts += s8(1) + s16(element) + s16(-(w // 2)) + s16(-h)
    frames = s16(len(LOOKS))
    for part in range(len(LOOKS)):
        frames += s8(1) + s16(part) + s16(0) + s16(0)
    anims = s16(len(LOOKS))
    for frame in range(len(LOOKS)):
        anims += s8(1) + s16(frame) + s16(10)         # one frame, 100 ms, looping
    # one variant: 443 element bits, none set (no images to load), no substitution
    variants = s8(1) + u16(443) + u16(0) + bytes(56) + s8(-1)
    return parts + frames + anims + variants


# ---------------------------------------------------------------- route lists (/c 374+n)
def route_list(messages):
    """links (slot, variant); unused starts; messages to pre-cache; flags; unused."""
    return (s16(1) + s16(0) + s16(0)
            + s16(0)
            + s16(len(messages)) + b''.join(s16(v) for v in messages)
            + s16(0)
            + s16(0))


# ---------------------------------------------------------------- placements (/d 365+n)
def placement(actors):
    """One layer of actors: (class, x, y) in pixels (divisor 8), all facing right."""
    data = s8(1) + s16(len(actors))
    for cls, x, y in actors:
        data += s16(cls) + s16(x) + s16(y)
    return data


# ---------------------------------------------------------------- actor classes and scripts (/1e8)
# Operand kinds (Sprite2.java): v = byte 0..255, sv = byte -128..127,
# w = word (one byte -127..126, or 127 + 16 bits), b = raw slot byte
# (register n >= 0, global g as -g-1).
OPS = {                      # name: (opcode, operand kinds)
    'sprite':     (15, 'v v'),        # sprite set, variant (starts anim 0)
    'anim':       (16, 'v v v'),      # animation, loop, reverse
    'show':       (14, 'v'),          # visible on/off
    'focus':      (30, 'v'),          # gets the key events
    'camera':     (27, 'v v'),        # camera follows: snap, look ahead
    'face':       (19, 'sv'),         # facing: +1 right, -1 left
    'speed_x':    (21, 'sv'),         # x speed: n/8 px per step (+ right)
    'speed_y':    (22, 'sv'),         # y speed: n/8 px per step (+ down)
    'gravity':    (34, 'v'),          # gravity: n/32 px per step per step
    'box':        (35, 'w w w w'),    # collision box x, y, w, h (from the position)
    'tiles':      (36, 'v v'),        # stopped by solid tiles: on/off, unused
    'in_map':     (37, 'sv'),         # kept inside the map (0 = fully inside)
    'type':       (39, 'sv'),         # collision type (-1 = not collidable)
    'touches':    (40, 'sv v'),       # add type to mask group (1 = touch)
    'set':        (9, 'b w'),         # slot = value
    'if':         (46, 'sv b v w'),   # see if_() below
    'timer':      (32, 'w'),          # event 1 after n ms
    'sort_by':    (33, 'b'),          # register used to order drawing (12 = y)
    'say':        (53, 'v v v'),      # message box: string 281+n, 0 = bottom, choices
    'win':        (51, 'v'),          # level complete; story goes on with entry n
    'lose':       (52, ''),           # level lost (game finished in a type-15 entry)
}

# registers / globals / events used below
Y, ON_GROUND = 12, 14                 # registers: y; a free one, 1 = may jump
WON = -1                              # globals[0]: set to 1 when the goal is reached
GOD_MODE = -11                        # globals[10]: the engine writes 2 there every frame of god mode
EQ, NE = 0, 1                         # comparisons "==" and "!=" of opcode 46
START, TIMER = 0, 1
FIRE, LEFT, RIGHT, UP = 45, 46, 47, 48
HORIZONTAL_RELEASED = 51
LANDED = 62                           # stopped by a tile (or object) below
TOUCHED_BY_PLAYER = 63                # 63 + type of the player (0)
TOUCHED_GOAL, TOUCHED_HAZARD = 65, 66   # 63 + type 2 / type 3
T_PLAYER, T_SIGN, T_GOAL, T_HAZARD = 0, 1, 2, 3     # collision types
TOUCH = 1                             # mask group of opcode 40
WALK, JUMP, GRAVITY = 40, -88, 32     # 5 px/step, 11 px/step up, 1 px/step/step


def if_(slot, op, value, skip):
    """Opcode 46 starting a new test: runs the next `skip` instructions only if
    slot <op> value holds (op 0 ==, 1 !=, 2 >, 3 <, 4 >=, 5 <=)."""
    return ('if', -skip, slot, op, value)


def look(anim, box):
    """Start-up of a drawn actor: sprite set 0, its animation, visible, box."""
    return [('sprite', 0, 0), ('anim', anim, 1, 0), ('show', 1), ('box',) + box]


JUMP_IF_ON_GROUND = [if_(ON_GROUND, EQ, 1, 2), ('set', ON_GROUND, 0), ('speed_y', JUMP)]

PLAYER = (2, [                        # kind 2: position and facing
    (START, look(ANIM_PLAYER, (-6, -16, 11, 15)) + [
        ('focus', 1), ('camera', 1, 1), ('gravity', GRAVITY), ('tiles', 1, 0), ('in_map', 0),
        ('type', T_PLAYER), ('touches', T_SIGN, TOUCH), ('touches', T_GOAL, TOUCH),
        ('touches', T_HAZARD, TOUCH), ('set', ON_GROUND, 0)]),
    (LEFT, [('face', -1), ('speed_x', -WALK)]),
    (RIGHT, [('face', 1), ('speed_x', WALK)]),
    (HORIZONTAL_RELEASED, [('speed_x', 0)]),
    (LANDED, [('set', ON_GROUND, 1)]),      # before the jumps: both may come in one frame
    (UP, JUMP_IF_ON_GROUND),
    (FIRE, JUMP_IF_ON_GROUND),
    (TOUCHED_GOAL, [('set', WON, 1)]),       # the controller then ends the level
    # god mode spares the player; the 2 is used up, so it lasts only while the engine writes it
    (TOUCHED_HAZARD, [if_(GOD_MODE, NE, 2, 1), ('lose',), ('set', GOD_MODE, 0)]),
])


def sign(message):
    """Shows message box `message` the first time the player touches it."""
    return (1, [
        (START, look(ANIM_SIGN, (-6, -16, 11, 15)) + [
            ('type', T_SIGN), ('touches', T_PLAYER, TOUCH)]),
        (TOUCHED_BY_PLAYER, [('say', message, 0, 0), ('type', -1)]),
    ])


GOAL = (1, [(START, look(ANIM_GOAL, (-4, -24, 7, 23)) + [('type', T_GOAL)])])
HAZARD = (1, [(START, look(ANIM_HAZARD, (-8, -8, 15, 7)) + [('type', T_HAZARD)])])


def controller(entry, last):
    """Level controller (kind 0, no position): sets the draw order, then checks
    every 100 ms whether the goal was reached and ends the level."""
    finish = ('lose',) if last else ('win', entry + 1)   # type 15: opcode 52 = game finished
    return (0, [
        (START, [('sort_by', Y), ('timer', 100)]),
        (TIMER, [if_(WON, EQ, 1, 2), ('set', WON, 0), finish, ('timer', 100)]),
    ])


PLAYER_ID, SIGN_ID, GOAL_ID, HAZARD_ID, FINAL_SIGN_ID = 1, 2, 3, 4, 5
CLASSES = {PLAYER_ID: PLAYER, SIGN_ID: sign(0), GOAL_ID: GOAL, HAZARD_ID: HAZARD,
           FINAL_SIGN_ID: sign(1)}
for _entry, _kind in enumerate(STORY):
    CLASSES[CONTROLLER + _entry] = controller(_entry, _kind == 15)

FLOOR = FLOOR_Y * 8                   # y of the floor top; actors stand with their origin there
LAYOUTS = {                           # placements (class, x, y) and messages to pre-cache
    NORMAL: ([(PLAYER_ID, 40, FLOOR - 12), (SIGN_ID, 96, FLOOR),
              (HAZARD_ID, 400, FLOOR), (GOAL_ID, 600, FLOOR)], [0]),
    FINALE: ([(PLAYER_ID, 40, FLOOR - 12), (FINAL_SIGN_ID, 96, FLOOR),
              (GOAL_ID, 600, FLOOR)], [1]),
}


def operands(kinds, args):
    data = b''
    for kind, value in zip(kinds.split(), args):
        if kind == 'v':
            data += u8(value)
        elif kind in ('sv', 'b'):
            data += s8(value)
        elif -127 <= value <= 126:   # w
            data += s8(value)
        else:
            data += s8(127) + s16(value)
    assert len(kinds.split()) == len(args), (kinds, args)
    return data


def assemble_class(kind, segments, code):
    """One class, one block: kind, blocks, events, instruction counts,
    opcodes, argument offsets into the shared code bytes."""
    out = s8(kind) + s8(1) + s8(len(segments))
    out += bytes(event for event, _ in segments)
    out += b''.join(s8(len(instrs)) for _, instrs in segments)   # bit 7 clear: no masks
    opcodes, offsets = b'', b''
    for _, instrs in segments:
        for name, *args in instrs:
            opcode, kinds = OPS[name]
            opcodes += s8(opcode)
            offsets += s16(len(code))
            code += operands(kinds, args)
    return out + opcodes + offsets


def actor_classes():
    code = bytearray()
    count = max(CLASSES) + 1
    bodies = [assemble_class(*CLASSES[i], code) if i in CLASSES else b'' for i in range(count)]
    data = s16(count) + b''.join(s16(len(b)) for b in bodies) + b''.join(bodies)
    return data + s16(len(code)) + bytes(code)


# ---------------------------------------------------------------- writing the files
SPLASH_COLOURS = [0x4060A0, 0x806020]        # splash images, /11 entries 600, 601
LOGO_COLOUR = 0xF0C020
HUD_COLOURS = [0xFF4040, 0x40A0FF]           # /8 entries 437, 438
MAP_ENTRY, TILE_ENTRY = 100, 200             # in /d


def string_archive():
    return {entry: text.encode('utf-8') for entry, text in STRINGS.items()}


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    font_data, font_sheet = font_files()
    files['1db'], files['1cb'] = font_data, font_sheet
    files['1ec'] = png(64, 24, LOGO_COLOUR)
    files['1f4'] = global_tables()
    files['1f5'] = sprite_set()
    files['1e8'] = actor_classes()
    files['100'] = midi([(60, 24), (64, 24), (67, 48)])                    # logo jingle
    files['101'] = midi([(72, 24)])                                          # sound on
    files['102'] = midi([(60, 48), (62, 48), (64, 48), (65, 48), (67, 96)])  # title music

    index = s32(0) + u8(len(LOCALES))              # no type-6 ids; the locales
    for code, name, number in LOCALES:
        index += utf(code) + utf(name) + s32(number)
    splash = {600 + i: png(120, 60, c) for i, c in enumerate(SPLASH_COLOURS)}
    lists = {
        444: index,
        440: int_list([]),                                         # preload (state 5)
        441: int_list([]),                                         # preload (initGame)
        442: int_list([res_id(PNG_ID, e, 17) for e in splash]),    # splash images
        443: int_list([res_id(DATA_ID, MAP_ENTRY, 13)]),           # maps, by entry byte 2
        383: int_list([res_id(PNG_ID, TILE_ENTRY + i, 13) for i in range(len(TILE_PNGS))]),
    }
    strings = string_archive()
    assert not set(strings) & set(lists) and max(STRINGS) < 600
    files['11'] = archive({**strings, **lists, **splash})
    files['12'] = archive(strings)                 # second locale: the same strings

    files['a'] = archive({449: level_table()})
    files['c'] = archive({374 + n: route_list(msgs) for n, (_, msgs) in LAYOUTS.items()})
    level = {MAP_ENTRY: level_map()}
    level.update({TILE_ENTRY + i: png(8, 8, c) for i, c in enumerate(TILE_PNGS)})
    level.update({365 + n: placement(actors) for n, (actors, _) in LAYOUTS.items()})
    files['d'] = archive(level)
    files['8'] = archive({437: png(8, 8, HUD_COLOURS[0]), 438: png(8, 8, HUD_COLOURS[1])})

    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-4s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
