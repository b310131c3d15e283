#!/usr/bin/env python3
"""Writes the game's resources (blank placeholder art and plain game data) into src/main/resources.

Layouts: design CLASSES.md section 3. Run: python3 src/main/data/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def png(w, h, rgb=None):
    """PNG bytes: fully transparent (rgb None) or one opaque colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    if rgb is None:
        ctype, pixel = 6, b'\0\0\0\0'
    else:
        ctype, pixel = 2, bytes(rgb)
    raw = (b'\0' + pixel * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def b(*v):
    return struct.pack('>%db' % len(v), *v)


def h(*v):
    return struct.pack('>%dh' % len(v), *v)


def utf(s):
    d = s.encode('utf-8')
    return struct.pack('>H', len(d)) + d


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(images, frames):
    """Image pack: byte L; L x (int n; PNG); short F; F x (byte image, short x, y, w, h)."""
    d = b(len(images)) + b''.join(struct.pack('>i', len(p)) + p for p in images)
    return d + h(len(frames)) + b''.join(b(0) + h(0, 0, fw, fh) for fw, fh in frames)


def anim(frames, actions, frame_count=1):
    """.anim: byte F; F x (byte image, short x, y, w, h, dx, dy); byte A; A x (byte n; n x (frame, ticks)).
    frames = (w, h, dx, dy) at (0, 0) of image 0; every action shows frame a % frame_count for one tick."""
    d = b(len(frames)) + b''.join(b(0) + h(0, 0, w, hh, dx, dy) for w, hh, dx, dy in frames)
    return d + b(actions) + b''.join(b(1, a % frame_count, 1) for a in range(actions))


def map_file(w, hgt, blocked, objects, units, conds, acts, scripts, texts):
    """/m<N>.map, CLASSES.md 3.7; both layer packs are /map.png."""
    d = utf('map') + utf('map') + b(w, hgt)
    for x in range(w):
        d += bytes(1 if (x, y) in blocked else 0 for y in range(hgt))
    d += b(len(objects)) + b(*[0] * len(objects))          # object states
    d += b(len(objects)) + b''.join(b(*o) for o in objects)  # type, x, y, action, state
    d += b(len(units)) + b''.join(b(*u) for u in units)
    d += b(len(conds)) + b''.join(b(*(list(c) + [0] * (5 - len(c)))) for c in conds)
    d += b(len(acts)) + b''.join(b(*(list(a) + [0] * (5 - len(a)))) for a in acts)
    d += b(len(scripts)) + b''.join(b(len(c), *c) + b(len(a), *a) for c, a in scripts)
    return d + b(len(texts)) + b''.join(utf(t) for t in texts)


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    black, blue, red, green = (0, 0, 0), (40, 80, 220), (200, 40, 40), (40, 160, 60)

    # Images of fixed size (CLASSES.md 3.1)
    for name, w, hh, rgb in [('l0', 320, 240, black), ('l1', 320, 240, black), ('m', 320, 240, black),
                             ('fail', 320, 240, black), ('i', 60, 80, None), ('i1', 16, 16, None),
                             ('i2', 16, 16, None), ('goods', 240, 12, None), ('number', 50, 7, None),
                             ('skill', 40, 20, None), ('r0', 48, 48, None), ('r1', 48, 48, None),
                             ('r2', 48, 48, None), ('battle0', 320, 240, black),
                             ('battle1', 320, 240, black), ('battle10', 320, 240, black),
                             ('battleUI', 60, 12, None), ('miss', 24, 12, None), ('num', 7, 10, None),
                             ('skillB', 32, 32, None), ('skillB1', 32, 32, None), ('state0', 12, 12, None),
                             ('mainRole', 16, 16, blue)]:
        write(name + '.png', png(w, hh, rgb))

    # Animations (3.5, 3.2): map hero 8 actions; 34 number glyphs 7 px wide (DigitFont.widths)
    write('mainRole.anim', anim([(16, 16, 0, 0)], 8))
    write('num.anim', anim([(7, 10, 0, 0)] * 34, 1))
    write('skillb.anim', anim([(32, 32, -16, -32)], 34))
    write('state0.anim', anim([(12, 12, -6, -12)], 6))
    # battle sprites: party s0_, enemy kind s1_0, spirits s2_ / s3_ (one 32x32 frame, feet at the position)
    for base, rgb in [('s0_0', blue), ('s0_1', blue), ('s0_2', blue), ('s1_0', red), ('s2_0', green),
                      ('s2_1', green), ('s2_2', green), ('s3_0', green), ('s3_1', green), ('s3_2', green)]:
        write(base + '.png', png(32, 32, rgb))
        write(base + '.anim', anim([(32, 32, -16, -32)], 5))

    # Image packs (3.6): one transparent image, every frame at (0, 0)
    size = {1: (16, 16), 2: (16, 16), 3: (8, 148), 4: (141, 8), 5: (160, 8), 6: (8, 109), 8: (8, 8),
            9: (8, 8), 10: (64, 16), 12: (40, 16), 13: (40, 16), 15: (6, 80), 16: (6, 16), 24: (100, 16),
            28: (44, 20), 29: (44, 20), 31: (7, 7), 32: (145, 7), 33: (7, 46), 34: (8, 8), 39: (156, 13),
            40: (5, 7), 41: (64, 16), 42: (7, 7), 43: (7, 7), 44: (10, 11), 45: (80, 11), 51: (16, 16),
            55: (40, 16), 56: (104, 13)}
    write('rightmenu.png', pack([png(160, 148)], [size.get(i, (16, 16)) for i in range(57)]))
    size = {3: (4, 12), 4: (8, 60), 5: (16, 16), 11: (5, 7)}
    write('battlemenu.png', pack([png(16, 60)], [size.get(i, (16, 16)) for i in range(12)]))
    write('man.png', pack([png(32, 16)], [(32, 16)] * 8))
    write('map.png', pack([png(512, 512, (60, 120, 60))], []))

    # Records (3.3)
    items = [('药草', 2, 1, 50, 10), ('灵水', 2, 2, 30, 20), ('大药草', 2, 1, 150, 40), ('回魂丹', 2, 10, 50, 80),
             ('圣水', 3, 1, 80, 100), ('清心露', 3, 2, 40, 100), ('仙丹', 2, 1, 500, 200), ('仙露', 2, 2, 200, 200),
             ('灵石', 4, 7, 0, 300), ('封印石', 4, 8, 0, 300), ('回魂丹x30', 2, 10, 50, 2000),
             ('仙露x30', 2, 2, 200, 5000), ('信物', 0, 0, 0, 0), ('地图', 0, 0, 0, 0)]
    write('item.bin', b(len(items)) + b''.join(utf(n) + utf(n + '。') + b(t, s) + h(v) + b(70) + h(p)
                                               for n, t, s, v, p in items))
    equip = b''
    for i in range(70):
        group, k = i // 10, i % 10
        slot, cls = (0, (2, 1, 3)[group]) if group < 3 else (group - 2, 0)
        bonus = [0] * 5
        bonus[(2, 3, 0, 1, 4)[slot]] = 5 * (k + 1)  # weapon attack, 1 defense, 2 hp, 3 mp, 4 agility
        name = ('弓', '杖', '剑', '衣', '盔', '靴', '饰')[group] + str(k + 1)
        equip += utf(name) + b(slot, cls, 1 + 2 * k) + h(100 * (k + 1), *bonus)
    write('equip.bin', b(70) + equip)
    skills = b''
    for i in range(17):
        if i < 12:
            kind = i % 4  # per member: one enemy, all enemies, heal one, heal party
            name = ('攻击术', '群攻术', '治疗术', '群疗术')[kind] + str(i // 4 + 1)
            target, sub, field = (kind, 0, 1) if kind < 2 else (kind, 1, 0)
        else:
            name, target, sub, field = '水晶术' + str(i - 11), 0, 0, 1
        skills += utf(name) + utf(name + '。') + b(target, sub) + h(30, 5) + b(95, field)
    write('skill.bin', b(17) + skills)
    enemy = b''
    for i in range(27):
        enemy += (utf('史莱姆' if i == 0 else '怪物' + str(i)) + b(0) + struct.pack('>i', 60 + 10 * i)
                  + h(12, 5, 0, 5) + b(0, 0) + h(20, 30) + b(0) + h(300) + b(1) + h(100) + b(0, 20))
    write('enemy.bin', b(27) + enemy)

    # /yu_skill (3.4): 97 entries (code, arg, unused), all no-op code 4 but 6, 7, 61, and 63 (the hit enemy
    # plays action 0) and 64 (shake on y for 4 frames); then 17 scripts: one-enemy skills [63, 64], others [64]
    table = [(4, 0)] * 97
    table[6], table[7], table[61], table[63], table[64] = (33, 3), (32, 0), (55, 0), (9, 0), (2, 4)
    scripts = b''.join(b(2, 63, 64) if i % 4 == 0 or i > 11 else b(1, 64) for i in range(17))
    write('yu_skill', b(97) + b''.join(b(c, a, 0) for c, a in table) + b(17) + scripts)

    # Music: smallest Standard MIDI File (one track, end of track after one beat)
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'
    write('0.mid', midi)
    write('1.mid', midi)

    # Maps (3.7). Start of a new game: scene 47, tile (24, 21), facing left.
    write('m47.map', map_file(32, 32, [(22, 21)],
        objects=[(1, 22, 21, 7, 0)],               # merchant at (22, 21), idle facing right
        units=[(27, 21)],                          # wandering unit: touching it starts a random battle
        conds=[(1,), (4, 0, 0, 0), (6, 22, 21), (2, 24, 18, 24, 18), (3, 24, 23)],
        acts=[(6, 0, 0, 0), (19, 1), (2, 0, 0, 1),  # entry text (portrait 0), quest, switch 0 on
              (6, -1, 2, 0), (14, 0),               # merchant text, shop 0
              (0, 46, 16, 16, 2),                   # portal to scene 46, tile (16, 16), facing down
              (6, -1, 3, 0), (13, 2), (15,), (6, -1, 4, 0)],  # battle with enemy 0, wait, text
        scripts=[([0, 1], [0, 1, 2]), ([2], [3, 4]), ([3], [5]), ([4], [6, 7, 8, 9])],
        texts=['蕾莉：这是圣域村。左边是商人，上面是出口，下面是试炼场，右边有怪物。',
               '试炼-到村子南边的试炼场按确定键，打败守卫。',
               '商人：欢迎光临，要买点什么？',
               '守卫：想试试身手吗？来吧！',
               '守卫：不错，你通过了试炼。']))
    write('m46.map', map_file(32, 32, [], objects=[], units=[],
        conds=[(2, 16, 19, 16, 19), (3, 16, 14)],
        acts=[(0, 47, 24, 19, 2),                 # portal back to scene 47, tile (24, 19), facing down
              (13, 1), (15,)],                    # battle type 1: ends by itself in round 2, then wait
        scripts=[([0], [0]), ([1], [1, 2])], texts=[]))


if __name__ == '__main__':
    main()
