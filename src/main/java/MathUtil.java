import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of the screens and UI nodes (state flags, the per-frame hooks) and the static helpers
 * of the whole game: 10-bit fixed point, degree sine and cosine scaled by 256, random numbers and
 * the small drawing routines (arrows, gradients, framed bars).
 */
class MathUtil {
  /** The game screen; the pause protocol and the mini games read its flags. */
  static GameScreen2 currentScreen;
  /** The one generator behind random, randomRange and randBool; seeded for repeatable levels. */
  static Random random = new Random();

  /** State bits of a screen or node. */
  int flags;

  final boolean hasFlag(int mask) {
    return (flags & mask) == mask;
  }

  final boolean hasAnyFlag(int mask) {
    return (flags & mask) != 0;
  }

  final void setFlag(int mask, boolean on) {
    if(on) {
      flags |= mask;
    } else {
      flags &= ~mask;
    }
  }

  final void setFlags(int set, int clear) {
    flags = (flags | set) & ~clear;
  }

  final void toggleFlag(int mask) {
    flags ^= mask;
  }

  final void clearFlags() {
    flags = 0;
  }

  final boolean checkState(int set, int clear) {
    return hasFlag(set) && (flags & clear) == 0;
  }

  /** Called once per frame by GameScreen.runScreen. */
  void update() {
    tickGame();
  }

  /** Per-frame logic of a screen. */
  void tickGame() {}

  /** The main layer, drawn inside the focus clip. */
  void paint(Graphics g) {}

  /** The top layer. */
  void paintOverlay(Graphics g) {}

  /** Draws a drawable node at (x, y). */
  void paintNode(Graphics g, int x, int y) {}

  /** An option changed; the base only spends the progress budget. */
  void handleCommand(int id, int value, int progress) {
    GameScreen.advanceProgress(progress);
  }

  int getX() {
    return 0;
  }

  int getY() {
    return 0;
  }

  int getWidth() {
    return 0;
  }

  int getHeight() {
    return 0;
  }

  static int abs(int a) {
    return Math.abs(a);
  }

  static int min(int a, int b) {
    return Math.min(a, b);
  }

  /** Fixed-point product, 1024 = 1.0. */
  static int mul(int a, int b) {
    return (int) (((long) a * b) >> 10);
  }

  /** Fixed-point quotient, 1024 = 1.0. */
  static int div(int a, int b) {
    return (int) (((long) a << 10) / b);
  }

  static int sqrt(int a) {
    return a <= 0 ? 0 : (int) Math.sqrt(a);
  }

  static int sign(int a) {
    return a > 0 ? 1 : a < 0 ? -1 : 0;
  }

  static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /** Uniform in [0, n). */
  static int random(int n) {
    return n > 0 ? (random.nextInt() >>> 1) % n : 0;
  }

  /** Uniform in [lo, hi], both ends included. */
  static int randomRange(int lo, int hi) {
    return lo + random(hi - lo + 1);
  }

  static boolean randBool() {
    return random(2) == 0;
  }

  /** Sine of an angle in degrees, scaled by 256. */
  static int sin(int deg) {
    return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 256 + 0.5);
  }

  static int cos(int deg) {
    return sin(deg + 90);
  }

  /** Smooth step from 0 to 256 over t = 0..256. */
  static int ease(int t) {
    return t * t * (768 - 2 * t) >> 16;
  }

  /** Periodic 0..256 with a period of 512: 0 at t = 0, 256 at t = 256. */
  static int wave(int t) {
    return 256 - cos(t * 360 / 512) >> 1;
  }

  static int toFixed(int x) {
    return x << 8;
  }

  static int toPixel(int x) {
    return x >> 8;
  }

  /** Scales each channel of rgb by f/1024, clamped to 255. */
  static int shade(int rgb, int f) {
    int r = Math.min(255, ((rgb >> 16) & 0xFF) * f >> 10);
    int g = Math.min(255, ((rgb >> 8) & 0xFF) * f >> 10);
    int b = Math.min(255, (rgb & 0xFF) * f >> 10);
    return (r << 16) | (g << 8) | b;
  }

  /** Blends two colours channel by channel, t = 0 gives from and 256 gives to. */
  static int mixColor(int from, int to, int t) {
    int c = 0;
    for(int shift = 0; shift <= 16; shift += 8) {
      int a = (from >> shift) & 0xFF;
      int b = (to >> shift) & 0xFF;
      c |= (a + ((b - a) * t >> 8) & 0xFF) << shift;
    }
    return c;
  }

  static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
    return l1 < r2 && r1 > l2 && t1 < b2 && b1 > t2;
  }

  /** Letterbox colour. */
  static int backColor() {
    return 0;
  }

  /** Colour of the arrow nodes. */
  static int currentColor() {
    return 0xFFFFFF;
  }

  /**
   * A filled triangle in the current colour with its box at (x, y): directions 0-1 point right and
   * 2-3 left (size wide, 2*size-1 high), 4-5 up and 6-7 down (2*size-1 wide, size high).
   */
  static void drawArrow(Graphics g, int dir, int x, int y, int size) {
    for(int i = 0; i < size; i++) {
      int len = (i << 1) + 1;
      int edge = size - 1 - i;
      if(dir < 2) {
        g.fillRect(x + edge, y + edge, 1, len);
      } else if(dir < 4) {
        g.fillRect(x + i, y + edge, 1, len);
      } else if(dir < 6) {
        g.fillRect(x + edge, y + i, len, 1);
      } else {
        g.fillRect(x + edge, y + size - 1 - i, len, 1);
      }
    }
  }

  /** Mode 1 blends rows from c1 (top) to c2 (bottom); other modes blend columns left to right. */
  static void fillGradient(Graphics g, int x, int y, int w, int h, int mode, int c1, int c2) {
    int n = mode == 1 ? h : w;
    for(int i = 0; i < n; i++) {
      g.setColor(mixColor(c1, c2, n > 1 ? (i << 8) / (n - 1) : 0));
      if(mode == 1) {
        g.fillRect(x, y + i, w, 1);
      } else {
        g.fillRect(x + i, y, 1, h);
      }
    }
  }

  static void fillGradient(Graphics g, int x, int y, int w, int h, int mode, int c1, int c2, boolean unused) {
    fillGradient(g, x, y, w, h, mode, c1, c2);
  }

  /**
   * A framed bar: the frame in frameCol, the inside in backCol, and value/max of the inside, less
   * pad, filled in fillCol from the left (horizontal) or from the bottom, with a lightW-pixel line in
   * lightCol along its top or left edge when bevel is set.
   */
  static void drawTextBar(Graphics g, int x, int y, int w, int h, int border, int pad, int value, int max,
      int frameCol, int backCol, int fillCol, boolean horizontal, boolean bevel, int lightCol, int lightW) {
    g.setColor(frameCol);
    g.fillRect(x, y, w, h);
    g.setColor(backCol);
    g.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
    int inset = border + pad;
    int iw = w - (inset << 1);
    int ih = h - (inset << 1);
    if(max <= 0 || iw <= 0 || ih <= 0) {
      return;
    }
    int v = clamp(value, 0, max);
    int bx = x + inset;
    int by = y + inset;
    int bw = iw;
    int bh = ih;
    if(horizontal) {
      bw = iw * v / max;
    } else {
      bh = ih * v / max;
      by += ih - bh;
    }
    g.setColor(fillCol);
    g.fillRect(bx, by, bw, bh);
    if(bevel && bw > 0 && bh > 0) {
      g.setColor(lightCol);
      if(horizontal) {
        g.fillRect(bx, by, bw, Math.min(lightW, bh));
      } else {
        g.fillRect(bx, by, Math.min(lightW, bw), bh);
      }
    }
  }
}
