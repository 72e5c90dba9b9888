#!/usr/bin/env python3
"""Writes every placeholder resource (images, sprites, maps) into src/main/resources/res/.

Placeholders are flat colours, one colour per sheet; a frame may get a thin darker border.
Each helper adds its files in its own marked section of main(). Run: python3 tools/makeres.py
"""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def out(name, data):
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(data)


def png(name, w, h, color, frames=()):
    """Flat colour PNG w x h. Each frame (sx, sy, fw, fh[, style]) gets a thin darker border;
    style 'n' leaves it plain, 'd' fills it with the darker shade (e.g. a lit gauge cell)."""
    dark = tuple(c * 3 // 5 for c in color)
    pix = [[color] * w for _ in range(h)]
    for sx, sy, fw, fh, *style in frames:
        style = style[0] if style else 'b'
        for y in range(sy, sy + fh):
            for x in range(sx, sx + fw):
                edge = x in (sx, sx + fw - 1) or y in (sy, sy + fh - 1)
                if style == 'd' or (style == 'b' and edge):
                    pix[y][x] = dark
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pix)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    out(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def grid(fw, fh, cols, rows=1):
    """Frame rectangles of a cols x rows grid, row by row (as AnimatedSprite(Image, fw, fh) cuts)."""
    return [(c * fw, r * fh, fw, fh) for r in range(rows) for c in range(cols)]


def sprite(name, color, frames, anims=()):
    """Writes NAME.bin and its image NAME.png. frames: (w, h, ax, ay[, style]) laid out in one row
    of the image, anchor (ax, ay) drawn at the sprite's (x, y); anims: (delayMs > 0, [frame
    indices]). Returns the frame regions (sx, sy, w, h, ax, ay)."""
    image = name[:-4] + '.png'
    regions, rects, x = [], [], 0
    for w, h, ax, ay, *style in frames:
        regions.append((x, 0, w, h, ax, ay))
        rects.append((x, 0, w, h) + tuple(style))
        x += w
    png(image, max(x, 1), max([f[1] for f in frames] + [1]), color, rects)
    d = struct.pack('>H', len(image)) + image.encode() + struct.pack('>h', len(regions))
    for r in regions:
        d += struct.pack('>6h', *r)
    d += struct.pack('>h', len(anims))
    for delay, seq in anims:
        d += struct.pack('>hh', delay, len(seq)) + struct.pack('>%dh' % len(seq), *seq)
    out(name, d)
    return regions


def main():
    os.makedirs(RES, exist_ok=True)
    # --- section: engine ---
    png('logo0.png', 96, 48, (90, 120, 200), grid(96, 48, 1))
    png('splash.png', 144, 112, (60, 160, 90), grid(144, 112, 1))
    png('progressbar.png', 8, 8, (240, 200, 40), grid(8, 8, 1))
    # One square frame per medal bit (GameClient draws bits 0..7).
    png('medals.png', 8 * 10, 10, (230, 180, 40), grid(10, 10, 8))
    # gui: 0-6 soft-key icons drawn at the bottom corners (drawTopBar: left ones anchored
    # bottom-left at x 2, right ones bottom-right at x width - 2); 7 header ornament (drawn
    # mirrored on the right); 8-17 the tool gauge beside the screen (paintHudBar: pieces stack
    # upward from their top-left, cells square), 9 its target tick.
    sprite('gui.bin', (200, 210, 230), [
        (16, 16, 0, 16), (16, 16, 16, 16), (16, 16, 16, 16), (16, 16, 0, 16),
        (16, 16, 0, 16), (16, 16, 16, 16), (16, 16, 0, 16),
        (12, 8, 0, 4),
        (8, 4, 0, 0), (10, 3, 1, 1, 'd'), (8, 3, 0, 0), (8, 3, 0, 0),
        (8, 6, 0, 0), (8, 6, 0, 0, 'd'), (8, 6, 0, 0, 'd'),
        (8, 8, 0, 0), (8, 8, 0, 0, 'd'), (8, 8, 0, 0, 'd')])
    # menu: 0 backdrop tiled down the screen, 1 top band, 2-4 strips scrolling down the left edge
    # at three speeds (Game.paintBackground; all drawn at x 0).
    sprite('menu.bin', (67, 217, 172), [
        (176, 32, 0, 0, 'n'), (176, 20, 0, 0), (24, 40, 0, 0), (16, 30, 0, 0), (8, 20, 0, 0)])
    # bg_shared: drawn at y = height - 1 (GameScreen.paintBackground), so the anchors set the
    # height: 0/3 ground strip (day/night), 1/4 hills above it, 2 clouds high up, 5 the moon.
    sprite('bg_shared.bin', (120, 170, 90), [
        (32, 24, 0, 23), (48, 16, 0, 39), (64, 14, 0, 180),
        (32, 24, 0, 23, 'd'), (48, 16, 0, 39, 'd'), (12, 12, -140, 190)])
    # --- end section: engine ---

    # --- section: ui ---
    # Fonts (Label): MIDP Font face, style, size. Text: proportional bold medium; the digits:
    # monospace bold medium, so counters keep their width.
    out('en.fnt', bytes([64, 1, 0]))
    out('de.fnt', bytes([64, 1, 0]))
    out('num.fnt', bytes([32, 1, 0]))
    # --- end section: ui ---

    # --- section: garden ---
    # garden (Level.sheet): frame k draws an object of kind k (2 stand, top-centre at its base;
    # 3 pot, bottom-centre on it; 4, 6, 7 units, top-left), 8 + k a plant cell of kind k (centred:
    # 0 stem, 1 leaf, 3 dry leaf, 4 flower, 6 fruit, 7 seed pod), 16/17 the left/right markers.
    no = (1, 1, 0, 0, 'n')
    sprite('garden.bin', (100, 180, 90), [
        no, no, (80, 10, 40, 0), (32, 24, 16, 24), (24, 24, 0, 0), no, (16, 32, 0, 0), (32, 16, 0, 0),
        (4, 24, 2, 12, 'd'), (10, 8, 5, 4), no, (8, 4, 4, 2, 'd'), (8, 8, 4, 4), no, (12, 12, 6, 6, 'd'),
        (6, 10, 3, 5), (12, 24, 6, 12), (12, 24, 6, 12)])
    # Tools of kinds 8-11 (Level.sprites), drawn from their top-left: 0 held, 1 in use.
    for kind, color in ((8, (90, 140, 230)), (9, (170, 120, 70)), (10, (220, 200, 60)), (11, (160, 160, 170))):
        sprite('tool%d.bin' % kind, color, [(24, 24, 0, 0), (24, 24, 0, 0, 'd')], [(200, [0]), (200, [1])])
    # Garden pointer (BuildingSet.cursorSprite), tip at the top-left: 0 plain, 1 over something.
    sprite('cursor.bin', (250, 250, 250), [(10, 10, 0, 0), (14, 14, 0, 0, 'd')])
    # Icon sheets (Level.itemIcons: ids 100-115, bonusIcons: ids 200-207), centred; each frame
    # its own size, so memory cards tell apart.
    sprite('items.bin', (240, 160, 60),
           [(6 + 2 * i, 6 + 2 * i, 3 + i, 3 + i) for i in range(8)]
           + [(6 + 2 * i, 20 - 2 * i, 3 + i, 10 - i) for i in range(8)])
    sprite('bonus.bin', (180, 120, 220), [(8 + 2 * i, 22 - 2 * i, 4 + i, 11 - i) for i in range(8)])
    # HUD icons (HudStats.scoreIcon), top-left: 0-4 small, 5 the money icon of the bonus screen.
    sprite('hud.bin', (240, 200, 80), [(16, 16, 0, 0)] * 5 + [(54, 54, 0, 0)])
    # Toolbar (Game.tiles), all from the top-left: 0-4 the buttons, 5 the fader (longer than the
    # strip, so its end shows and can be picked while the bar is shut), 6 the strip tile.
    sprite('toolbar.bin', (110, 150, 200), [(20, 20, 0, 0)] * 5 + [(16, 44, 0, 0), (32, 32, 0, 0)])
    # Hint animation 0 (Game.shapes, CellList.drawShape): frames shown in turn over a dry leaf.
    sprite('hint0.bin', (120, 190, 250), [(6 + 2 * i, 6 + 2 * i, 3 + i, 3 + i) for i in range(4)])
    # Backgrounds drawn at (0, height - 1) over bg_shared: bg_1 (theme 5) 0 a roof beam; bg_2
    # (theme 20) 0 the beam, 1 a sill at the bottom, 2-11 a swaying plant (animation 0, one sprite
    # per Scenery layer, anchored at its foot).
    sprite('bg_1.bin', (170, 190, 200), [(176, 6, 0, 200)])
    sprite('bg_2.bin', (150, 200, 160), [(176, 6, 0, 200), (176, 4, 0, 3)]
           + [(12, h, 6, h - 1) for h in (16, 18, 20, 22, 20, 18, 16, 18, 20, 22)], [(200, list(range(2, 12)))])
    # Garden critters (Critter kinds 1, 3, 4: 0 flying, 1 resting; 7, 8 crawl at their foot; 10 the
    # frog: 0 appear, 1 hide, 2 sit).
    for name, color in (('butterfly2', (250, 160, 200)), ('butterfly4', (160, 230, 160))):
        sprite(name + '.bin', color, [(16, 14, 8, 7)] * 2, [(120, [0, 1]), (500, [0])])
    sprite('firefly.bin', (250, 250, 120), [(6, 6, 3, 3), (6, 6, 3, 3, 'd')], [(150, [0, 1]), (500, [0])])
    sprite('caterpillar.bin', (120, 200, 60), [(20, 8, 10, 7), (20, 8, 10, 7, 'd')], [(250, [0, 1])])
    sprite('snail.bin', (200, 170, 120), [(16, 12, 8, 11), (16, 12, 8, 11, 'd')], [(400, [0, 1])])
    sprite('frog.bin', (60, 170, 70), [(16, 6, 8, 5), (16, 12, 8, 11), (16, 16, 8, 15), (16, 16, 8, 15, 'd')],
           [(150, [0, 1, 2]), (150, [2, 1, 0]), (400, [2, 3])])
    # --- end section: garden ---

    # --- section: minigames ---
    # Butterfly game (Catalog.images). Tile sheet: 24 tiles of 32 x 32 stacked in one column (its
    # width is the tile size); the killing tiles 5, 6, 18, 19 (ButterflyGame.solidTypes) dark.
    png('minigames_butterfly_tiles.png', 32, 24 * 32, (150, 200, 240),
        [(0, t * 32, 32, 32, 'd') for t in (5, 6, 18, 19)])
    sprite('minigames_butterfly_player.bin', (240, 150, 40), [(20, 16, 10, 8)] * 2, [(150, [0, 1])])
    # 0 strip drawn 256 px above the bottom, 1 shot (centred), 2-4 coins centred in their tile.
    sprite('minigames_butterfly_items.bin', (230, 210, 60),
           [(64, 8, 0, 8), (6, 6, 3, 3)] + [(16, 16, -8, -8)] * 3)
    # Hit effect (animation 0, once); frame 0 also shows at the bottom centre while playing.
    sprite('minigames_butterfly_fx.bin', (240, 170, 200), [(16, 16, 8, 8), (12, 12, 6, 6), (6, 6, 3, 3)],
           [(80, [0, 1, 2])])
    # The critters the butterfly game meets (kinds 0, 2, 5, 6, 9): 0 flying, 1 resting.
    for name, color, w, h in (('butterfly1', (250, 240, 120), 16, 14), ('butterfly3', (120, 160, 250), 16, 14),
                              ('ladybug', (220, 40, 40), 12, 12), ('moth', (150, 120, 80), 16, 14)):
        sprite(name + '.bin', color, [(w, h, w // 2, h // 2), (w, h, w // 2, h // 2, 'd')], [(120, [0, 1]), (500, [0])])
    # The spider hangs from its thread by its top centre.
    sprite('spider.bin', (60, 60, 60), [(14, 12, 7, 0), (14, 12, 7, 0, 'd')], [(200, [0, 1])])
    # Maps: layer 0 then layer 1 (255 = empty), 13 rows of 210 bytes each. Ground row 12 kills;
    # from column 10 mounds and (levels 2-4) hanging thorns kill too, rows 7-9 always stay free.
    for n in range(5):
        l0 = [0] * (12 * 210) + [5] * 210
        l1 = [255] * (13 * 210)
        period = 16 - 2 * n
        for x in range(10, 206, period):
            for y in range(11 if n == 0 else 10, 12):
                l1[y * 210 + x] = l1[y * 210 + x + 1] = 18
            for y in range(0, 0 if n < 2 else 6 if n < 3 else 7):
                l1[y * 210 + x + period // 2] = 19
        out('minigames_butterfly_%02d.map' % n, bytes(l0 + l1))
    # Memory game: 0-2 header pieces, 3/4 board corners (top-left; 4 anchored bottom-left),
    # 5 divider (centred), 6 empty cell (plain), 7 card face down, 8 card half turned, 9 face up,
    # 10-11 card vanishing. Cards: 0 turn up, 1 turn back (no match), 2 vanish (match).
    sprite('minigames_memory.bin', (230, 210, 170), [
        (8, 16, 0, 0), (8, 16, 0, 0), (8, 16, 0, 0), (9, 9, 0, 0), (9, 9, 0, 8), (5, 5, 2, 2),
        (32, 32, 0, 0, 'n'), (32, 32, 0, 0), (16, 32, -8, 0), (32, 32, 0, 0), (20, 20, -6, -6),
        (8, 8, -12, -12)], [(80, [8, 9]), (120, [9, 8, 7]), (120, [10, 11])])
    # --- end section: minigames ---


if __name__ == '__main__':
    main()
