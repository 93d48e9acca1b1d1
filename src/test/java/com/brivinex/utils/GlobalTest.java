/*
 * Checks that the leadership operator comes first with the others after it in table order, and
 * that an unknown id is refused by getOperatorOrder and gives null from getOperatorName.
 */
package com.brivinex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GlobalTest {

    @Test
    public void operatorOrderPutsLeadershipOperatorFirst() {
        assertArrayEquals(new int[]{2, 1, 3}, Global.getOperatorOrder(2));
        // For 3, the others keep their table order, 1 then 2.
        assertArrayEquals(new int[]{3, 1, 2}, Global.getOperatorOrder(3));
        assertEquals("Bluewave", Global.getOperatorName(2));
    }

    @Test
    public void unknownOperatorIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> Global.getOperatorOrder(9));
        assertNull(Global.getOperatorName(9));
    }
}
