/*
 * Turns dimension strings such as "12dp" or "50%" into pixel counts, and adds a few view helpers.
 * The parsers match the text with DIMENSION_UNIT_PATTERN, clamp negative numbers to zero, map the
 * unit through DimensionUnit.parse, and hand off to dimensionToPixels. dimensionToPixels then
 * picks a per-unit converter driven by DisplayMetrics. Unparsable text and unknown units are
 * logged and give back the caller's default. The helpers schedule invalidation across API levels,
 * hit-test in screen coordinates, check visibility with an override hook, and express one rect's
 * viewport relative to another.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.albevio.dexter.android.walsworth.collectionview.gesture.VisibilityOverrider;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiUtils {

    /**
     * Group 1 is a signed number with optional fractional parts, and group 3 is the unit letters
     * or "%". Surrounding whitespace is allowed, so " 12.5 dp " gives "12.5" and "dp".
     */
    public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)*)\\s*([a-zA-Z%]+)\\s*$");

    public static enum DimensionUnit {
        PX,
        DIP,
        DP,
        SP,
        PT,
        IN,
        MM,
        PERC;

        @SuppressLint("DefaultLocale")
        public static DimensionUnit parse(String unit) {
            // Lowercasing lets "DP" and "Px" match. Any other unit returns null, which callers
            // treat as unrecognized.
            unit = unit.toLowerCase();
            return (unit.equals("px")) ? PX :
                (unit.equals("dip")) ? DIP :
                    (unit.equals("dp")) ? DP :
                        (unit.equals("sp")) ? SP :
                            (unit.equals("pt")) ? PT :
                                (unit.equals("in")) ? IN :
                                    (unit.equals("mm")) ? MM :
                                        (unit.equals("%")) ? PERC :
                                            null;
        }
    }

    /**
     * Absolute-only variant. A percentage has no reference size here, so "%" is logged as an error
     * and the default is returned.
     */
    public static int dimensionalStringToPx(String dimension, int defaultVal, DisplayMetrics displayMetrics) {
        int px = defaultVal;

        if (dimension != null) {
            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);

            if (matcher.matches()) {
                // Negative values are clamped to zero, so "-4px" becomes 0 px.
                float value = Math.max(0, Float.valueOf(matcher.group(1)));
                DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());

                if (unit != null) {
                    if (unit.equals(DimensionUnit.PERC)) {
                        DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
                    }
                    else {
                        // The fullAmount of 0 is unused, because percentages never reach this
                        // call.
                        px = dimensionToPixels(displayMetrics, value, unit, 0);
                    }
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimension);
                }
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimension);
            }
        }

        return px;
    }

    /**
     * Relative variant: percentages are measured against fullAmount. For example, "25%" with
     * fullAmount 400 gives 100.
     */
    public static int dimensionalStringToPx(String dimension, int defaultVal, int fullAmount, DisplayMetrics displayMetrics) {
        int px = defaultVal;

        if (dimension != null) {
            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);

            if (matcher.matches()) {
                float value = Math.max(0, Float.valueOf(matcher.group(1)));
                DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());

                if (unit != null) {
                    px = dimensionToPixels(displayMetrics, value, unit, fullAmount);
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimension);
                }
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimension);
            }
        }

        return px;
    }

    public static int dimensionToPixels(DisplayMetrics displayMetrics, float value, DimensionUnit unit, int fullAmount) {
        int px = 0;

        // PT shares the DP and DIP conversion. PERC truncates toward zero through the int cast,
        // while the other units round. For example, 12.5% of 10 gives 1.25, which becomes 1.
        switch (unit) {
        case PX:
            px = Math.round(value);
            break;
        case DP:
        case DIP:
        case PT:
            px = dpToPx(displayMetrics, value);
            break;
        case SP:
            px = spToPx(displayMetrics, value);
            break;
        case IN:
            px = inToPx(displayMetrics, value);
            break;
        case MM:
            px = mmToPx(displayMetrics, value);
            break;
        case PERC:
            px = (int) (fullAmount * (value/100.0));
        }

        return px;
    }

    public static int dpToPx(DisplayMetrics displayMetrics, float value) {
        // DENSITY_DEFAULT is 160. For example, an xdpi of 320 gives a factor of 2.0, so 10 dp
        // becomes 20 px.
        float densityCorrectedDpi = displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(densityCorrectedDpi * value);
    }
    
    public static int inToPx(DisplayMetrics displayMetrics, float value) {
        // xdpi is physical pixels per inch along the x axis, so 2 in at 320 xdpi gives 640 px.
        return Math.round(displayMetrics.xdpi * value);
    }
    
    public static int mmToPx(DisplayMetrics displayMetrics, float mm) {
        // There are 25.4 mm per inch. For example, 320 xdpi gives about 12.6 px per mm, so 10 mm
        // becomes 126 px.
        return Math.round((float) (displayMetrics.xdpi / 25.4) * mm);
    }
    
    public static int spToPx(DisplayMetrics displayMetrics, float value) {
        // scaledDensity includes the user's font-size setting, so SP values grow with the system
        // text scale.
        return Math.round(displayMetrics.scaledDensity * value);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view) {
        // On API 16 and later the invalidate waits for the next animation frame. Both branches
        // only post, so either can be called off the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        }
        else {
            view.postInvalidate();
        }
    }
    
    public static boolean childViewHitTest(View child, float x, float y) {
        // The hit test is done in the screen coordinate system, not in the parent's coordinate system.
        Rect viewRect = new Rect();
        int[] viewScreenRect = new int[2];
        // x and y must be screen coordinates, not parent-relative ones. For example, a 50x30 child
        // at screen (100, 200) contains x in [100, 150) and y in [200, 230), because Rect.contains
        // treats the right and bottom edges as exclusive.
        child.getLocationOnScreen(viewScreenRect);
        int left = viewScreenRect[0];
        int right = left + child.getWidth();
        int top = viewScreenRect[1];
        int bottom = top + child.getHeight();
        viewRect.set(left, top, right, bottom);
        return viewRect.contains((int) x, (int) y);
    }

    /**
     * Because View#isShown() is checking too much information.  If my top-most parent is not visible
     * but I still want to know if my sibling or child is going to be drawn on screen, this is
     * the function to use.
     */
    public static boolean childViewVisibilityTest(View v) {
        // Only the view's own flag is read, never its ancestors'. A VisibilityOverrider can report
        // visible even while its flag is INVISIBLE or GONE.
        return v.getVisibility() == View.VISIBLE ||
                (v instanceof VisibilityOverrider && ((VisibilityOverrider)v).actingVisible());
    }

    /**
     * This function relatively compares two Rect based on their "visible" area.  For escample, it
     * finds the intersecting region of pViewport and cRect, then translates such intersecting regions
     * Rect to be relative to cRect.
     *
     * It results in
     * cRect:    (10, 10) - (60, 60)
     * pViewport (20, 20) - (40, 40)
     * cViewport (10, 10) - (30, 30)
     * and does not require cRect and pViewport to intersect.
     * @param cRect BOTTOM AND RIGHT EDGES ARE *EXCLUSIVE*
     * @param cViewport BOTTOM AND RIGHT EDGES ARE *EXCLUSIVE*
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect cRect, Rect pViewport, Rect cViewport) {
        // cViewport is the output rect, so a null one cannot be filled and is rejected. A null
        // parent viewport yields an empty rect.
        if (cViewport == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }

        if (pViewport == null) {
            cViewport.set(0, 0, 0, 0);
        }
        else {
            // setIntersect returns false and leaves cViewport untouched when the rects do not
            // overlap, which is why the else branch must zero it explicitly. On overlap, the
            // offset moves the intersection from the shared coordinate space into cRect's own
            // space, with cRect's top-left corner as the origin.
            if (cViewport.setIntersect(pViewport, cRect)) {
                cViewport.offset(-cRect.left, -cRect.top);
            }
            else {
                cViewport.set(0, 0, 0, 0);
            }
        }
    }
}
