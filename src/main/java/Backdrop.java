/**
 * Runs several independent screen effects from shared static state: a column with falling streaks
 * and jagged edges, rising coloured dots, a pair of half-ellipse arcs that close in, a burst of
 * fixed-point sparks, and a cached banded white texture. Each effect has an init method that sets
 * its fields, an update method called once per tick, and a draw method. Update methods return -1
 * while their effect runs and 0 or 1 when a phase ends. Because every field is static, only one of
 * each effect can run at a time, and updateDots, drawDots, updateSparks and drawSparks index
 * arrays that only their init methods allocate.
 */
public final class Backdrop
{

    private static Bitmap texture;
    private static int scrollSpeed;
    /**
     * Layout: [0] tick counter, [1] column x, [2] column y, [3] width, [4] height, then 20 streak
     * (x, y) pairs in slots 5 to 44, which is why the array holds 45 ints.
     */
    public static int hillState[];
    /**
     * Slots 0 to 2 are skipped; each of the 20 dots uses three ints (color, x, y) starting at
     * index 3, so 3 + 20 * 3 = 63.
     */
    private static int dots[];
    private static int centerX;
    private static int centerY;
    private static int offset;
    private static int arcWidth;
    private static int arcHeight;
    public static int fadeStep;
    public static int frameCount;
    private static int originX;
    private static int originY;
    /**
     * Per spark: [0] start delay, [1] and [2] position in 16.16 fixed point, [3] and [4] direction
     * in 16.16, [5] dot size, [6] speed multiplier.
     */
    private static int sparks[][];

    static
    {
        // Palettes built but never used
        int palette[] = new int[] {
            16772268, 9733472, 13877660, 12292460, 9078893
        };
        int palette2[] = new int[] {
            9409536, 294912, 14174256, 15765576, 15777888, 15771744
        };
    }

    public static void initTexture()
    {
        if(texture == null)
        {
            // Builds a 144x24 white strip split into six 24-pixel vertical bands whose alpha rises
            // from (1 * 128) / 6 = 21 to (6 * 128) / 6 = 128; x = 50 falls in band 2, which gives
            // alpha 64.
            int texW = 144;
            int texH = 24;
            int pixels[] = new int[texW * texH];
            int idx = 0;
            for(int y = 0; y < texH; y++)
            {
                for(int x = 0; x < texW; x++)
                {
                    int band = x / 24;
                    int alpha = ((band + 1) * 128) / 6;
                    pixels[idx++] = alpha << 24 | 0x00FFFFFF;
                }
            }

            // Built only once, because the null check above skips all later calls.
            texture = SystemUtil.createImageFromRgb(pixels, texW, texH, true);
        }
    }

    public static void initHills(int hillX, int hillY, int hillW, int hillH, int fadeStep, int delayFrames)
    {
        if(hillState == null)
            hillState = new int[45];
        // A negative counter keeps the column hidden; with delayFrames 10 it first draws after the
        // eleventh updateHills call.
        hillState[0] = -delayFrames;
        hillState[1] = hillX;
        hillState[2] = 0;
        // Width is fixed at 24 here, and height stays 0 until updateHills sets it.
        hillState[3] = 24;
        hillState[4] = 0;
        for(int i = 0; i < 20; i++)
        {
            // Streak x keeps 6 pixels clear on the left and 8 on the right of the column.
            hillState[5 + i * 2] = Images.range(hillX + 6, (hillX + 24) - 8);
            // Streaks start above the top edge, staggered by about 20 pixels each; streak 3 starts
            // at -60 less a random amount from Images.range(0, 20).
            hillState[5 + i * 2 + 1] = -(i * 20) - Images.range(0, 20);
        }

        scrollSpeed = 8;
    }

    public static void drawHills(Painter g, int screenW)
    {
        if(hillState == null)
            return;
        if(hillState[0] > 0)
        {
            // Every stored x is drawn shifted left by screenW.
            int x = hillState[1] - screenW;
            int y = hillState[2];
            int w = hillState[3];
            int h = hillState[4];
            // Three fills, each 3 pixels narrower on both sides than the one before, make an inner
            // core over a wider outer band.
            g.setColor(0x8AE6FF);
            g.fillRect(x, y, w, h);
            g.setColor(0xC2F2FF);
            g.fillRect(x + 3, y, w - 6, h);
            g.setColor(0xE5EAFF);
            g.fillRect(x + 6, y, w - 12, h);
            g.setColor(0x60F8F8);
            for(int i = 0; i < 20; i++)
                g.drawLine(hillState[5 + i * 2] - screenW, hillState[5 + i * 2 + 1], hillState[5 + i * 2] - screenW, hillState[5 + i * 2 + 1] + 4);

            g.setColor(0x60F8F8);
            // Jagged lines on the left edge are re-randomised on every draw, so they change each
            // frame; the loop after this one mirrors them on the right edge.
            for(int i = 0; i < 16; i++)
            {
                int posX = x;
                int posY = Images.range(0, y + h);
                int segs = Images.range(1, 4);
                for(int s = 0; s < segs; s++)
                {
                    int newX = posX - Images.range(1, 5);
                    int newY = posY + Images.range(-5, 5);
                    g.drawLine(posX, posY, newX, newY);
                    // Only the first segment is drawn twice, one pixel apart, which makes it
                    // thicker where it meets the column.
                    if(s == 0)
                        g.drawLine(posX, posY + 1, newX, newY + 1);
                    posX = newX;
                    posY = newY;
                }

            }

            for(int i = 0; i < 16; i++)
            {
                int posX = x + w;
                int posY = Images.range(0, y + h);
                int segs = Images.range(1, 4);
                for(int s = 0; s < segs; s++)
                {
                    int newX = posX + Images.range(1, 5);
                    int newY = posY + Images.range(-5, 5);
                    g.drawLine(posX, posY, newX, newY);
                    if(s == 0)
                        g.drawLine(posX, posY + 1, newX, newY + 1);
                    posX = newX;
                    posY = newY;
                }

            }

        }
    }

    public static int updateHills(int screenW)
    {
        if(hillState == null)
            return -1;
        hillState[0]++;
        if(hillState[0] > 0)
        {
            // Height is set to the screenW argument on every active tick.
            hillState[4] = screenW;
            for(int i = 0; i < 20; i++)
            {
                hillState[5 + i * 2 + 1] += scrollSpeed;
                // A streak that reaches screenW gets a new x and is moved back by screenW plus up
                // to 20; y = 322 with screenW 320 becomes 2 - 320 - r, just above the top.
                if(hillState[5 + i * 2 + 1] >= screenW)
                {
                    hillState[5 + i * 2] = Images.range(hillState[1] + 6, hillState[1] + hillState[3] - 8);
                    hillState[5 + i * 2 + 1] -= screenW + Images.range(0, 20);
                }
            }

        }
        // Every path returns -1, so this never ends the effect on its own.
        return -1;
    }

    public static void updateDots(int stage, int screenH)
    {
        int offset = 3;
        for(int i = 0; i < 20; i++)
        {
            // Dots move up 4 pixels per call and are respawned at screenH once y drops below 0,
            // centred on stage with up to 24 pixels either way.
            dots[offset + i * 3 + 2] -= 4;
            if(dots[offset + i * 3 + 2] < 0)
            {
                int color;
                int r = Images.range(0, 100);
                if(r < 33)
                    color = 0x7C8064;
                else
                if(r < 66)
                    color = 0x4D503E;
                else
                    color = 0x27281F;
                dots[offset + i * 3] = color;
                dots[offset + i * 3 + 1] = stage + Images.range(-24, 24);
                dots[offset + i * 3 + 2] = screenH;
            }
        }
    }

    public static void initDots(int x, int y, int screenH)
    {
        if(dots == null)
            dots = new int[63];
        for(int k = 0; k < 20; k++)
        {
            int color;
            // The thresholds 33 and 66 split the roll into three roughly equal shares, one per
            // colour.
            int r = Images.range(0, 100);
            if(r < 33)
                color = 0x7C8064;
            else
            if(r < 66)
                color = 0x4D503E;
            else
                color = 0x27281F;
            int offset = 3;
            dots[offset + k * 3] = color;
            dots[offset + k * 3 + 1] = x + Images.range(-24, 24);
            // Starting heights are spread over the screen so that dots do not all respawn on the
            // same tick.
            dots[offset + k * 3 + 2] = Images.range(0, screenH + 0);
        }

    }

    public static void drawDots(Painter g, int screenW)
    {
        int offset = 3;
        for(int i = 0; i < 20; i++)
        {
            g.setColor(dots[offset + i * 3]);
            // Start and end points match, so each dot is one pixel, shifted right by screenW.
            g.drawLine(dots[offset + i * 3 + 1] + screenW, dots[offset + i * 3 + 2], dots[offset + i * 3 + 1] + screenW, dots[offset + i * 3 + 2]);
        }

    }

    public static void initRings(int cx, int cy, int w, int h, int ringRadius)
    {
        centerX = cx;
        centerY = cy;
        offset = 0;
        arcWidth = 48;
        arcHeight = 24;
        fadeStep = 36;
    }

    /**
     * fadeStep falls by 3 on each call, so starting from 36 the twelfth call returns 0. By then
     * offset has dropped by 36 + 33 + ... + 3 = 234 and arcWidth has reached 48 + 198 = 246.
     */
    public static int updateRings()
    {
        offset -= fadeStep;
        fadeStep -= 3;
        arcWidth += fadeStep;
        arcHeight += fadeStep / 2;
        if(fadeStep <= 0)
            return 0;
        return -1;
    }

    public static void drawRings(Painter g)
    {
        g.darken(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(0xA9A9A9);
        // As offset goes negative, the left shape moves right and the right shape moves left.
        g.fillArc(centerX - offset - arcWidth, centerY - arcHeight / 2, arcWidth, arcHeight, 270, 180);
        g.fillArc(centerX + offset, centerY - arcHeight / 2, arcWidth, arcHeight, 90, 180);
        // Nine more copies, each stepped one pixel toward the middle, thicken the arcs.
        for(int i = 1; i < 10; i++)
        {
            g.fillArc(centerX - offset - arcWidth + i, centerY - arcHeight / 2, arcWidth, arcHeight, 270, 180);
            g.fillArc(centerX + offset - i, centerY - arcHeight / 2, arcWidth, arcHeight, 90, 180);
        }

        // Inner half-size arcs are drawn only while fadeStep > 6, which holds for the first nine
        // updateRings calls.
        if(fadeStep > 6)
        {
            for(int i = 1; i < 4; i++)
            {
                g.fillArc((centerX - offset / 2) - arcWidth / 2 + i, centerY - arcHeight / 4, arcWidth / 2, arcHeight / 2, 270, 180);
                g.fillArc((centerX + offset / 2) - i, centerY - arcHeight / 4, arcWidth / 2, arcHeight / 2, 90, 180);
            }

        }
    }

    public static void initSparks(int x, int y, int screenW, int screenH)
    {
        if(sparks == null)
            sparks = new int[100][7];
        // updateSparks counts this down through several phases.
        frameCount = 28;
        // Shifting left by 16 stores the origin in 16.16 fixed point.
        originX = x << 16;
        originY = y << 16;
        for(int i = sparks.length - 1; i >= 0; i--)
        {
            sparks[i][0] = Images.range(-1, -28);
            sparks[i][1] = originX;
            sparks[i][2] = originY;
            // Horizontal direction lies between -1.0 and 1.0 in fixed point, and vertical
            // direction is zero or upward.
            sparks[i][3] = Images.range(-65536, 65536);
            sparks[i][4] = -Images.range(0, 65536);
            // The starting multiplier scales with screen width; 240 gives (8 + 1) * 28 / 5 = 50.
            sparks[i][6] = (screenW / 28 + 1) * 28 / 5;
            sparks[i][5] = Images.range(2, 3);
        }

    }

    public static int updateSparks()
    {
        frameCount--;
        if(frameCount < -77)
        {
            frameCount = 0;
            return 0;
        }
        for(int i = sparks.length - 1; i >= 0; i--)
        {
            // Position moves before the multiplier changes, so this tick uses the previous
            // multiplier.
            sparks[i][1] += sparks[i][3] * sparks[i][6];
            sparks[i][2] += sparks[i][4] * sparks[i][6];
            // Phases: above 2 the speed drops by 40% per tick (50, 30, 18...); from 2 down to -69
            // it drifts at 1; at -70 it resets to 7 and then grows by 60% per tick. The -70 checks
            // come first because the <= 2 branch would also match them.
            if(frameCount == -70)
                sparks[i][6] = 7;
            else
            if(frameCount < -70)
                sparks[i][6] += (sparks[i][6] * 60) / 100;
            else
            if(frameCount <= 2)
                sparks[i][6] = 1;
            else
                sparks[i][6] -= (sparks[i][6] * 40) / 100;
        }

        // Returns 1 on the twenty-eighth call, as the fast phase ends, and returns 0 about 78
        // calls later, when the reset above fires.
        if(frameCount == 0)
            return 1;
        return -1;
    }

    public static void drawSparks(Painter g)
    {
        g.setColor(0xffffff);
        for(int i = sparks.length - 1; i >= 0; i--)
        {
            // The delay counts up once per draw call, not once per update, so sparks appear
            // staggered.
            sparks[i][0]++;
            if(sparks[i][0] < 0)
                continue;
            // A multiplier of 0 to 2 draws a square of size [5]; any other value draws a
            // two-pixel-wide streak.
            if(sparks[i][6] <= 2 && sparks[i][6] >= 0)
            {
                g.fillRect(sparks[i][1] >> 16, sparks[i][2] >> 16, sparks[i][5], sparks[i][5]);
                continue;
            }
            // Streak length is direction times multiplier; 0.5 (32768) times 50 gives 1638400 >>
            // 16 = 25 pixels.
            int ex = (sparks[i][1] >> 16) + ((sparks[i][3] * sparks[i][6]) >> 16);
            int ey = (sparks[i][2] >> 16) + ((sparks[i][4] * sparks[i][6]) >> 16);
            g.drawLine(sparks[i][1] >> 16, sparks[i][2] >> 16, ex, ey);
            g.drawLine((sparks[i][1] >> 16) + 1, sparks[i][2] >> 16, ex + 1, ey);
        }

    }
}
