/*
 * Copies a list of card codes into a new ITArray of ints, keeping their order.
 */
package taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;

import java.util.List;

public class CardUtil {

    /**
     * The cards as an ITArray, in the same order.
     */
    public static ITArray maJiangToTArray(List<Integer> cards) {
        // A new array is made on every call, and the input list is only read.
        ITArray array = TArray.newInstance();
        for (Integer card : cards) {
            array.addInt(card);
        }
        return array;
    }
}
