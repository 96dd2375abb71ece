/*
 * Decides a Changsha mahjong robot's plays from its hand and melds. It works out which cards it
 * waits on, which big win it heads for, whether a chow or pong helps, which claim tip to take and
 * which card to discard. handscardshifoutingpai is the core test: it tries each of the 27 suited
 * cards through WinCard and dahu. quyizhang, checkDahu, worth and outCardSuanFa build on it by
 * taking out one card at a time. Scores are ints: 100 plus live waits once waiting, otherwise 10
 * minus the melds still missing, so any waiting hand outranks any non-waiting one.
 */
package taurus.util;

import com.robot.Util;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 长沙麻将机器人算法：听牌、大胡、吃碰评分、出牌
 * Cards are suit * 100 + value. chow, pong and gang are the robot's laid-down melds, each kong as
 * four copies. No method changes the lists it is given.
 */
public class ChangShaSuanFaTest {

    // 最后摸到的牌
    public int drawnCards;

    // 万、筒、条的1-9，所有可能的听牌
    private static final List<Integer> ALL_CARDS = new ArrayList<>();

    static {
        // Gives 27 codes, 101-109, 201-209 and 301-309; no other card is ever a candidate wait.
        for (int suit = 1; suit <= 3; suit++) {
            for (int value = 1; value <= 9; value++) {
                ALL_CARDS.add(suit * 100 + value);
            }
        }
    }

    /**
     * 听哪些牌：能胡普通胡（258将）或大胡的牌，未听牌时为空
     */
    public List<Integer> handscardshifoutingpai(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        List<Integer> waits = new ArrayList<>();
        // Each card is listed at most once even when it wins two ways, and the list follows
        // ALL_CARDS order, so suits and values ascend.
        for (int card : ALL_CARDS) {
            // Without melds (chow == null) only the normal win is judged.
            if (new WinCard(hand, card).tryWin() || (chow != null && dahu(hand, card, chow, pong, gang) > 0)) {
                waits.add(card);
            }
        }
        return waits;
    }

    /**
     * 听牌还剩几张：每张听牌4张，减去已经看到的，不小于0
     */
    public int getTingPainum(List<Integer> waits, List<Integer> seen) {
        int num = 0;
        for (int card : waits) {
            // For example, waits [208] with 208 seen twice give 2, and a card seen five times adds
            // 0 rather than -1.
            num += Math.max(0, 4 - Collections.frequency(seen, card));
        }
        return num;
    }

    /**
     * 去一张听普通胡：打出后能听牌的牌，及打出后听的牌
     */
    public Map<Integer, List<Integer>> quyizhangTingPai(List<Integer> hand) {
        return quyizhang(hand, null, null, null, false);
    }

    /**
     * 去一张听大胡：只留下打出后有听牌能胡大胡的牌
     */
    public Map<Integer, List<Integer>> quyizhangDahuTingPai(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        return quyizhang(hand, chow, pong, gang, true);
    }

    private Map<Integer, List<Integer>> quyizhang(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang, boolean dahuOnly) {
        Map<Integer, List<Integer>> result = new LinkedHashMap<>();
        // Only a hand one card over a full set (14, 11, 8 ...) can discard into a wait; any other
        // size gives an empty map.
        if (hand.size() % 3 != 2) {
            return result;
        }
        // The TreeSet tries each distinct card once in ascending order, so duplicates are not
        // re-tried and the map keys come out sorted.
        for (int card : new TreeSet<>(hand)) {
            List<Integer> rest = without(hand, card);
            List<Integer> waits = handscardshifoutingpai(rest, chow, pong, gang);
            // In big-win mode checkDahu sees the 13-card rest and so judges it by the big wins it
            // waits on.
            if (!waits.isEmpty() && (!dahuOnly || checkDahu(rest, chow, pong, gang) > 0)) {
                result.put(card, waits);
            }
        }
        return result;
    }

    /**
     * 奔哪种大胡：0 没有，1 碰碰胡，2 清一色，3 七对。差一张时看听的牌，多一张时看打出一张后
     */
    public int checkDahu(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        // The first discard or added card that gives any big win decides, in ascending card order;
        // it is not the highest type. Sizes divisible by 3 give 0.
        if (hand.size() % 3 == 2) {
            for (int card : new TreeSet<>(hand)) {
                int type = checkDahu(without(hand, card), chow, pong, gang);
                if (type > 0) {
                    return type;
                }
            }
        } else if (hand.size() % 3 == 1) {
            for (int card : ALL_CARDS) {
                int type = dahu(hand, card, chow, pong, gang);
                if (type > 0) {
                    return type;
                }
            }
        }
        return 0;
    }

    // 手牌加上card是哪种大胡
    private int dahu(List<Integer> hand, int card, List<Integer> chow, List<Integer> pong, List<Integer> gang) {
        List<Integer> full = with(hand, card);
        // The hand must be one card short of a full set, so hand plus card is 14, 11, 8 and so on.
        if (full.size() % 3 != 2) {
            return 0;
        }
        // Counts cover only the hand plus card; pong and gang melds are not in them. For 101×3,
        // 103×3, 205×3, 307×2, 309×2 plus 309, the counts are 3, 3, 3, 2, 3: exactly one pair and
        // the rest triples, so the result is 1 as long as there is no chow.
        Map<Integer, Integer> counts = new HashMap<>();
        for (int c : full) {
            counts.merge(c, 1, Integer::sum);
        }
        // 碰碰胡：没有吃，手牌全是刻子加一对将
        if (chow.isEmpty() && Collections.frequency(counts.values(), 2) == 1
                && counts.values().stream().allMatch(n -> n == 2 || n == 3)) {
            return 1;
        }
        // 清一色：连同吃碰杠都是一种花色，将不限258
        WinCard anyPair = new WinCard(hand, card);
        // card / 100 gives the added card's suit, and the hand and every meld must all share it.
        anyPair.jiang = false;
        if (oneSuit(card / 100, full, chow, pong, gang) && anyPair.tryWin()) {
            return 2;
        }
        // 七对：十四张手牌（没有吃碰杠）全是对子
        if (full.size() == 14 && counts.values().stream().allMatch(n -> n % 2 == 0)) {
            // Only a 14-card hand with no melds can reach this. Four of a kind passes as two
            // pairs, since only even counts are required.
            return 3;
        }
        return 0;
    }

    @SafeVarargs
    private static boolean oneSuit(int suit, List<Integer>... lists) {
        for (List<Integer> list : lists) {
            for (int card : list) {
                if (card / 100 != suit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 评估吃：card 和手里的 opcard 组成顺子
     */
    public ITObject pingguChi(boolean beforelisten, int card, ITArray opcard, List<Integer> hand, int beforeIsDahu, List<Integer> allSeeCard,
            List<Integer> chow, List<Integer> pong, List<Integer> gang, List<Integer> outCards) {
        // The claimed card never enters the hand. Only the opcard tiles leave it, and all three go
        // to the new chow: card 204 with opcard [202,203] adds 204, 202 and 203.
        List<Integer> after = new ArrayList<>(hand);
        List<Integer> newChow = with(chow, card);
        for (int i = 0; i < opcard.size(); i++) {
            after.remove(opcard.getInt(i));
            newChow.add(opcard.getInt(i));
        }
        // The old melds value the hand before the claim and the new ones value it after; gang is
        // unchanged.
        return pinggu(beforelisten, hand, after, beforeIsDahu, allSeeCard, outCards, chow, pong, newChow, pong, gang);
    }

    /**
     * 评估碰：手里两张 card 离手
     */
    public ITObject pingguPeng(boolean beforelisten, int card, ITArray opcard, List<Integer> hand, int beforeIsDahu, List<Integer> allSeeCard,
            List<Integer> chow, List<Integer> pong, List<Integer> gang, List<Integer> outCards) {
        List<Integer> after = new ArrayList<>(hand);
        Util.removeCard(after, card, 2);
        List<Integer> newPong = new ArrayList<>(pong);
        // Recorded as three copies, the same way the pong list holds melds.
        Collections.addAll(newPong, card, card, card);
        return pinggu(beforelisten, hand, after, beforeIsDahu, allSeeCard, outCards, chow, pong, chow, newPong, gang);
    }

    // 吃碰后打出最好的一张，比吃碰前更接近胡牌才给分
    private ITObject pinggu(boolean beforelisten, List<Integer> hand, List<Integer> after, int beforeIsDahu, List<Integer> allSeeCard, List<Integer> outCards,
            List<Integer> chow, List<Integer> pong, List<Integer> newChow, List<Integer> newPong, List<Integer> gang) {
        // An already-waiting hand is scored in full. Otherwise only the missing melds count, so
        // the before score is at most 10 and any waiting result beats it.
        int before = beforelisten ? worth(hand, chow, pong, gang, allSeeCard, outCards) : 10 - remainingMelds(hand);
        int best = 0;
        for (int card : new TreeSet<>(after)) {
            List<Integer> rest = without(after, card);
            // While heading for a big win, discards that would lose every big-win wait are not
            // considered.
            if (beforeIsDahu > 0 && checkDahu(rest, newChow, newPong, gang) == 0) {
                continue;
            }
            best = Math.max(best, worth(rest, newChow, newPong, gang, allSeeCard, outCards));
        }
        ITObject result = TObject.newInstance();
        // The score key is set only for a strict gain, for example 105 against 103; suanfen treats
        // its absence as no pick.
        if (best > before) {
            result.putInt("score", best);
        }
        return result;
    }

    // 听牌时 100 加剩余听牌张数，否则 10 减还差的面子数
    private int worth(List<Integer> hand, List<Integer> chow, List<Integer> pong, List<Integer> gang, List<Integer> allSeeCard, List<Integer> outCards) {
        List<Integer> waits = handscardshifoutingpai(hand, chow, pong, gang);
        if (waits.isEmpty()) {
            return 10 - remainingMelds(hand);
        }
        // The robot's own cards count as seen, so copies it holds are not counted as live.
        List<Integer> seen = with(hand, allSeeCard);
        seen.addAll(outCards);
        return 100 + getTingPainum(waits, seen);
    }

    private static int remainingMelds(List<Integer> hand) {
        // An empty hand needs no more melds.
        if (hand.isEmpty()) {
            return 0;
        }
        Map<String, Object> map = new HashMap<>();
        // checkNormalHu gets a copy and reports through the map; an absent remainingMelds entry is
        // read as 0.
        ChangshaWinSplitCard.checkNormalHu(new ArrayList<>(hand), map);
        Object remaining = map.get("remainingMelds");
        return remaining == null ? 0 : Integer.parseInt(remaining.toString());
    }

    /**
     * 选评分最高的提示id，都不大于0时为0
     */
    public int suanfen(Map<Integer, ITObject> scores) {
        // Only a strictly higher score replaces the current pick, so ties keep the earlier entry
        // in the map's order. For {3: no score, 7: 105} the result is 7, and if nothing scores
        // above 0 it is 0.
        int bestId = 0;
        int bestScore = 0;
        for (Map.Entry<Integer, ITObject> entry : scores.entrySet()) {
            Integer score = entry.getValue().getInt("score");
            if (score != null && score > bestScore) {
                bestScore = score;
                bestId = entry.getKey();
            }
        }
        return bestId;
    }

    /**
     * 选一张打出：先留大胡听牌，再留普通听牌，剩余听牌多者优先；都不行按拆牌分析
     */
    public String outCardSuanFa(List<Integer> hand, List<Integer> pong, List<Integer> chow, List<Integer> gang, List<Integer> seen) {
        if (hand.isEmpty()) {
            return "";
        }
        // Holds every discard that leaves a wait; if any of them also keep a big-win wait, only
        // those are kept.
        Map<Integer, List<Integer>> ting = quyizhang(hand, chow, pong, gang, false);
        Map<Integer, List<Integer>> dahu = new LinkedHashMap<>(ting);
        // The filter runs on a copy, so ting still holds all entries when no big-win discard
        // exists.
        dahu.keySet().removeIf(card -> checkDahu(without(hand, card), chow, pong, gang) == 0);
        if (!dahu.isEmpty()) {
            ting = dahu;
        }
        Integer best = null;
        int most = -1;
        for (Map.Entry<Integer, List<Integer>> entry : ting.entrySet()) {
            // Counts as seen the hand after this discard plus the cards shown, so copies the robot
            // holds are not live.
            int unseen = getTingPainum(entry.getValue(), with(without(hand, entry.getKey()), seen));
            // A strict comparison over ascending keys means the smallest card wins a tie.
            if (unseen > most) {
                most = unseen;
                best = entry.getKey();
            }
        }
        if (best == null) {
            // Used only when no discard leaves a wait at all.
            best = ChangshaWinSplitCard.selectBestCardRemove258(ChangshaWinSplitCard.analyzeBestDiscard(new ArrayList<>(hand)));
        }
        // Returned as text; an empty string means an empty hand or no pick.
        return best == null ? "" : String.valueOf(best);
    }

    private static List<Integer> with(List<Integer> cards, int card) {
        List<Integer> result = new ArrayList<>(cards);
        result.add(card);
        return result;
    }

    private static List<Integer> with(List<Integer> cards, List<Integer> more) {
        List<Integer> result = new ArrayList<>(cards);
        result.addAll(more);
        return result;
    }

    private static List<Integer> without(List<Integer> cards, int card) {
        List<Integer> result = new ArrayList<>(cards);
        // remove(Object) drops only the first copy; an int argument would remove by index instead.
        result.remove(Integer.valueOf(card));
        return result;
    }
}
