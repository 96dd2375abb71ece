/*
 * Decides by backtracking whether a hand plus one added card, or plus one wildcard when the added
 * card is 0, splits into groups of three and exactly one pair. tryWin reads the first card of a
 * sorted cardList and tries pair, triplet and run, then the same shapes with the wildcard filling
 * a gap. Each successful try pushes the group it took onto stack, and rollBack pops it and returns
 * its cards and wildcard. pair_count, zhong_count and cardList are shared mutable state that the
 * tries and rollBack keep in step; after a successful tryWin, cardList is left empty with the
 * groups still on stack.
 */
package taurus.util;

import com.robot.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class WinCard {

    /**
     * 0 until a pair is taken, then 1; tryWin's success requires 1.
     */
    public int pair_count;
    public Stack<List<Integer>> stack;
    public List<Integer> cardList;
    /**
     * When true, the pair's rank (id % 100) must be 2, 5 or 8.
     */
    public boolean jiang = true;  
    /**
     * Wildcards not yet used; the constructor sets 1 when addCard is 0.
     */
    public int zhong_count;
    /**
     * Code written into groups in place of a wildcard; rollBack uses it to tell wildcard entries
     * from real cards.
     */
    public int zhongid = 0;

    private void push(List<Integer> val) {
        stack.push(val);
    }

    private void rollBack() {
        List<Integer> data = stack.pop();
        for (Integer t : data) {
            if (t == zhongid) {
                zhong_count++;
            } else {
                cardList.add(t);
            }
        }
        // Re-sorted because tryWin treats index 0 as the smallest card left.
        Collections.sort(cardList);
    }

    private boolean tryShunzi(int id) {
        int val = id % 100;

        // Rank above 7 cannot start a run: 107 gives 107 108 109, 108 is refused.
        if (val > 7) {
            return false;
        }

        if (Util.checkCard(id + 1, cardList) && Util.checkCard(id + 2, cardList)) {
            Util.removeCard(cardList, id, 1);
            Util.removeCard(cardList, id + 1, 1);
            Util.removeCard(cardList, id + 2, 1);
            List<Integer> li = Arrays.asList(id, id + 1, id + 2);
            push(li);
            return true;
        }
        return false;
    }

    private boolean tryKezi(int id) {
        if (Util.checkCardAndRomve(id, cardList, 3)) {
            List<Integer> li = Arrays.asList(id, id, id);
            push(li);
            return true;
        }
        return false;
    }

    private boolean tryPair(int id) {
        
        // Only one pair per hand.
        if (pair_count > 0) {
            return false;
        }
        int val = id % 100;
        // With jiang on, 102, 105 and 108 may pair, 104 may not.
        if (jiang && (val != 2 && val != 5 && val != 8)) {
            return false;
        }

        if (Util.checkCardAndRomve(id, cardList, 2)) {
            List<Integer> li = Arrays.asList(id, id);
            push(li);
            pair_count = 1;
            return true;
        }
        return false;
    }

    private boolean tryKezi1Zhong(int id) {
        if (zhong_count < 1) {
            return false;
        }
        // Two real copies plus a wildcard, e.g. 105 105 and the wildcard as a third 105.
        if (Util.checkCardAndRomve(id, cardList, 2)) {
            List<Integer> li = Arrays.asList(id, id, zhongid);
            zhong_count--;
            push(li);
            return true;
        }
        return false;
    }

    private boolean tryShunzi1Zhong(int id) {
        int val = id % 100;

        if (val > 8) {
            return false;
        }
        if (zhong_count < 1) {
            return false;
        }

        // Example: 103 with 104 present takes 103 104 and the wildcard stands for 105; otherwise
        // 103 with 105 present lets the wildcard stand for 104.
        if (Util.checkCard(id + 1, cardList)) //少一张id+2
        {
            Util.removeCard(cardList, id, 1);
            Util.removeCard(cardList, id + 1, 1);
            zhong_count--;
            List<Integer> li = Arrays.asList(id, id + 1, zhongid);
            push(li);

            return true;
        } else if (Util.checkCard(id + 2, cardList) && (id + 1) % 100 != 0) {
            Util.removeCard(cardList, id, 1);
            Util.removeCard(cardList, id + 2, 1);
            zhong_count--;
            List<Integer> li = Arrays.asList(id, zhongid, id + 2);
            push(li);
            return true;
        }

        return false;
    }

    private boolean tryPair1Zhong(int id) {
       
        if (pair_count > 0) {
            return false;
        }
        int val = id % 100;
        if (jiang && (val != 2 && val != 5 && val != 8)) {
            return false;
        }

        if (zhong_count < 1) {
            return false;
        }

        // id always comes from cardList.get(0) in tryWin, so one copy is present to remove.
        Util.removeCard(cardList, id, 1);
        List<Integer> li = Arrays.asList(id, zhongid);
        push(li);
        zhong_count--;
        pair_count = 1;
        return true;
    }

    public boolean tryWin() {
        // Every card was placed and a pair was among the groups.
        if (cardList.size() == 0 && pair_count == 1) {
            return true;
        }
        if (cardList.size() == 0) {
            return false;
        }

        // The smallest remaining card has to belong to some group, so only groups starting from it
        // are tried.
        int id = cardList.get(0);

        if (tryPair(id)) {
            if (tryWin()) {
                return true;
            }
            // rollBack does not touch pair_count, so it is reset here before the pair's cards are
            // returned.
            pair_count = 0;
            rollBack();
        }
        if (tryKezi(id)) {
            if (tryWin()) {
                return true;
            }
            rollBack();
        }
        if (tryShunzi(id)) {
            if (tryWin()) {
                return true;
            }
            rollBack();
        }

        if (tryKezi1Zhong(id)) {
            if (tryWin()) {
                return true;
            }
            rollBack();
        }
        if (tryShunzi1Zhong(id)) {
            if (tryWin()) {
                return true;
            }
            rollBack();
        }

        if (tryPair1Zhong(id)) {
            if (tryWin()) {
                return true;
            }
            pair_count = 0;
            rollBack();
        }

        return false;
    }
    
    
   public WinCard(List<Integer> cardInhand, int addCard){
       stack = new Stack<>();
       cardList = new ArrayList<>();
       cardList.addAll(cardInhand);
       // An addCard of 0 adds no card but grants one wildcard.
       if(addCard==0){
           zhongid = 0;
           zhong_count = 1;
       }else{
           cardList.add(addCard);
       }
       
       Collections.sort(cardList);    
   }

    public static void main(String[] args) {
        long time = System.currentTimeMillis();
        ArrayList<Integer> cardInhand = new ArrayList<>();
      
        cardInhand.add(207);
        cardInhand.add(207);
         cardInhand.add(202);
        cardInhand.add(202);
        cardInhand.add(202);
        cardInhand.add(109);
        cardInhand.add(109);
        cardInhand.add(109);
        cardInhand.add(104);
        cardInhand.add(104);
        cardInhand.add(102);
         cardInhand.add(102);
         cardInhand.add(102);
        // No wildcard is granted here, the only pair-sized holding is 207 with rank 7, and taking
        // 102 or 202 as the pair leaves a single, so the try rules give false.
        WinCard win = new WinCard(cardInhand,104);
        boolean c = win.tryWin();

        System.out.println(c);
        System.out.println(System.currentTimeMillis() - time);
    }
}
