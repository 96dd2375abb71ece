/*
 * Checks the Changsha mahjong analysis in ChangShaSuanFaTest and TingPaiChecker by feeding in
 * hands and comparing the results, and it also runs the sample main methods. Cards are written as
 * suit hundreds plus rank, as the hand comments show: 1xx for 万, 2xx for 筒 and 3xx for 条. The hand
 * always goes in as the first list, and the tests pass laid-down melds in the second or third
 * list.
 */
package taurus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChangShaSuanFaRulesTest {

    static final List<Integer> NONE = List.of();
    // 234 567万, 123筒, 555条 and a single 8筒: waiting on 8筒 for a 258 pair
    static final List<Integer> WAITING = List.of(102, 103, 104, 105, 106, 107, 201, 202, 203, 305, 305, 305, 208);

    final ChangShaSuanFaTest suanfa = new ChangShaSuanFaTest();

    static ITArray cards(int... cards) {
        ITArray array = TArray.newInstance();
        for (int card : cards) {
            array.addInt(card);
        }
        return array;
    }

    @Test
    void aNormalWinNeedsA258Pair() {
        // Only 208 completes WAITING, by making the 208 pair, and checkDahu's 0 is the value the
        // tests expect when there is no big win.
        assertEquals(List.of(208), suanfa.handscardshifoutingpai(WAITING, NONE, NONE, NONE));
        // Keeps the four melds and swaps the single 208 for 207; a 7 cannot make the 258 pair, so
        // no card completes the hand.
        List<Integer> single7 = new ArrayList<>(WAITING.subList(0, 12));
        single7.add(207);
        assertEquals(NONE, suanfa.handscardshifoutingpai(single7, NONE, NONE, NONE));
        assertEquals(0, suanfa.checkDahu(WAITING, NONE, NONE, NONE));
    }

    @Test
    void bigWinsAreTheTripletsTheOneSuitAndTheSevenPairs() {
        List<Integer> triplets = List.of(101, 101, 101, 103, 103, 103, 205, 205, 205, 307, 307, 309, 309);
        // Neither 307 nor 309 is a 258 rank, yet both are expected waits: either card turns its
        // pair into a triplet and leaves the other pair as the pair.
        assertEquals(List.of(307, 309), suanfa.handscardshifoutingpai(triplets, NONE, NONE, NONE));
        assertEquals(1, suanfa.checkDahu(triplets, NONE, NONE, NONE));
        // Replacing the 101 triplet with a laid-down 101-102-103 chow loses the all-triplets win.
        assertEquals(0, suanfa.checkDahu(triplets.subList(3, 13), List.of(101, 102, 103), NONE, NONE));

        // laid-down melds count for the one suit: 123456789万 and a single 7万
        List<Integer> oneSuit = List.of(101, 102, 103, 104, 105, 106, 107, 108, 109, 107);
        assertEquals(2, suanfa.checkDahu(oneSuit, List.of(102, 103, 104), NONE, NONE));
        assertEquals(0, suanfa.checkDahu(oneSuit, List.of(202, 203, 204), NONE, NONE));
        // With 999万 laid down, 1万 wins as 11 234 567 789, 4万 as 123 44 567 789 and 7万 as 123 456
        // 77 789; the one-suit win needs no 258 pair.
        assertEquals(List.of(101, 104, 107), suanfa.handscardshifoutingpai(oneSuit, NONE, List.of(109, 109, 109), NONE));

        List<Integer> pairs = List.of(101, 101, 103, 103, 205, 205, 207, 207, 304, 304, 306, 306, 309);
        assertEquals(List.of(309), suanfa.handscardshifoutingpai(pairs, NONE, NONE, NONE));
        assertEquals(3, suanfa.checkDahu(pairs, NONE, NONE, NONE));
        // one card over: judged by the best discard
        List<Integer> pairsAndMore = new ArrayList<>(pairs);
        pairsAndMore.add(109);
        assertEquals(3, suanfa.checkDahu(pairsAndMore, NONE, NONE, NONE));
        // Each discard maps to the big-win wait it leaves. quyizhangTingPai takes only the hand
        // and finds no plain wait after any discard.
        assertEquals(Map.of(109, List.of(309), 309, List.of(109)), suanfa.quyizhangDahuTingPai(pairsAndMore, NONE, NONE, NONE));
        assertEquals(Map.of(), suanfa.quyizhangTingPai(pairsAndMore));
    }

    @Test
    void aClaimScoresOnlyWhenItBringsTheHandCloser() {
        List<Integer> oneShort = List.of(102, 103, 104, 105, 106, 107, 201, 202, 203, 305, 305, 208, 209);
        ITObject pong = suanfa.pingguPeng(false, 305, cards(305, 305), oneShort, 0, NONE, NONE, NONE, NONE, NONE);
        assertTrue(pong.getInt("score") > 100);
        // a hand heading for a big win claims only what keeps it on that way
        assertEquals(0, suanfa.pingguPeng(false, 305, cards(305, 305), oneShort, 2, NONE, NONE, NONE, NONE, NONE).size());

        // the chow leaves a wait on 7万 with four unseen, the pong one on 8筒 with three
        ITObject chow = suanfa.pingguChi(false, 204, cards(202, 203), oneShort, 0, NONE, NONE, NONE, NONE, NONE);
        // An empty object, of size 0, is how a claim not worth making comes back.
        ITObject nothing = suanfa.pingguChi(true, 204, cards(202, 203), WAITING, 5, NONE, NONE, NONE, NONE, NONE);
        assertEquals(0, nothing.size(), "a chow that breaks a waiting hand");
        // The test expects key 2, the chow, because its wait has four unseen cards against three
        // for the pong. It expects 0 when the only result is empty.
        assertEquals(2, suanfa.suanfen(Map.of(1, pong, 2, chow, 3, nothing)));
        assertEquals(0, suanfa.suanfen(Map.of(3, nothing)));
    }

    @Test
    void theDiscardKeepsTheWaitWithMostUnseenCardsElseAnIsolatedEdgeCard() {
        List<Integer> twoWays = new ArrayList<>(WAITING);
        twoWays.add(205);
        assertEquals("205", suanfa.outCardSuanFa(twoWays, NONE, NONE, NONE, NONE));
        // These three 208s plus the one in hand make all four 208s, so that wait has no unseen
        // cards and 208 is discarded instead.
        assertEquals("208", suanfa.outCardSuanFa(twoWays, NONE, NONE, NONE, List.of(208, 208, 208)));
        assertEquals(0, suanfa.getTingPainum(List.of(208), List.of(208, 208, 208, 208, 208)));

        List<Integer> scattered = List.of(101, 104, 107, 202, 205, 209, 303, 306, 102, 206, 305, 308, 301, 103);
        // 209 is the only 1 or 9 with no card of its own suit within two ranks: 101 has 102, 301
        // has 303, and neither 207 nor 208 is held.
        assertEquals("209", suanfa.outCardSuanFa(scattered, NONE, NONE, NONE, NONE));
        assertEquals("", suanfa.outCardSuanFa(NONE, NONE, NONE, NONE, NONE));
    }

    @Test
    void fourOfACardInA13Or14CardHandAreAllKept() {
        // 1111 23万, 555筒, 777条 and 8筒: waiting on 8筒, then won with it
        List<Integer> hand = new ArrayList<>(List.of(101, 101, 101, 101, 102, 103, 205, 205, 205, 307, 307, 307, 208));
        // The four 101s fit only as 111 plus 123, which leaves 208 single to wait on its pair.
        assertTrue(TingPaiChecker.checkTingPai(hand).isTingPai());
        hand.add(208);
        assertTrue(TingPaiChecker.checkTingPai(hand).isAlreadyHu());
    }

    @Test
    void theSampleHandsOfTheAnalysesPrintTheirResults() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Using UTF-8 for both writing and reading keeps the Chinese text intact whatever the
        // platform charset is. The finally block restores System.out even when a main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            WinCard.main(new String[0]);
            ChangshaWinSplitCard.main(new String[0]);
            TingPaiChecker.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("false"));
        assertTrue(text.contains("ww103"));
        assertTrue(text.contains("普通胡牌听牌: 3筒 6筒"));
    }
}
