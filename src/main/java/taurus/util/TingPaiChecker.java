/*
 * Decides, for cards encoded as integers whose hundreds digit is the suit and last digit the rank,
 * whether 14 cards already win or which added card would complete 13. checkTingPai checks the hand
 * size, then either runs checkAllHuTypes on the hand or lets findTingCardsWithType add each
 * candidate from getReasonableHuCards and run the same checks. checkAllHuTypes tries all-triplets,
 * one suit, a standard hand whose pair rank must be 2, 5 or 8, and seven pairs in that order,
 * returning the first label that matches. canHuRecursive does the set splitting for the middle two
 * checks. Results go into a TingResult, and progress is printed to standard output.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 长沙麻将听牌分析器 - 含大胡判断
 * 支持：碰碰胡、清一色、普通胡牌、七对子
 * 核心条件：将牌、顺子、刻子
 */
public class TingPaiChecker {
    
    // 将牌数字（2/5/8）
    private static final Set<Integer> JIANG_PAIS = createJiangPaisSet();
    
    /**
     * Wrapped as unmodifiable, so this shared set of allowed pair ranks, read by canHuRecursive
     * and getReasonableHuCards, throws on any attempt to change it.
     */
    private static Set<Integer> createJiangPaisSet() {
        Set<Integer> jiangSet = new HashSet<>();
        jiangSet.add(2);
        jiangSet.add(5);
        jiangSet.add(8);
        return Collections.unmodifiableSet(jiangSet);
    }
    
    /**
     * 检查听牌
     * 输入：13张或14张手牌
     * 输出：听牌分析结果（含牌型信息）
     */
    public static TingResult checkTingPai(List<Integer> handCards) {
        // Starts with both flags false and an empty ting list, which is exactly what the early
        // returns hand back.
        TingResult result = new TingResult();
        
        if (handCards == null || handCards.isEmpty()) {
            result.setMessage("手牌为空");
            return result;
        }
        
        int handSize = handCards.size();
        System.out.println("手牌数量: " + handSize + "张");
        System.out.println("手牌: " + convertToReadable(handCards));
        
        // 先去掉四张相同的牌
        Map<Integer, Integer> countMap = countCards(handCards);
        // countMap is a HashMap, so when several cards appear four times, which one get(0) picks
        // is unspecified; only one copy of that one card is removed, e.g. 15 cards with one quad
        // become 14.
        List<Integer> cardsWithFour = findCardsWithCount(countMap, 4);
        List<Integer> processedHandCards = new ArrayList<>(handCards);
        
        if (!cardsWithFour.isEmpty() && handSize > 14) {
            int cardToRemove = cardsWithFour.get(0);
            System.out.println("检测到四张相同的牌: " + formatCard(cardToRemove) + "，去掉一张");
            // The Integer cast makes remove delete by value, not by index; without it the card
            // code would be read as a list position.
            processedHandCards.remove((Integer) cardToRemove);
            System.out.println("处理后手牌: " + convertToReadable(processedHandCards));
            System.out.println("处理后数量: " + processedHandCards.size() + "张");
        }
        
        // 检查处理后的手牌数量
        int processedSize = processedHandCards.size();
        // The count is taken after the removal, which runs only on more than 14 cards, so 13 or 14
        // cards with a quad are judged as they are.
        if (processedSize != 13 && processedSize != 14) {
            result.setMessage("手牌数量必须是13张（未听牌）或14张（已胡牌）");
            return result;
        }
        
        // A 14-card hand that does not win falls through to the candidate search, where each test
        // hand has 15 cards and every check rejects it for size, so it ends up reported as 未听牌.
        if (processedSize == 14) {
            HuResult huResult = checkAllHuTypes(processedHandCards);
            if (huResult.canHu) {
                result.setAlreadyHu(true);
                result.setMessage("已胡牌 - " + huResult.huType);
                result.setHuType(huResult.huType);
                System.out.println("✓ 已胡牌 (" + huResult.huType + ")");
                return result;
            }
        }
        
        // Reached for 13 cards, or for 14 that did not win.
        List<TingCardInfo> tingCards = findTingCardsWithType(processedHandCards);
        
        if (!tingCards.isEmpty()) {
            result.setTingPai(true);
            result.setTingCardsInfo(tingCards);
            result.setMessage("听牌，可听" + tingCards.size() + "张牌");
            System.out.println("✓ 听牌");
            System.out.println("听牌数: " + tingCards.size() + "张");
            displayTingCardsByType(tingCards);
        } else {
            result.setTingPai(false);
            result.setMessage("未听牌");
            System.out.println("✗ 未听牌");
        }
        
        return result;
    }
    
    /**
     * 统计每张牌的数量
     */
    private static Map<Integer, Integer> countCards(List<Integer> handCards) {
        // One entry per distinct card code, holding its number of copies.
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : handCards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }
        return countMap;
    }
    
    /**
     * 查找指定数量的牌
     */
    private static List<Integer> findCardsWithCount(Map<Integer, Integer> countMap, int targetCount) {
        // Matches the count exactly, so a card held three times is not returned for 4; order
        // follows HashMap iteration.
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() == targetCount) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * 按牌型显示听的牌
     */
    private static void displayTingCardsByType(List<TingCardInfo> tingCards) {
        // Group order follows HashMap iteration; within a group, cards keep the order of the ting
        // list.
        Map<String, List<TingCardInfo>> groupedByType = new HashMap<>();
        
        for (TingCardInfo info : tingCards) {
            groupedByType.computeIfAbsent(info.huType, k -> new ArrayList<>()).add(info);
        }
        
        for (Map.Entry<String, List<TingCardInfo>> entry : groupedByType.entrySet()) {
            System.out.print("  " + entry.getKey() + "听牌: ");
            List<String> cardStrs = new ArrayList<>();
            for (TingCardInfo info : entry.getValue()) {
                cardStrs.add(formatCard(info.card));
            }
            System.out.println(String.join(" ", cardStrs));
        }
    }
    
    /**
     * 检查所有胡牌类型
     */
    private static HuResult checkAllHuTypes(List<Integer> handCards) {
        // 检查碰碰胡
        HuResult pengPengHu = checkPengPengHu(handCards);
        // Order matters: a hand fitting several patterns gets the first label, e.g. a one-suit
        // all-triplet hand is reported as 清一色碰碰胡, never as 清一色.
        if (pengPengHu.canHu) {
            return pengPengHu;
        }
        
        // 检查清一色
        HuResult qingYiSe = checkQingYiSe(handCards);
        if (qingYiSe.canHu) {
            return qingYiSe;
        }
        
        // 检查普通胡牌
        HuResult normalHu = checkNormalHuWith258(handCards);
        if (normalHu.canHu) {
            return normalHu;
        }
        
        // 检查七对子
        HuResult qiDui = checkQiDui(handCards);
        if (qiDui.canHu) {
            return qiDui;
        }
        
        // An empty label always goes with canHu false.
        return new HuResult(false, "");
    }
    
    /**
     * 检查碰碰胡（4组刻子+1对子）
     */
    private static HuResult checkPengPengHu(List<Integer> handCards) {
        // Every pattern check below refuses any size but 14, which is why 15-card test hands never
        // win.
        if (handCards.size() != 14) {
            return new HuResult(false, "");
        }
        
        // 按牌值分组计数
        List<Integer> sorted = new ArrayList<>(handCards);
        Collections.sort(sorted);
        
        // 统计每张牌的出现次数
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : sorted) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }
        
        // 检查是否都是刻子(3张)或一对(2张)
        int keziCount = 0;
        int duiziCount = 0;
        int singleCount = 0;
        
        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            int count = entry.getValue();
            if (count == 3) {
                keziCount++;
            } else if (count == 2) {
                duiziCount++;
            } else if (count == 4) {
                // 4张按1个刻子处理
                keziCount += 1;
            } else if (count == 1) {
                singleCount++;
            }
        }
        
        // 碰碰胡条件：4个刻子(或等效)+1对子
        if (keziCount == 4 && duiziCount == 1 && singleCount == 0) {
            // Example: 101x3 102x3 103x3 104x3 105x2 gives four counts of 3 and one of 2. A quad
            // adds a kezi but its fourth card is left uncounted, and four kezi with a quad plus a
            // pair would need 15 cards, so with 14 cards a quad never passes.
            boolean isQingYiSe = checkIfQingYiSe(handCards);
            if (isQingYiSe) {
                return new HuResult(true, "清一色碰碰胡");
            } else {
                return new HuResult(true, "碰碰胡");
            }
        }
        
        return new HuResult(false, "");
    }
    
    /**
     * 检查清一色
     */
    private static HuResult checkQingYiSe(List<Integer> handCards) {
        if (handCards.size() != 14) {
            return new HuResult(false, "");
        }
        
        // Same-suit alone is not enough; the hand must also split into sets and one pair.
        if (!checkIfQingYiSe(handCards)) {
            return new HuResult(false, "");
        }
        
        // 检查是否能胡牌（不要求258将牌）
        if (canHuWithout258(handCards)) {
            // Any rank may be the pair here, so a one-suit hand with a 103 103 pair wins as 清一色
            // even though checkNormalHuWith258 would reject it.
            return new HuResult(true, "清一色");
        }
        
        return new HuResult(false, "");
    }
    
    /**
     * 检查是否清一色
     */
    private static boolean checkIfQingYiSe(List<Integer> handCards) {
        if (handCards.isEmpty()) {
            return false;
        }
        
        // The suit is taken from the first card and every card must match it; a type of 4 or more
        // rejects the hand outright.
        int firstType = getCardType(handCards.get(0));
        
        // 清一色：所有牌都是同一花色（有字牌则不算）
        for (int card : handCards) {
            int type = getCardType(card);
            if (type >= 4 || type != firstType) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 检查能否胡牌（不要求258将牌）
     */
    private static boolean canHuWithout258(List<Integer> handCards) {
        // hasJiang false means the pair is still to be found; require258 false lets any rank be
        // the pair.
        return canHuRecursive(new ArrayList<>(handCards), false, false);
    }
    
    /**
     * 检查普通胡牌（需要258将牌）
     */
    private static HuResult checkNormalHuWith258(List<Integer> handCards) {
        if (handCards.size() != 14) {
            return new HuResult(false, "");
        }
        
        // 排序
        List<Integer> sorted = new ArrayList<>(handCards);
        Collections.sort(sorted);
        
        // Here the pair rank must be 2, 5 or 8.
        if (!canHuRecursive(sorted, false, true)) {
            return new HuResult(false, "");
        }
        
        return new HuResult(true, "普通胡牌");
    }
    
    /**
     * 检查七对子
     */
    private static HuResult checkQiDui(List<Integer> handCards) {
        if (handCards.size() != 14) {
            return new HuResult(false, "");
        }
        
        // 统计每张牌的数量
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : handCards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }
        
        // 检查是否都是对子（偶数张）
        int duiziCount = 0;
        // Any card held 1 or 3 times ends the check at once.
        for (int count : countMap.values()) {
            if (count == 2) {
                duiziCount++;
            } else if (count == 4) {
                // 4张可以算作2个对子
                duiziCount += 2;
            } else {
                return new HuResult(false, "");
            }
        }
        
        // Example: 101x4 plus five other distinct pairs counts as 2 + 5 = 7 pairs.
        if (duiziCount == 7) {
            boolean isQingYiSe = checkIfQingYiSe(handCards);
            if (isQingYiSe) {
                return new HuResult(true, "清一色七对");
            } else {
                return new HuResult(true, "七对子");
            }
        }
        
        return new HuResult(false, "");
    }
    
    /**
     * 递归检查胡牌（require258为true时将牌必须是258）
     */
    private static boolean canHuRecursive(List<Integer> handCards, boolean hasJiang, boolean require258) {
        // Every card has been placed; the split only counts if a pair was among the groups.
        if (handCards.isEmpty()) {
            return hasJiang;
        }
        
        // 排序
        List<Integer> sorted = new ArrayList<>(handCards);
        Collections.sort(sorted);
        
        // The smallest card must belong to some group, so trying triplet, run, then pair on this
        // card alone covers every possible split.
        int firstCard = sorted.get(0);
        
        // 1. 检查刻子（3张相同）
        int count = Collections.frequency(sorted, firstCard);
        if (count >= 3) {
            List<Integer> remaining = new ArrayList<>(sorted);
            // Removes three copies by value; a fourth copy stays for later groups.
            for (int i = 0; i < 3; i++) {
                remaining.remove((Integer) firstCard);
            }
            if (canHuRecursive(remaining, hasJiang, require258)) {
                return true;
            }
        }
        
        // 2. 检查顺子（连续3张，同一花色）
        int type = getCardType(firstCard);
        // A run needs a suit type of 3 or less and a rank of 7 or less: 107 starts 107 108 109,
        // while 108 cannot start a run.
        int value = getCardValue(firstCard);
        if (type <= 3 && value <= 7) { // 顺子不能超过7
            // Adding 1 and 2 stays inside the suit because the rank is at most 7.
            int secondCard = firstCard + 1;
            int thirdCard = firstCard + 2;
            
            if (sorted.contains(secondCard) && sorted.contains(thirdCard)) {
                List<Integer> remaining = new ArrayList<>(sorted);
                remaining.remove((Integer) firstCard);
                remaining.remove((Integer) secondCard);
                remaining.remove((Integer) thirdCard);
                
                if (canHuRecursive(remaining, hasJiang, require258)) {
                    return true;
                }
            }
        }
        
        // 3. 尝试作为将牌（如果还没有将牌）
        if (!hasJiang && count >= 2) {
            // 如果需要258规则，检查是否是258
            if (require258) {
                // Failing here returns false at once; since taking the pair is the last option for
                // this card, that equals falling through, e.g. a smallest card 103 under
                // require258 can only be used in a triplet or run.
                int jiangValue = getCardValue(firstCard);
                if (!JIANG_PAIS.contains(jiangValue)) {
                    // 不是258，不能作为将牌
                    return false;
                }
            }
            
            // Recursing with hasJiang true blocks a second pair, so each split has exactly one
            // pair.
            List<Integer> remaining = new ArrayList<>(sorted);
            remaining.remove((Integer) firstCard);
            remaining.remove((Integer) firstCard);
            
            if (canHuRecursive(remaining, true, require258)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 查找听牌及其类型
     */
    private static List<TingCardInfo> findTingCardsWithType(List<Integer> handCards) {
        List<TingCardInfo> tingCards = new ArrayList<>();
        
        // 生成所有可能的胡牌（包括大胡）
        Set<Integer> possibleHuCards = getReasonableHuCards(handCards);
        System.out.println("候选胡牌(" + possibleHuCards.size() + "张): " + 
            convertToReadable(new ArrayList<>(possibleHuCards)));
        
        for (int huCard : possibleHuCards) {
            // 模拟胡牌
            List<Integer> testHand = new ArrayList<>(handCards);
            // A 13-card hand becomes a 14-card test hand, the only size the pattern checks accept.
            testHand.add(huCard);
            Collections.sort(testHand);
            
            // 检查所有胡牌类型
            HuResult result = checkAllHuTypes(testHand);
            if (result.canHu) {
                // Records the first matching label for this candidate, following checkAllHuTypes'
                // order.
                tingCards.add(new TingCardInfo(huCard, result.huType));
            }
        }
        
        return tingCards;
    }
    
    /**
     * 获取合理的胡牌范围
     */
    private static Set<Integer> getReasonableHuCards(List<Integer> handCards) {
        // Gathers every card that could complete a group: copies of held cards for pairs and
        // triplets, neighbours for runs, and all 2/5/8 ranks for the pair.
        Set<Integer> possibleCards = new HashSet<>();
        
        // 1. 所有当前手牌
        for (int card : handCards) {
            possibleCards.add(card);
        }
        
        // 2. 手牌中牌号-1和+1的牌（顺子延伸）
        for (int card : handCards) {
            int type = getCardType(card);
            if (type <= 3) { // 只处理万条筒
                int value = getCardValue(card);
                // Neighbours stay within ranks 1 to 9: 101 adds only 102, 109 adds only 108, while
                // honour-type cards add only themselves.
                if (value > 1) {
                    possibleCards.add(card - 1);
                }
                if (value < 9) {
                    possibleCards.add(card + 1);
                }
            }
        }
        
        // 3. 添加258将牌（用于将位）
        for (int type = 1; type <= 3; type++) { // 万条筒
            for (int jiang : JIANG_PAIS) {
                // Adds nine cards: ranks 2, 5 and 8 in each of suits 1 to 3, e.g. 102, 105, 108,
                // 202 and so on to 308.
                possibleCards.add(type * 100 + jiang);
            }
        }
        
        return possibleCards;
    }
    
    /**
     * 获取牌的值（如104的值是4）
     */
    private static int getCardValue(int card) {
        // Last decimal digit, e.g. 104 gives 4.
        return card % 10;
    }
    
    /**
     * 获取牌的类型（如104的类型是1，代表万字）
     */
    private static int getCardType(int card) {
        // Hundreds part, e.g. 104 gives suit 1.
        return card / 100;
    }
    
    /**
     * 格式化显示牌
     */
    private static String formatCard(int card) {
        int type = getCardType(card);
        int value = getCardValue(card);
        
        // Suits 1 to 3 map to 万, 筒, 条; any other type prints as 字牌 followed by the rank.
        switch (type) {
            case 1: return value + "万";
            case 2: return value + "筒";
            case 3: return value + "条";
            default: return "字牌" + value;
        }
    }
    
    /**
     * 将手牌转换为可读格式
     */
    private static String convertToReadable(List<Integer> cards) {
        // Null and empty both print as 空.
        if (cards == null || cards.isEmpty()) {
            return "空";
        }
        
        List<String> cardStrs = new ArrayList<>();
        for (int card : cards) {
            cardStrs.add(formatCard(card));
        }
        return String.join(" ", cardStrs);
    }
    
    // ========== 内部类 ==========
    
    /**
     * 胡牌结果类
     */
    private static class HuResult {
        /**
         * canHu is paired with its label; the label is empty when canHu is false.
         */
        boolean canHu;
        String huType;
        
        HuResult(boolean canHu, String huType) {
            this.canHu = canHu;
            this.huType = huType;
        }
    }
    
    /**
     * 听牌信息类（含牌型）
     */
    public static class TingCardInfo {
        /**
         * One winning card and the pattern it completes.
         */
        int card;
        String huType;
        
        public TingCardInfo(int card, String huType) {
            this.card = card;
            this.huType = huType;
        }
        
        public int getCard() { return card; }
        public String getHuType() { return huType; }
    }
    
    /**
     * 听牌结果类 - 包含是否听牌和所有可听牌的信息（含牌型）
     */
    public static class TingResult {
        /**
         * checkTingPai sets at most one of isTingPai and isAlreadyHu to true.
         */
        private boolean isTingPai;
        private boolean isAlreadyHu;
        private String huType;
        /**
         * Starts empty so toString and the getter work before setTingCardsInfo is called.
         */
        private List<TingCardInfo> tingCardsInfo = new ArrayList<>();
        private String message;
        
        public boolean isTingPai() { return isTingPai; }
        public void setTingPai(boolean tingPai) { isTingPai = tingPai; }
        
        public boolean isAlreadyHu() { return isAlreadyHu; }
        public void setAlreadyHu(boolean alreadyHu) { isAlreadyHu = alreadyHu; }
        
        public String getHuType() { return huType; }
        public void setHuType(String huType) { this.huType = huType; }
        
        public List<TingCardInfo> getTingCardsInfo() { return tingCardsInfo; }
        public void setTingCardsInfo(List<TingCardInfo> tingCardsInfo) { 
            this.tingCardsInfo = tingCardsInfo; 
        }
        
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("听牌分析结果:\n");
            sb.append("状态: ").append(message).append("\n");
            
            // isAlreadyHu is checked first and takes precedence over isTingPai.
            if (isAlreadyHu) {
                sb.append("🎉 已胡牌 (").append(huType).append(")\n");
            } else if (isTingPai) {
                sb.append("✅ 听牌状态\n");
                sb.append("可胡牌: ").append(tingCardsInfo.size()).append("张\n");
                
                // 按牌型显示听牌
                Map<String, List<TingCardInfo>> grouped = new HashMap<>();
                for (TingCardInfo info : tingCardsInfo) {
                    grouped.computeIfAbsent(info.huType, k -> new ArrayList<>()).add(info);
                }
                
                for (Map.Entry<String, List<TingCardInfo>> entry : grouped.entrySet()) {
                    sb.append(entry.getKey()).append(":\n");
                    
                    Map<Integer, List<Integer>> typeGrouped = new HashMap<>();
                    for (TingCardInfo info : entry.getValue()) {
                        // Only the value digit is shown under each suit name, sorted within that
                        // suit.
                        int type = getCardType(info.card);
                        typeGrouped.computeIfAbsent(type, k -> new ArrayList<>()).add(info.card);
                    }
                    
                    // Suit order within a group also follows HashMap iteration.
                    for (Map.Entry<Integer, List<Integer>> typeEntry : typeGrouped.entrySet()) {
                        String typeName = getTypeName(typeEntry.getKey());
                        List<Integer> cards = typeEntry.getValue();
                        Collections.sort(cards);
                        List<String> valueStrs = new ArrayList<>();
                        for (int card : cards) {
                            // Example: 102 and 105 under pattern 普通胡牌 print as the line 万: 2 5.
                            valueStrs.add(String.valueOf(getCardValue(card)));
                        }
                        sb.append("  ").append(typeName).append(": ")
                          .append(String.join(" ", valueStrs)).append("\n");
                    }
                }
            } else {
                sb.append("❌ 未听牌\n");
            }
            
            return sb.toString();
        }
        
        private String getTypeName(int type) {
            // Same suit naming as formatCard.
            switch (type) {
                case 1: return "万";
                case 2: return "筒";
                case 3: return "条";
                default: return "字牌";
            }
        }
    }
    
    // ========== 测试方法 ==========
    
    public static void main(String[] args) {
        System.out.println("=== 长沙麻将听牌分析测试（含大胡） ===\n");
        
        // 13 cards, so checkTingPai goes straight to the candidate search.
        List<Integer> hand = Arrays.asList(208, 208, 207, 207, 207, 205, 204, 104, 103,103,102,102,101);
        TingResult result = checkTingPai(hand);
        // The private field is readable here because main sits in the enclosing class.
        System.out.println(result.isTingPai);
    }
}
