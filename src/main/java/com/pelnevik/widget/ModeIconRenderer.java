/*
 * Draws square icons for lighting modes, function buttons and chaser effects onto a Canvas, using
 * one shared Paint and Path plus drawables fetched by name from an ImageCache. setPadding supplies
 * the inset, and layout turns the available width and height into a square size and the geometry
 * every draw method reads: bounds, ring and dot radii, stripe gaps and the beam rectangle that
 * chaser drawing rotates about the centre. Before layout has run, all of that geometry is zero.
 * drawEffect sends an effect id to one drawing routine, which reads its colours from the supplied
 * ColorModel array; drawFunctionIcon and drawIcon only draw drawables from iconLoader.
 */
package com.pelnevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.pelnevik.app.library.bluetooth.MasterBrightness;
import com.pelnevik.app.library.color.ChaserConfig;
import com.pelnevik.app.library.color.ColorModel;

public class ModeIconRenderer {

    /**
     * Reused by drawStripe, which resets it before building each quadrilateral.
     */
    private final Path path = new Path();
    /**
     * Shared by every draw method, so colour, alpha, filter, shader and stroke width set by one
     * routine stay on it until another routine changes them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Left and top padding from setPadding; drawn coordinates are shifted by these.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Right and bottom padding, subtracted from the available width and height in layout.
     */
    private int padRight = 0;
    private int padBottom = 0;
    /**
     * Half of size; the icon centre is at (radius + offsetX, radius + offsetY).
     */
    private float radius = 0;
    private float gap = 0;
    /**
     * dotRadius, margin and gap are all set to size / 8 in layout; the ring left by the pie and
     * lamp routines is 2 * dotRadius wide.
     */
    private float dotRadius = 0;
    private float margin = 0;
    /**
     * Compared with size in layout to decide whether the derived geometry is recomputed.
     */
    private float lastSize = 0;
    private float size = 0;
    /**
     * Offsets from the centre to a point 30 degrees off the vertical axis on the circle of radius
     * radius - dotRadius.
     */
    private float dotDx = 0;
    private float dotDy = 0;

    private ImageCache iconLoader;

    /**
     * Absolute rect of the mode icon.
     */
    private final RectF bounds = new RectF();

    /**
     * Coordinates for a chaser beam icon
     */
    private float beamLeft, beamTop, beamRight, beamBottom, beamSpacing;

    /**
     * Center of the chaser icon
     */
    private float centerX, centerY;

    /**
     * Bottom edge of the flash drawable
     */
    private float flashBottom;

    /**
     * The Context is used only to create the ImageCache; layout must still run before drawing.
     */
    public ModeIconRenderer(Context ctx) {
        iconLoader = new ImageCache(ctx);
    }

    /**
     * Example: w = 200, h = 240 with padding 10 on every side gives size = min(180, 220) = 180,
     * radius = 90 and dotRadius = margin = gap = 22.5.
     */
    public void layout(int w, int h) {
        size = Math.min(w - offsetX - padRight, h - offsetY - padBottom);
        if (size != lastSize) {
            iconLoader.setTargetArea((int) size, (int) size, offsetX, offsetY);
            radius = size / 2;
            dotRadius = margin = gap = size / 8;
            bounds.left = offsetX;
            bounds.top = offsetY;
            bounds.right = size + offsetX;
            bounds.bottom = size + offsetY;
            // With size 180, dotDx = 67.5 * sin 30° = 33.75 and dotDy = 67.5 * cos 30° ≈ 58.46.
            dotDx = (float) ((size / 2 - dotRadius) * Math.sin(Math.PI / 6));
            dotDy = (float) ((size / 2 - dotRadius) * Math.cos(Math.PI / 6));
            // The beam rectangle is given as fractions of size near the top edge of the square;
            // with size 180, beamLeft = 57.24 and beamSpacing ≈ 7.92 before the offsets are added.
            beamLeft = size * 0.318f;
            beamTop = size * 0.005f;
            beamBottom = size * 0.243f;
            beamSpacing = size * 0.044f;
            beamLeft += offsetX;
            beamTop += offsetY;
            beamBottom += offsetY;
            // beamRight spans eight spacings from the unrounded beamLeft, because the rounding
            // comes later; in the example it is 67.24 + 63.36 = 130.6.
            beamRight = beamLeft + 8 * beamSpacing;
            // Pivot for every canvas rotation in the chaser drawing.
            centerX = offsetX + size / 2;
            centerY = offsetY + size / 2;
            // A plain fraction of size, used as the bottom of the flash drawable's bounds; with
            // size 180 it is 81.
            flashBottom = size * 0.45f;

            // Snaps the beam rectangle to whole pixels: the example gives beamLeft 68, beamRight
            // 130, beamTop 11 and beamBottom 54, so the later int casts change nothing.
            beamLeft = (float) Math.ceil(beamLeft);
            beamRight = (float) Math.floor(beamRight);
            beamTop = (float) Math.ceil(beamTop);
            beamBottom = (float) Math.ceil(beamBottom);
        }
    }

    /**
     * Draws the named drawable without setting its bounds here.
     */
    public void drawIcon(Canvas canvas, String icon) {
        drawNamedIcon(canvas, icon);
    }

    /**
     * Ids 1 to 4 each select one drawable and any other id draws nothing; for id 2 the drawable is
     * chosen from MasterBrightness.isBlackout() at draw time.
     */
    public void drawFunctionIcon(Canvas canvas, int id) {
        switch (id) {
            case 1: {
                iconLoader.getScaledDrawable("bpm_function_icon", 0.7f)
                        .draw(canvas);
                break;
            }
            case 2: {
                if (MasterBrightness.isBlackout()) {
                    iconLoader.getScaledDrawable(
                            "blackout_active_function_icon", 1f).draw(canvas);
                } else {
                    iconLoader.getScaledDrawable(
                            "blackout_inactive_function_icon", 1f).draw(canvas);
                }
                break;
            }
            case 3: {
                drawNamedIcon(canvas, "direct_control_function_icon");
                break;
            }
            case 4: {
                iconLoader.getScaledDrawable("flash", 0.7f).draw(canvas);
                break;
            }
        }
    }

    /**
     * 0 to 3 draw one to four colour rows, 4 to 7 the beam grid with one to four colours per
     * column, 8 to 12 lamp ring variants, 13 to 16 pies, rainbow and fire, and ids from 101 upward
     * chaser icons. Unknown ids draw nothing.
     */
    public void drawEffect(Canvas canvas, int currentIconId, ColorModel[] colors,
                           int chaserConfig, boolean isMove, boolean fullColor) {
        switch (currentIconId) {
            case 0: {
                drawRows(canvas, colors, 1);
                break;
            }
            case 1: {
                drawRows(canvas, colors, 2);
                break;
            }
            case 2: {
                drawRows(canvas, colors, 3);
                break;
            }
            case 3: {
                drawRows(canvas, colors, 4);
                break;
            }
            case 4: {
                drawBeamGrid(canvas, colors, 1);
                break;
            }
            case 5: {
                drawBeamGrid(canvas, colors, 2);
                break;
            }
            case 6: {
                drawBeamGrid(canvas, colors, 3);
                break;
            }
            case 7: {
                drawBeamGrid(canvas, colors, 4);
                break;
            }
            case 8: {
                drawLampRing(canvas, colors, 0, false, false);
                break;
            }
            case 9: {
                drawLampRing(canvas, colors, 0, true, false);
                break;
            }
            case 10: {
                drawLampRing(canvas, colors, 0, true, true);
                break;
            }
            case 11: {
                drawLampRing(canvas, colors, 1, false, false);
                break;
            }
            case 12: {
                drawLampRing(canvas, colors, 2, false, false);
                break;
            }
            case 13: {
                drawQuadPie(canvas, colors);
                break;
            }
            case 14: {
                drawDuoPie(canvas, colors);
                break;
            }
            case 15: {
                drawRainbow(canvas);
                break;
            }
            case 16: {
                drawFire(canvas, colors);
                break;
            }
            case 101: {
                drawChaser(canvas, colors, 1, false, chaserConfig);
                break;
            }
            case 102: {
                drawChaser(canvas, colors, 2, false, chaserConfig);
                break;
            }
            case 104: {
                drawChaser(canvas, colors, 4, false, chaserConfig);
                break;
            }
            // All three ids draw the same moving four-beam chaser.
            case 121:
            case 122:
            case 123: {
                drawChaser(canvas, colors, 4, true, chaserConfig);
                break;
            }
            // Lays a half-transparent square of colors[0] under the moving chaser; alpha goes back
            // to 255 afterwards so later draws through the shared paint are opaque.
            case 141:
            case 143: {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colors[0].getColor());
                paint.setAlpha(128);
                canvas.drawRect(bounds, paint);
                paint.setAlpha(255);
                paint.setColor(Color.BLACK);
                drawChaser(canvas, colors, 4, true, chaserConfig);
                break;
            }
            default:
                break;
        }
    }

    private void drawNamedIcon(Canvas canvas, String id) {
        iconLoader.getDrawable(id).draw(canvas);
    }

    private void drawRainbow(Canvas canvas) {
        iconLoader.getDrawable("rainbow").draw(canvas);
    }

    private void drawFire(Canvas canvas, ColorModel[] colors) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors[0].getColor());
        // A full 360° sweep with useCenter fills the whole disc inside bounds.
        canvas.drawArc(bounds, 0, 360, true, paint);
        Drawable icon = iconLoader.getScaledDrawable("fire", 0.525f);
        // Multiplying by black zeroes the drawable's RGB and adding colors[1] replaces it, so the
        // fire takes exactly colors[1] while its alpha shape is kept.
        icon.setColorFilter(new LightingColorFilter(Color.BLACK, colors[1]
                .getColor()));
        icon.draw(canvas);
    }

    /**
     * The first pass fills the disc with colors[0]; the second starts at 180° and sweeps 180°,
     * which with Canvas angles running clockwise from the positive x axis covers the top half with
     * colors[1].
     */
    private void drawDuoPie(Canvas canvas, ColorModel[] colors) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 2; ++i) {
            paint.setColor(colors[i].getColor());
            canvas.drawArc(bounds, i * 180, 360 - i * 180, true, paint);
        }
        // Dots at the left and right ends of the ring, both in colors[1], round off the seam
        // between the halves.
        paint.setColor(colors[1].getColor());
        canvas.drawCircle(dotRadius + offsetX, radius + offsetY, dotRadius,
                paint);
        canvas.drawCircle(size - dotRadius + offsetX, radius + offsetY,
                dotRadius, paint);
        // A black disc of radius - 2 * dotRadius leaves the ring; with size 180 the inner radius
        // is 45.
        paint.setColor(Color.BLACK);
        canvas.drawCircle(radius + offsetX, radius + offsetY, radius - 2
                * dotRadius, paint);
    }

    private void drawQuadPie(Canvas canvas, ColorModel[] colors) {
        paint.setStyle(Paint.Style.FILL);
        // Each pass starts 90° later and sweeps to 360°, overwriting the later sectors, so
        // colors[0] stays in 0–90° (bottom right), colors[1] in 90–180°, colors[2] in 180–270° and
        // colors[3] in 270–360°. Needs four colours.
        for (int i = 0; i < 4; ++i) {
            paint.setColor(colors[i].getColor());
            canvas.drawArc(bounds, i * 90, 360 - i * 90, true, paint);
        }
        // One dot per colour, at the bottom, left, top and right of the ring.
        paint.setColor(colors[0].getColor());
        canvas.drawCircle(radius + offsetX, size - dotRadius + offsetY,
                dotRadius, paint);
        paint.setColor(colors[1].getColor());
        canvas.drawCircle(dotRadius + offsetX, radius + offsetY, dotRadius,
                paint);
        paint.setColor(colors[2].getColor());
        canvas.drawCircle(radius + offsetX, dotRadius + offsetY, dotRadius,
                paint);
        paint.setColor(colors[3].getColor());
        canvas.drawCircle(size - dotRadius + offsetX, radius + offsetY,
                dotRadius, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(radius + offsetX, radius + offsetY, radius - 2
                * dotRadius, paint);
    }

    /**
     * Needs colors[0] to colors[2]: colors[0] is the ring, colors[1] the centre dots and colors[2]
     * the sectors. When numTubes is above zero, frontTube and reflector are not read.
     */
    private void drawLampRing(Canvas canvas, ColorModel[] colors,
                              int numTubes, boolean frontTube, boolean reflector) {
        paint.setStyle(Paint.Style.FILL);
        // Ring
        paint.setColor(colors[0].getColor());
        canvas.drawArc(bounds, 0, 360, true, paint);
        // Top sector from 240° to 300°, centred on straight up; the two colors[2] dots sit at its
        // ends, 30° either side of vertical via dotDx and dotDy, rounding it off on the ring.
        if (numTubes > 0) {
            paint.setColor(colors[2].getColor());
            canvas.drawArc(bounds, 240, 60, true, paint);
            canvas.drawCircle(radius + dotDx + offsetX, radius - dotDy
                    + offsetY, dotRadius, paint);
            canvas.drawCircle(radius - dotDx + offsetX, radius - dotDy
                    + offsetY, dotRadius, paint);
            paint.setColor(colors[1].getColor());
            canvas.drawCircle(radius + offsetX, dotRadius + offsetY,
                    dotRadius, paint);
            // A second tube mirrors the first onto the bottom sector, 60° to 120°, with its own
            // centre dot.
            if (numTubes > 1) {
                paint.setColor(colors[2].getColor());
                canvas.drawArc(bounds, 60, 60, true, paint);
                canvas.drawCircle(radius + dotDx + offsetX, radius + dotDy
                        + offsetY, dotRadius, paint);
                canvas.drawCircle(radius - dotDx + offsetX, radius + dotDy
                        + offsetY, dotRadius, paint);
                paint.setColor(colors[1].getColor());
                canvas.drawCircle(radius + offsetX, size - dotRadius + offsetY,
                        dotRadius, paint);
            }
        } else {
            paint.setColor(colors[1].getColor());
            canvas.drawCircle(radius + offsetX, dotRadius + offsetY, dotRadius,
                    paint);
            // frontTube adds a bottom dot, in colors[2] when reflector is set and colors[1]
            // otherwise; reflector without frontTube changes nothing.
            if (frontTube) {
                if (reflector) {
                    paint.setColor(colors[2].getColor());
                } else {
                    paint.setColor(colors[1].getColor());
                }
                canvas.drawCircle(radius + offsetX, size - dotRadius + offsetY,
                        dotRadius, paint);
            }
        }
        paint.setColor(Color.BLACK);
        canvas.drawCircle(radius + offsetX, radius + offsetY, radius - 2
                * dotRadius, paint);
    }

    /**
     * Brightness filters applied to the four columns of the beam grid,
     * darkest first.
     */
    private static final LightingColorFilter colorFilters[] = {
            new LightingColorFilter(0xFF444444, 0x00000000),
            new LightingColorFilter(0xFF888888, 0x00000000),
            new LightingColorFilter(0xFFCCCCCC, 0x00000000),
            new LightingColorFilter(0xFFFFFFFF, 0x00000000), };

    /**
     * Renders colours in a 4-column matrix, taking colours from the end of the
     * array.
     */
    private void drawBeamGrid(Canvas canvas, ColorModel[] colors, int numColors) {

        // Rows are the inner loop, so later rows of a column are drawn over earlier ones. The
        // index (row * 3 + column) % 4 is counted back from the end of colors, so colors needs at
        // least four entries. Example: numColors 2, column 1, row 1 gives 4 % 4 = 0, the last
        // colour; column 0, row 1 gives 3, the fourth from the end.
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < numColors; row++) {
                int index = row * 3 + column;
                index = index % 4;
                index = colors.length - index - 1;
                int color = colors[index].getColor();
                drawStripe(canvas, color, column, numColors, row);
            }
        }
    }

    /**
     * Row c of column col is a quadrilateral whose left edge, at x = col * gap, runs from bottom
     * to the square's bottom, and whose right edge runs from top to size - margin; each column
     * starts gap further right. Example with size 180, margin 22.5, numColors 2: row 0 has top
     * 22.5 and bottom 0, row 1 has both at 90.
     */
    private void drawStripe(Canvas canvas, int color, int col, int numColors, int c) {
        // colorFilters is indexed by column, so col must be 0 to 3.
        LightingColorFilter colorFilter = colorFilters[col];
        float top = margin + (size - 2 * margin) / numColors * c;
        float bottom = size / numColors * c;

        path.reset();
        path.moveTo(col * gap + offsetX, bottom + offsetY);
        path.lineTo(size - gap * (3 - col) + padRight, top + offsetY);
        path.lineTo(size - gap * (3 - col) + padRight, size - margin + offsetY);
        path.lineTo(col * gap + offsetX, size + offsetY);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        paint.setColorFilter(colorFilter);
        canvas.drawPath(path, paint);
        // Cleared so the filter does not tint later draws through the shared paint.
        paint.setColorFilter(null);
    }

    /**
     * Each row runs from its top to the bottom of the square, so later rows cover the lower part
     * of earlier ones and each visible band is size / rows tall; size 180 with 4 rows gives tops
     * 0, 45, 90 and 135. Needs at least rows colours.
     */
    private void drawRows(Canvas canvas, ColorModel[] colors, int rows) {
        final float middle = size / rows;
        for (int c = 0; c < rows; ++c) {
            int color = colors[c].getColor();
            drawRow(canvas, color, middle * c);
        }
    }

    private void drawRow(Canvas canvas, int color, float top) {
        fillRect(offsetX, top + offsetY, size + offsetX, size + offsetY, canvas, color);
    }

    private void fillRect(float left, float top, float right, float bottom,
                          Canvas canvas, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Read by layout when computing size; draw calls use the offsets directly.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        this.offsetX = left;
        this.offsetY = top;
        this.padRight = right;
        this.padBottom = bottom;
    }

    /**
     * Decodes config on every call, picks which beams exist and the matching beam drawable, then
     * draws either that drawable with flash overlays (colour mode 0) or coloured beams through
     * drawBeams, and finally the dancer and lamp drawables.
     */
    private void drawChaser(Canvas canvas, ColorModel[] colors, int beamNum,
                            boolean moving, int config) {

        ChaserConfig chaserConfig = new ChaserConfig(config);

        // Branches below clear entries according to getBeamCount; only drawBeams reads this array.
        boolean[] beamPresent = {true, true, true, true};

        Drawable chasers = null;

        // A beamNum other than 1, 2 or 4 leaves chasers null, which the check below skips.
        if (beamNum == 1) {
            chasers = iconLoader.getScaledDrawable("chaser_one_beam", 1f);
        } else if (beamNum == 2) {
            if (chaserConfig.getBeamCount() >= 2) {
                // Only the first beam pair is shown.
                beamPresent[1] = false;
                chasers = iconLoader.getScaledDrawable("chaser_one_beam", 1f);
            } else {
                chasers = iconLoader.getScaledDrawable("chaser_two_beams", 1f);
            }
        } else if (beamNum == 4) {
            if (chaserConfig.getBeamCount() == 2) {
                // Only beams 0 and 2 are shown.
                beamPresent[1] = false;
                beamPresent[3] = false;
                chasers = iconLoader.getScaledDrawable("chaser_02_beams", 1f);
            } else if (chaserConfig.getBeamCount() == 3) {
                // Beams 0 to 2 are shown.
                beamPresent[3] = false;
                chasers = iconLoader.getScaledDrawable("chaser_012_beams", 1f);
            } else {
                chasers = iconLoader.getScaledDrawable("chaser_four_beams", 1f);
            }
        }

        if (chaserConfig.getColorMode() == 0) {
            if (chasers != null) {
                chasers.draw(canvas);
            }
            // The -45° turn moves the beam rectangle onto one diagonal and the further 180° puts
            // the second flash on the opposite one; restore undoes both.
            canvas.save();
            canvas.rotate(-45f, centerX, centerY);

            if (chaserConfig.getFlashMode() != 0) {
                Drawable drawable = iconLoader.getScaledDrawable("flash", 1f);
                // NOTE: beamRight is already floored, but will be floored
                // again. This is okay.
                drawable.setBounds((int) beamLeft, (int) beamTop, (int) beamRight,
                        (int) flashBottom);
                drawable.draw(canvas);
            }

            canvas.rotate(180f, centerX, centerY);

            if (chaserConfig.getFlashMode() != 0) {
                Drawable drawable = iconLoader.getScaledDrawable("flash", 1f);
                drawable.setBounds((int) beamLeft, (int) beamTop, (int) beamRight,
                        (int) flashBottom);
                drawable.draw(canvas);
            }

            canvas.restore();

        } else {
            drawBeams(canvas, colors, beamNum, moving, chaserConfig, beamPresent);
        }

        // Dancer and lamps are drawn last so they cover beams and flashes. moving wins over
        // beamNum when choosing the lamp drawable, and any beamNum other than 1 or 2 uses the
        // four-lamp one.
        Drawable icon = iconLoader.getScaledDrawable("chaser_dancer", 0.7f);
        icon.draw(canvas);

        if (moving) {
            iconLoader.getScaledDrawable("chaser_moving", 1f).draw(canvas);
        } else if (beamNum == 1) {
            iconLoader.getScaledDrawable("chaser_one_lamp", 1f).draw(canvas);
        } else if (beamNum == 2) {
            iconLoader.getScaledDrawable("chaser_two_lamps", 1f).draw(
                    canvas);
        } else {
            iconLoader.getScaledDrawable(
                    "chaser_four_lamps", 1f).draw(canvas);
        }

    }

    /**
     * Each beam is a thick line in the beam rectangle, placed on a diagonal by rotating the canvas
     * about the centre; reads colors[0] to colors[3].
     */
    private void drawBeams(Canvas canvas, ColorModel[] colors, int beamNum, boolean moving, ChaserConfig config, boolean [] beamPresent) {
        LinearGradient[] gradients = {null, null, null, null};

        // A moving chaser always uses the four-beam layout.
        if (moving) {
            beamNum = 4;
        }

        if (beamNum == 1) {
            if (beamPresent[0]) {
                // Four stripes at beamLeft plus 1, 3, 5 and 7 spacings; with beamLeft 68 and
                // spacing 7.92 their centres are about 75.9, 91.8, 107.6 and 123.4. Centres are 2
                // * beamSpacing apart and the stroke is 1 px wider, so neighbours overlap.
                paint.setStrokeWidth(2 * beamSpacing + 1f);
                final float end = beamBottom;

                canvas.save();
                canvas.rotate(-45f, centerX, centerY);

                float left = beamLeft;
                final float top = beamTop;
                left += beamSpacing;
                paint.setShader(gradients[0]);
                paint.setColor(colors[0].getColor());
                canvas.drawLine(left, top, (float) Math.floor(left), end, paint);

                left += 2 * beamSpacing;
                paint.setShader(gradients[1]);
                paint.setColor(colors[1].getColor());
                canvas.drawLine(left, top, (float) Math.floor(left), end, paint);

                left += 2 * beamSpacing;
                paint.setShader(gradients[2]);
                paint.setColor(colors[2].getColor());
                canvas.drawLine(left, top, (float) Math.floor(left), end, paint);

                left += 2 * beamSpacing;
                paint.setShader(gradients[3]);
                paint.setColor(colors[3].getColor());
                canvas.drawLine(left, top, (float) Math.floor(left), end, paint);

                canvas.restore();
            }
        } else if (beamNum == 2) {
            // Stripes 4 * beamSpacing + 1 wide at 2 and 6 spacings from beamLeft; only this first
            // pair gets a flash.
            paint.setStrokeWidth(4 * beamSpacing + 1f);
            canvas.save();
            canvas.rotate(-45f, centerX, centerY);

            final float top = beamTop;
            final float bottom = beamBottom;
            float left = beamLeft + 2 * beamSpacing;
            if (beamPresent[0]) {
                paint.setShader(gradients[0]);
                paint.setColor(colors[0].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
                left += 4 * beamSpacing;
                paint.setShader(gradients[1]);
                paint.setColor(colors[1].getColor());
                canvas.drawLine(left, top, left, bottom, paint);

                if (config.getFlashMode() != 0) {
                    Drawable drawable = iconLoader.getScaledDrawable("flash", 1f);
                    // NOTE: beamRight is already floored, but will be floored
                    // again. This is okay.
                    drawable.setBounds((int) beamLeft, (int) beamTop,
                            (int) beamRight, (int) flashBottom);
                    drawable.draw(canvas);
                }
            }

            // Applied even when beamPresent[0] is false, so the second pair always lands on the
            // next diagonal.
            canvas.rotate(90f, centerX, centerY);

            left = beamLeft + 2 * beamSpacing;
            if (beamPresent[1]) {
                paint.setShader(gradients[2]);
                paint.setColor(colors[2].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
                left += 4 * beamSpacing;
                paint.setShader(gradients[3]);
                paint.setColor(colors[3].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
            }
            canvas.restore();
        } else if (beamNum == 4) {

            // One stripe per diagonal centred at beamLeft + 4 * beamSpacing; in the example it is
            // about 64.4 px wide around x ≈ 99.7, near centerX, so it covers the beam rectangle.
            // Beam i uses colors[i], and each 90° turn moves to the next diagonal.
            paint.setStrokeWidth(8 * beamSpacing + 1f);
            canvas.save();
            canvas.rotate(-45f, centerX, centerY);

            final float top = beamTop;
            final float bottom = beamBottom;
            float left = beamLeft + 4 * beamSpacing;
            paint.setShader(gradients[0]);
            paint.setColor(colors[0].getColor());
            if (beamPresent[0]) {
                canvas.drawLine(left, top, left, bottom, paint);
                // Flashes go on beams 0 and 2, which are 180° apart, matching the two flashes of
                // colour mode 0 in drawChaser.
                if (config.getFlashMode() != 0) {
                    Drawable drawable = iconLoader.getScaledDrawable("flash", 1f);
                    // NOTE: beamRight is already floored, but will be floored
                    // again. This is okay.
                    drawable.setBounds((int) beamLeft, (int) beamTop,
                            (int) beamRight, (int) flashBottom);
                    drawable.draw(canvas);
                }
            }

            canvas.rotate(90f, centerX, centerY);

            left = beamLeft + 4 * beamSpacing;
            if (beamPresent[1]) {
                paint.setShader(gradients[1]);
                paint.setColor(colors[1].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
            }

            canvas.rotate(90f, centerX, centerY);

            left = beamLeft + 4 * beamSpacing;
            if (beamPresent[2]) {
                paint.setShader(gradients[2]);
                paint.setColor(colors[2].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
                if (config.getFlashMode() != 0) {
                    Drawable drawable = iconLoader.getScaledDrawable("flash", 1f);
                    // NOTE: beamRight is already floored, but will be floored
                    // again. This is okay.
                    drawable.setBounds((int) beamLeft, (int) beamTop,
                            (int) beamRight, (int) flashBottom);
                    drawable.draw(canvas);
                }
            }

            canvas.rotate(90f, centerX, centerY);

            left = beamLeft + 4 * beamSpacing;
            if (beamPresent[3]) {
                paint.setShader(gradients[3]);
                paint.setColor(colors[3].getColor());
                canvas.drawLine(left, top, left, bottom, paint);
            }

            // Undoes the three 90° turns and the initial -45°.
            canvas.restore();
        }

    }

}
