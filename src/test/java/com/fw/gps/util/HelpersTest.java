/*
 * Checks DirectionUtil's icon and label choices at sector edges, and GeoDistance in metres.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;

import com.fw.gps.xinmai.chb.R;

import org.junit.Test;

public class HelpersTest {
    @Test
    public void directionIconAndLabelBySectorAndStatus() {
        // Icons change every 45° with sectors centred on their angles: 22 maps to 0, 23 to 45, 337
        // to 315, and 338 wraps back to 0. Statuses 0, 3 and 4 give offline icons, 1 gives
        // driving, and 2 and 5 give online.
        assertEquals(R.drawable.offline_0, DirectionUtil.getDirectionIcon(22, 0));
        assertEquals(R.drawable.offline_45, DirectionUtil.getDirectionIcon(23, 3));
        assertEquals(R.drawable.offline_315, DirectionUtil.getDirectionIcon(337, 4));
        assertEquals(R.drawable.offline_0, DirectionUtil.getDirectionIcon(338, 4));
        assertEquals(R.drawable.driving_180, DirectionUtil.getDirectionIcon(200, 1));
        assertEquals(R.drawable.online_270, DirectionUtil.getDirectionIcon(270, 2));
        assertEquals(R.drawable.online_90, DirectionUtil.getDirectionIcon(90, 5));
        assertEquals(R.string.course_N, DirectionUtil.getDirectionLabel(0));
        // Labels switch between 67 and 68, halfway to 90, so 67 is still EN and 68 is E.
        assertEquals(R.string.course_EN, DirectionUtil.getDirectionLabel(67));
        assertEquals(R.string.course_E, DirectionUtil.getDirectionLabel(68));
        assertEquals(R.string.course_WS, DirectionUtil.getDirectionLabel(247));
        assertEquals(R.string.course_WN, DirectionUtil.getDirectionLabel(300));
    }

    @Test
    public void distanceInMetres() {
        // one degree of longitude on the equator of a 6378.137 km sphere
        assertEquals(111319.49, GeoDistance.distance(0, 0, 0, 1), 0.01);
        // The same point gives exactly 0.
        assertEquals(0, GeoDistance.distance(22.5, 114.1, 22.5, 114.1), 0);
    }
}
