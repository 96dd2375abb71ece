/*
 * Holds the result of analysing a hand in public, mutable fields with no methods: tile counts,
 * formed melds, pairs, single tiles, winning tiles and shanten distance, most starting empty, zero
 * or false.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//手牌分析类
public class HandAnalysis {
    // 基础数据
    public Map<Integer, Integer> cardCounts = new HashMap<>();
        public int meldCount = 0;                  // 面子数量

    // 基本信息
    public List<List<Integer>> completedMelds = new ArrayList<>(); // 已经组成的面子（刻子/顺子）
    public List<Integer> pairs = new ArrayList<>();              // 对子/将
    public List<Integer> isolatedCards = new ArrayList<>();      // 单牌
    public Map<Integer, Integer> cardUsefulness = new HashMap<>(); // 每张牌的有用程度
    public Map<Integer, List<Integer>> cardsBySuit = new HashMap<>(); // 按花色分组的牌

    // 胡牌状态
    public boolean isTingPai = false;   // 是否听牌状态
    public Set<Integer> tingCards = new HashSet<>(); // 可以胡的牌

    // 距离评估
    public int shantenCount = Integer.MAX_VALUE;   // 向听数（距离胡牌还需几步）
    public int pairCount = 0;                      // 对子数量
    public boolean hasLongQiDuiPotential = false;  // 是否有七对子潜力

    // 专用数据结构
    public Set<Integer> usedInMelds = new HashSet<>(); // 已经在面子中的牌
    public boolean hasPengPengHu = false;           // 是否可能是碰碰胡
    public Set<Integer> usedInPairs = new HashSet<>();  // 已经在对子中的牌
    public List<Integer> remainingCards = new ArrayList<>(); //未使用的牌


}
