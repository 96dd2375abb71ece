// Stand-in for the host program's card helpers: only the members this project calls.
package com.robot;

import java.util.Collections;
import java.util.List;

public final class Util {

    private Util() {
    }

    /** Removes up to n copies of card. */
    public static void removeCard(List<Integer> list, int card, int n) {
        for (int i = 0; i < n; i++) {
            if (!list.remove(Integer.valueOf(card))) {
                return;
            }
        }
    }

    public static boolean checkCard(int card, List<Integer> list) {
        return list.contains(card);
    }

    /** Removes n copies of card and returns true only when at least n are there. */
    public static boolean checkCardAndRomve(int card, List<Integer> list, int n) {
        if (Collections.frequency(list, card) < n) {
            return false;
        }
        removeCard(list, card, n);
        return true;
    }
}
