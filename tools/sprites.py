"""The sprite sets "/s<id>" (Spinner.load): placeholder frames, animations and their boxes.

Imported by mkdata.py, which writes them with the other resources.
"""
import struct

from mkdata import embedded, png


# ---------------------------------------------------------------- sprite sets

NO = (1, 0, 0, 0)  # left > right: no box


def step(image, attack=NO, body=NO, extra=NO):
    return (image, attack, body, extra)


def anim(loop, images, body=NO, attack_at=(), attack=NO):
    """An animation of one step per image; the attack box only in the steps listed."""
    return (loop, [step(im, attack if i in attack_at else NO, body) for i, im in enumerate(images)])


def sprite_set(frame_w, frame_h, anchor, images, anims):
    """images: list of (rgb, rect or None) drawn in a frame; anchor: (left, top) of every image."""
    rects = []
    for i, (rgb, rect) in enumerate(images):
        x, y, w, h = rect if rect else (0, 0, frame_w, frame_h)
        rects.append((rgb, i * frame_w + x, y, w, h))
    data = struct.pack(">h", len(images)) + struct.pack("%db" % (2 * len(images)), *(anchor * len(images)))
    data += embedded(png(frame_w * len(images), frame_h, rects))
    data += struct.pack(">b", len(anims))
    for loop, steps in anims:
        data += struct.pack(">bB", 1 if loop else 0, len(steps))
        for image, a, b, e in steps:
            assert 0 <= image < len(images)
            data += struct.pack(">13b", image, *(a + b + e))
    return data


BODY = (-9, -30, 9, -1)  # hero, guide and enemies: 24 x 40 images with the pivot at the feet
HERO_HIT = (4, -32, 40, -6)


def hero_set():
    images = [(0x2A52BE, None), (0x3A64D8, None), (0x1E4090, None), (0x7A9CFF, None),
              (0xB8C8FF, None), (0x182C70, (0, 28, 24, 12)), (0x20D0F0, None)]
    b = BODY
    anims = [
        anim(True, [0] * 4, b),                                   # 0 idle
        anim(True, [1] * 4 + [2] * 4, b),                         # 1 walk: dust at timer 1 and 5
        anim(False, [4] * 6, b),                                  # 2 hurt
        anim(False, [0, 3, 3, 3, 3, 3, 0, 0], b, (3,), HERO_HIT),  # 3 combo 1
        anim(True, [3, 6], b),                                    # 4 dash
        anim(False, [0] * 4, b),                                  # 5 dash end
        anim(False, [3, 3, 6, 6, 6, 0], b),                       # 6 slam: hits at timer 3
        anim(False, [4] * 4 + [5] * 8, b),                        # 7 death
        anim(False, [0], b),                                      # 8 unused
        anim(False, [6] * 26, b),                                 # 9 special 0: throw at frame 21
        anim(False, [6] * 8, b),                                  # 10 special 1 start
        anim(False, [6] * 30, b),                                 # 11 special 1 beam
        anim(False, [6] * 14, b),                                 # 12 special 2
        anim(False, [6] * 10, b),                                 # 13 special 3 charge
        anim(False, [3] * 8, b),                                  # 14 special 3 cast
        anim(False, [0], b),                                      # 15 unused
        anim(False, [5] * 4 + [4] * 4 + [0] * 4, b),              # 16 revive
        anim(False, [0, 3, 3, 3, 3, 3, 0, 0], b, (3,), HERO_HIT),  # 17 combo 2
        anim(False, [0, 3, 3, 3, 3, 3, 3, 0, 0, 0], b, (4,), HERO_HIT),  # 18 combo 3
    ]
    return sprite_set(24, 40, (-12, -40), images, anims)


def fighter_set(w, h, colours, body, hit, melee):
    """Enemies and the boss: anims 0..17 as GameScreen2's enemy code uses them."""
    base, light, dark, bright = colours
    small = (w // 2 - 6, h - 12, 12, 12)
    images = [(base, None), (light, None), (dark, None), (bright, None), (0xF0C0C0, None),
              (dark, (0, h - 12, w, 12)), (0xFF8000, None), (0xA0E0FF, None),
              (0x20C020, small), (0x2080FF, small), (0xFFE020, small)]
    drop_body = (-6, -12, 5, -1)
    anims = [
        anim(True, [0] * 4, body),                                # 0 idle
        anim(True, [1] * 3 + [2] * 3, body),                      # 1 walk
        anim(False, [0, 0] + [3] * 12 + [0, 0], body, (6, 7) if melee else (), hit),  # 2 attack
        # 3 knock-back: pushed at twice the step while 2 or more steps are left; 6 such ticks
        # reach the target 48 px away (24 px for a dash's hit)
        anim(False, [4] * 6 + [5] * 2, body),
        anim(False, [5] * 10, body),                              # 4 down
        anim(False, [4] * 4, body),                               # 5 hit
        anim(False, [5, 5, 0, 0], body),                          # 6 get up
        anim(False, [6] * 8, body),                               # 7 burn
        anim(False, [6] * 6, body),                               # 8 beam hit
        anim(False, [7] * 6, body),                               # 9 freeze
        anim(False, [7] * 10, body),                              # 10 freeze
        anim(True, [8] * 2, drop_body),                           # 11 drop: health
        anim(True, [9] * 2, drop_body),                           # 12 drop: mana
        anim(True, [10] * 2, drop_body),                          # 13 drop: both
        anim(False, [3] * 8, body),                               # 14 special
        anim(False, [4, 0] * 3, body),                            # 15 appear
        anim(False, [0, 4] * 3, body),                            # 16 vanish
        anim(False, [6] * 8, body),                               # 17 heal
    ]
    return sprite_set(w, h, (-w // 2, -h), images, anims)


def sprite_sets():
    item = (-6, -12, 5, -1)
    thrown = (-8, -16, 7, -1)
    ball = (-6, -6, 5, 5)
    return {
        # 1: the thrown object of special 0 (category 4); box 0 hits props
        1: sprite_set(16, 16, (-8, -16), [(0xA0A0A0, None), (0xD0D0D0, None)],
                     [anim(True, [0, 1], thrown, range(2), thrown)]),
        # 2: the homing marker of special 3
        2: sprite_set(16, 16, (-8, -8), [(0xFFFFFF, None), (0xFFFF80, None)], [anim(True, [0, 1])]),
        # 3: type 4 hit overlay (anim 0), the enemy bomb flying (1) and bursting (2)
        3: sprite_set(24, 24, (-12, -12), [(0xFFFF40, None), (0x303030, (8, 8, 8, 8)), (0xFF9020, None)],
                     [anim(False, [0] * 6), anim(True, [1, 1]), anim(False, [2] * 8, NO, range(8), (-12, -12, 11, 11))]),
        # 4: the enemy energy ball: flying (1, reflected by the hero's attack box), bursting (2)
        4: sprite_set(16, 16, (-8, -8), [(0xFF40FF, None), (0xFF90FF, None), (0xFFD0FF, None)],
                     [anim(False, [0]), anim(True, [0, 1], ball, range(2), ball),
                      anim(False, [2] * 6, NO, range(6), (-8, -8, 7, 7))]),
        5: hero_set(),
        6: fighter_set(24, 40, (0xD02020, 0xE04040, 0xA01010, 0xFF7070), BODY, (4, -32, 44, -6), True),
        7: fighter_set(24, 40, (0xE08020, 0xF0A040, 0xB06010, 0xFFC070), BODY, (4, -32, 44, -6), False),
        8: fighter_set(40, 56, (0x8030A0, 0xA050C0, 0x602080, 0xC080F0), (-16, -44, 15, -1), (4, -46, 62, -8), True),
        # 9: the crate (category 3): idle, breaking
        9: sprite_set(24, 24, (-12, -24), [(0x9A6A30, None), (0x5A3A10, (0, 12, 24, 12))],
                     [anim(True, [0], (-11, -22, 10, -1)), anim(False, [1] * 8, (-11, -22, 10, -1))]),
        # 10: the type 13 hit overlay
        10: sprite_set(24, 24, (-12, -12), [(0xFFFFFF, None)], [anim(False, [0] * 6)]),
        # 11, 12, 13: items of type 0 (max mana), 1 (max health), 2 (bonus): idle, collected
        11: sprite_set(12, 12, (-6, -12), [(0x20B0E0, None), (0x90E0FF, None)], [anim(True, [0, 1], item), anim(False, [1] * 6, item)]),
        12: sprite_set(12, 12, (-6, -12), [(0x20C040, None), (0x90F0A0, None)], [anim(True, [0, 1], item), anim(False, [1] * 6, item)]),
        13: sprite_set(12, 12, (-6, -12), [(0xE0C020, None), (0xFFF090, None)], [anim(True, [0, 1], item), anim(False, [1] * 6, item)]),
        # 14: the mover of the story pages
        14: sprite_set(16, 24, (-8, -24), [(0xFFD040, None), (0xFFE890, None)], [anim(True, [0]), anim(True, [0, 0, 1, 1])]),
        # 15: the guide (category 0): idle, walk
        15: sprite_set(24, 40, (-12, -40), [(0x30A050, None), (0x40C060, None), (0x208040, None)],
                      [anim(True, [0] * 4, BODY), anim(True, [1] * 3 + [2] * 3, BODY)]),
    }
