#!/usr/bin/env python3
"""Writes the placeholder resource packs src/main/resources/1 (text tables), 2 (sounds) and
4 (sprites). Pack: int count, count+1 int offsets into the data area, the data area.
Run from the project's root: python3 tools/packs.py"""
import re, struct

def pack(name, entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    with open("src/main/resources/" + name, "wb") as f:
        f.write(struct.pack(">%di" % (len(offs) + 1), len(entries), *offs) + b"".join(entries))

def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b

# Text tables: entry t holds ids 0..size-1 of table t, each "t:id" (no wording exists).
# 0 labels (ids < 484, TradeMenu.setOptions), 1 main (up to 1535+titleId-1), 2 (GoodsGrid stat
# rows up to 1529), 4 tips 1..77, 6 map node texts 1..58. The name lists of Strings read ids from
# 1: 3 regions (4), 5 zones (8), 7 classes (4), 8 attributes (37), 9 equipment slots (15), 10 guild
# ranks (5); 11 holds MainMenu's settings (key k: label k*10, value v k*10+1+v, hint k*10+5+v);
# 12 the pet stats rows (33), 13 the currencies by shop kind (UiRenderer.labels, 13).
sizes = [484, 1560, 1530, 5, 78, 9, 59, 5, 38, 16, 6, 80, 34, 14]
pack("1", [struct.pack(">i", n) + b"".join(utf("%d:%d" % (t, i)) for i in range(n))
           for t, n in enumerate(sizes)])

# Sounds 0-19: a silent standard MIDI file (one track that ends after a quarter note). MIDI
# players also work in MicroEmulator without a sound device, where WAV players fail to open.
mid = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x60\xff\x2f\x00"
pack("2", [mid] * 20)

# Sprites. Colours: 0 none, 1 panel, 2 button, 3 icon, 4 marker, 5 overlay, 6 border, 7 button
# hover; palette 1 is the highlighted set.
PAL = [[0, 0x80283C5A, 0xC0506A8C, 0xFF8C7850, 0xFFE0C060, 0x80000000, 0xFF6E6458, 0xE08CA0C8],
       [0, 0x805A2828, 0xC08C5050, 0xFFC05050, 0xFFFF8080, 0xA0000000, 0xFF8C5A50, 0xE0C88C8C]]

def sprite(frames, anims, pals=[PAL[0][:4]]):
    out = struct.pack(">BB", len(pals), len(pals[0])) + b"".join(struct.pack(">%dI" % len(p), *p) for p in pals)
    out += struct.pack(">H", len(frames))
    for w, h, ox, oy, c, rects in frames:
        out += struct.pack(">hhhhBB", w, h, ox, oy, c, len(rects))
        out += b"".join(struct.pack(">hhhh", *r) for r in rects)
    out += struct.pack(">H", len(anims))
    for steps in anims:
        out += struct.pack(">B", len(steps)) + b"".join(struct.pack(">hBbb", *s) for s in steps)
    return out

def icons(n, size):
    return sprite([(size, size, 0, 0, 3, [])] * n, [[(0, 0, 0, 0)]])

# UI sheet (sprite 0): 359 frames, 16x16 icons unless listed.
ui = {i: (16, 16, 0, 0, 3, []) for i in range(359)}
def put(ids, w, h, c, rects=(), ox=0, oy=0):
    for i in ids:
        ui[i] = (w, h, ox, oy, c, list(rects))
put([2], 240, 80, 0, [(166, 2, 72, 54), (166, 58, 72, 14)])      # minimap, map title
put([38], 12, 14, 4)                                            # pager arrow
put([39, 91], 240, 320, 0)                                      # full-screen decorations
put([40], 84, 22, 1)
put(range(44, 66), 12, 12, 3)                                   # currency icons, markers
put([65], 12, 12, 4)                                            # check mark
put([78], 240, 26, 0)
put([92], 198, 24, 1)
put([94], 10, 12, 4)                                            # selector arrow
put([97, 98, 180, 181], 5, 10, 3)                               # minimap icons
put([100], 100, 100, 1, [(41, 4, 18, 18)] + [(17 + c * 24, 28 + r * 22, 18, 18) for r in range(3) for c in range(3)])
put([103], 240, 320, 5)                                         # popup overlay
put([150, 213], 18, 18, 6)                                      # cell, closed slot
put(range(151, 155), 16, 12, 2)                                # popup title tabs
put([178, 179], 12, 12, 3)
put([186, 188, 201], 60, 22, 2)                                 # buttons
put([187, 189, 202], 60, 22, 7)                                 # hovered buttons
put([199, 200, 219, 220], 8, 8, 6)                              # box skins
put([207], 50, 23, 2)                                           # category tab
put([209], 50, 20, 2)
put([210], 50, 20, 7)                                           # tabs
put([211], 100, 24, 2, [(0, 0, 100, 24), (0, 4, 100, 16)])      # slot screen button
put([218], 70, 20, 2)                                           # title plate
for i in range(5):                                              # one-shot effect, centred
    ui[340 + i] = (8 + 4 * i, 8 + 4 * i, -4 - 2 * i, -4 - 2 * i, 4, [])
for i in range(14):                                             # loading bar steps from x - 84
    ui[345 + i] = (12 * i + 12, 6, -84, 0, 4, [])
ui_anims = [[(345 + i, 1, 0, 0) for i in range(14)],            # 0 loading bar (drawSlider)
            [(94, 4, 0, 0), (94, 4, 0, 2)],                     # 1 vertical arrow (flag 2 up)
            [(340 + i, 2, 0, 0) for i in range(5)],             # 2 one-shot effect
            [(38, 4, 0, 0), (38, 4, 2, 0)]]                     # 3 side arrow (flag 1 left)
sprites = [sprite([ui[i] for i in range(359)], ui_anims, PAL)]

# Others: map objects and characters, 4 frames 16x24 standing on the pivot, 16 two-step loops.
actor = sprite([(16, 24, -8, -24, 3, [])] * 4, [[(2 * a % 4, 3, 0, 0), ((2 * a + 1) % 4, 3, 0, 0)] for a in range(16)])
special = {15: icons(24, 20), 23: icons(90, 18), 24: icons(12, 16), 25: icons(300, 18),
           27: icons(64, 16), 33: icons(64, 18)}
# Sprite 20, the world map: node cells at MapScreen.nodeTable columns 0/1, 40x40.
src = open("src/main/java/MapScreen.java").read()
table = src[src.index("nodeTable ="):src.index("nodePositions;")]
nodes = [tuple(map(int, r.split(",")[:2])) for r in re.findall(r"\{\s*(-?\d+(?:\s*,\s*-?\d+){8})\s*\}", table)]
special[20] = sprite([(1240, 720, 0, 0, 3, [(x, y, 40, 40) for x, y in nodes])], [[(0, 0, 0, 0)]])
sprites += [special.get(i, actor) for i in range(1, 600)]
pack("4", sprites)
