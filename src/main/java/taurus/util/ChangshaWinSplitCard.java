/*
 * Scores a mahjong hand held as integer codes, suit times 100 plus a digit 1-9, with 0 meaning no
 * tile. checkNormalHu tries each 2/5/8 pair as the eye and asks the backtracking checkMelds how
 * many triplets or sequences are still missing. checkMelds records the fewest missing melds it
 * reaches in the shared map, together with a filtered list of leftover tiles to discard. The keys
 * "remainingMelds" and "cardResiue" are the only channel between these steps. analyzeBestDiscard
 * merges that leftover list with the discards found by checktingpai, and selectBestCardRemove258
 * narrows the result to one tile.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 长沙麻将胡牌判断算法
 * 判断玩家是否胡牌、未胡牌时判断听牌
 */
public class ChangshaWinSplitCard {

	/**
	 * 统计手牌中每种花色每个数字的张数（牌值为0的跳过）
	 * 
	 * @param cardInHand 手牌列表
	 * @return 计数数组 [花色][数字]
	 */
	public static int[][] countTiles(List<Integer> cardInHand) {
		// Row indexes 0-4 stand for suits 1-5, and column 0 of each row stays unused, so code 208
		// lands at counts[1][8]. A suit outside 1-5 falls outside the array and throws
		// ArrayIndexOutOfBoundsException.
		int[][] counts = new int[5][10];
		for (Integer card : cardInHand) {
			if (card == 0) {
				continue;
			}
			int suitIndex = card / 100 - 1;
			int cardValue = card % 100;
			counts[suitIndex][cardValue]++;
		}
		return counts;
	}

	/**
	 * 先尝试以258对子做将，再判断剩余的牌能否全部组成刻子/顺子。
	 * 
	 * @param cardInHand 手牌列表（包含所有花色）
	 * @param map 用于存储结果的 Map
	 * @return 0 表示可胡，否则为还差的面子数
	 */
	 public static int checkNormalHu(List<Integer> cardInHand, Map<String, Object> map) {

		if (cardInHand == null || cardInHand.isEmpty()) {
			throw new IllegalArgumentException("手牌不能为空");
		}

		int eye = 0;

		// 构建牌计数数组
		int[][] cNumber = countTiles(cardInHand);

		// 计算需要的刻子/顺子数量（总牌数/3，1个将眼）
		int cardNumber = cardInHand.size();
		// Integer division gives the melds needed besides the eye: 14 tiles give 4, and 13 tiles
		// also give 4.
		int willNeedMeldNumber = cardNumber / 3;

		// 尝试不同的将眼设置
		for (int i = 0; i < cNumber.length; i++) { // 5种花色
			int maxDigit = 9;

			for (int k = 1; k <= maxDigit; k++) { // 每种花色1-9
				// Only a digit 2, 5 or 8 with at least two copies may act as the eye. The pair is
				// taken out, checked and put back, so the next position starts from the original
				// counts.
				if (cNumber[i][k] >= 2 && is258JiangValue(k)) {
					// 尝试将眼设置在当前位置
					cNumber[i][k] = cNumber[i][k] - 2;
					eye = checkMelds(cNumber, willNeedMeldNumber, map);
					if (eye == 0) {
						cNumber[i][k] = cNumber[i][k] + 2; // 恢复
						return 0;
					}
					cNumber[i][k] = cNumber[i][k] + 2; // 恢复
				}else {
					//如果没有将，直接进行胡的判断
					eye = checkMelds(cNumber, willNeedMeldNumber + 1, map);
					// A position that cannot be the eye is scored with one extra meld in place of
					// the pair. Each of the 45 suit-digit positions therefore calls checkMelds
					// once, unless an earlier call already returned 0.
					if (eye == 0) {
						cNumber[i][k] = cNumber[i][k] + 2;
						return 0;
					}
				}
			}

		}
		// The map now holds the leftover list from the best attempt. At most one 2/5/8 pair is
		// taken out of it here as the eye, and the change shows in the map because it is the same
		// list object.
		List<Integer> cardResiue = (List<Integer>) map.get("cardResiue");

		if ( cardResiue != null && cardResiue.size() > 1) {
            // 相邻两张相同的258牌可以取出做将
            for (int i = 0; i < cardResiue.size() - 1; i++) {
                Integer s = cardResiue.get(i);
                Integer s1 = cardResiue.get(i + 1);
                int num = s % 100; // 获取牌的数字部分
                // 258将牌（2,5,8）可以取出做将
                if (s.equals(s1) && is258JiangValue(num)) {
                    // Removing index i twice deletes the pair, because the second tile shifts into
                    // position i after the first removal.
                    cardResiue.remove(i);
                    cardResiue.remove(i);
                    break; // 只取出一对
                }
            }
        }
		 
		// Drops leftover tiles that are within one or two of a same-suit tile in the hand. This
		// edits the same list the map holds.
		haveBetween(cardResiue, cardInHand);
		
		System.out.println("可以打出的牌：" + cardResiue);
		System.out.println("总共差几手牌：" + map.get("remainingMelds"));
		// Returns the fewest melds still missing that any eye position left, as printed above; 0
		// means the hand is complete.
		return Integer.parseInt(map.get("remainingMelds").toString());
	}


	// 检查是否差胡几个牌：刻子/顺子)
	 public static int checkMelds(int[][] cNumber, int willNeedMeldNumber, Map<String, Object> map) {
		// 如果没有刻子/顺子需要，直接返回
		if (willNeedMeldNumber == 0) {
			return 0;
		}
		// 按花色遍历组成刻子和顺子
		for (int i = 0; i < cNumber.length; i++) {
			int maxDigit = 9;
			for (int j = 1; j <= maxDigit; j++) {
				// Triplets are tried before sequences at every depth. Each removal is undone in
				// its finally block, so the counts are unchanged when checkMelds returns, whether
				// it succeeded or ran out of options.
				if (cNumber[i][j] >= 3) {
					// 尝试组成刻子
					cNumber[i][j] -= 3; // 拿走三个相同的牌
					try {
						int s = checkMelds(cNumber, willNeedMeldNumber - 1, map);
						if (s == 0) {
							return 0;
						}
					} finally {
						cNumber[i][j] += 3; // 回溯后将值加回去
					}
				}
			}
		}

		// 遍历每一种花色，检查顺子1-7
		for (int i = 0; i < cNumber.length; i++) {
			// A sequence starts at digit 7 at most, so j + 2 reaches 9 and stays inside each row
			// of ten.
			int maxDigit = 7;
			// 组成顺子
			for (int j = 1; j <= maxDigit; j++) {
				if (cNumber[i][j] >= 1 && cNumber[i][j + 1] >= 1 && cNumber[i][j + 2] >= 1) {

					// 尝试组成顺子
					cNumber[i][j] -= 1; // 拿走顺子中的第一个牌
					cNumber[i][j + 1] -= 1; // 拿走顺子中的第二个牌
					cNumber[i][j + 2] -= 1; // 拿走顺子中的第三个牌
					try {
						// 继续组合剩余牌
						if (checkMelds(cNumber, willNeedMeldNumber - 1, map) == 0) {
							return 0;
						}
					} finally {
						cNumber[i][j] += 1; // 回溯后将值加回去
						cNumber[i][j + 1] += 1; // 回溯后将值加回去
						cNumber[i][j + 2] += 1; // 回溯后将值加回去
					}
				}
			}
		}

		// Reached only when no meld formed at this depth leads to success, so willNeedMeldNumber
		// is what this branch still lacks. For example, a top call needing 4 that forms two melds
		// arrives here with 2. The leftover tiles come out sorted by suit, then digit.
		List<Integer> cardResiue = convertCountToCards(cNumber);

		// The filters below shrink the leftovers to candidate discards: first adjacent pairs go,
		// then tiles that still have a duplicate, then pairs two apart.
		if(!cardResiue.isEmpty()) {
			removeConsecutivePairs(cardResiue); 
		}
		
		if(!cardResiue.isEmpty()) {
			removeRepeatedCards(cardResiue);
		}
		
		if(!cardResiue.isEmpty()) {
			//备份一下 取边张的时候用
			List<Integer> tmp3 = new ArrayList<Integer>(cardResiue);
			removeGappedPairs(cardResiue);
			if(cardResiue.isEmpty()) {
				cardResiue = qubianzhang(tmp3);
			}
		}
		
        if (willNeedMeldNumber == 0) {
            map.put("remainingMelds", 0);
            map.put("cardResiue", "已经胡牌");
        } else if (map.get("remainingMelds") == null) {
            // 只有当map中没有相关信息时才放入
            map.put("remainingMelds", willNeedMeldNumber);
        }
        // The first failing branch fills both keys. Later branches replace them only through the
        // comparison further down.
        if (map.get("cardResiue") == null) {
            map.put("cardResiue", cardResiue);
        }
		
        // A matching 2/5/8 pair in the leftovers counts as the eye. It lowers the missing count by
        // one, but never below 1.
        if (cardResiue != null && cardResiue.size() > 1) {
            // 相邻两张相同的258牌可以取出做将
            for (int i = 0; i < cardResiue.size() - 1; i++) {
                Integer s = cardResiue.get(i);
                Integer s1 = cardResiue.get(i + 1);
                int num = s % 100; // 获取牌的数字部分
                // 258将牌（2,5,8）可以取出做将
                if (s.equals(s1) && is258JiangValue(num)) {
                    cardResiue.remove(i);
                    cardResiue.remove(i);
                    if (willNeedMeldNumber >= 2) {
                        willNeedMeldNumber--;
                    }
                    break; // 只取出一对
                }
            }
        }

        // 安全获取remainingMelds，避免NPE
        Object remainingMeldsObj = map.get("remainingMelds");
        if (remainingMeldsObj != null) {
            int remainingMelds = Integer.parseInt(remainingMeldsObj.toString());
            // The map keeps the best result seen: a branch with the same or fewer missing melds
            // and a non-empty list replaces it, so ties go to the later branch.
            if (remainingMelds >= willNeedMeldNumber && !cardResiue.isEmpty()) {
                // With one meld missing and exactly two leftover tiles, processSpecialCase decides
                // both stored values.
                if (willNeedMeldNumber == 1 && cardResiue.size() == 2) {
                    processSpecialCase(cardResiue, willNeedMeldNumber, map);
                } else {
                    map.put("remainingMelds", willNeedMeldNumber);
                    map.put("cardResiue", cardResiue);
                }
            }
        }

		// Any non-zero value means failure to the caller; only 0 is treated as a completed hand.
		return willNeedMeldNumber;
	}

    /**
     * Keeps only codes that occur exactly once, in ascending order, and replaces the list contents
     * in place; [105, 103, 103] becomes [105]. Lists under two elements are left as they are.
     */
    public static void removeRepeatedCards(List<Integer> cardList) {
        if (cardList == null || cardList.size() < 2) {
            return;
        }

        // 使用 TreeSet 存储排序后的唯一卡片
        Set<Integer> sortedSet = new TreeSet<>(cardList);

        List<Integer> comparisonList = new ArrayList<>();

        // 预先计算每张卡的出现次数
        Map<Integer, Integer> cardCountMap = new HashMap<>();
        for (Integer card : cardList) {
            cardCountMap.put(card, cardCountMap.getOrDefault(card, 0) + 1);
        }

        // 筛选出只出现一次的卡片
        for (Integer currentCard : sortedSet) {
            if (cardCountMap.get(currentCard) == 1) {
                comparisonList.add(currentCard);
            }
        }

        // 更新原集合，移除重复的卡片
        cardList.clear();
        cardList.addAll(comparisonList);
    }

	/**
	 * 去重排序后，移除相邻连续的两张牌（数字为1或8的牌不作为起始牌）
	 * 
	 * @param cardList 卡牌列表
	 */
	public static void removeConsecutivePairs(List<Integer> cardList) {
		// 检查输入是否为空
		if (cardList == null || cardList.size() < 2) {
			return;
		}

		// 使用TreeSet来去除重复并排序
		List<Integer> sortedCards = new ArrayList<>(new TreeSet<>(cardList));

		// 用于存储最终结果的列表
		List<Integer> result = new ArrayList<>();

		// 遍历排序后的卡片列表，筛选出不需要删除的卡片
		int i = 0;
		// Walks the sorted distinct codes. A code whose digit is not 1 or 8 is dropped along with
		// its neighbour when that next code is exactly one higher, which can only happen within
		// one suit. [103, 103, 104, 107] ends as [107], while [101, 102] stays.
		while (i < sortedCards.size()) {
			// 计算当前卡的数字部分
			int num = sortedCards.get(i) % 100;

			// 检查是否是特殊牌（1或8）
			boolean is1or8 = (num == 1 || num == 8);

			// 如果不是特殊牌，检查是否与下一张卡连续
			if (!is1or8 && i < sortedCards.size() - 1) {
				// 检查与下一张卡是否连续
				if (sortedCards.get(i + 1) - sortedCards.get(i) == 1) {
					i += 2; // 跳过连续的两张卡
					continue;
				}
			}

			// 如果不需要删除，将当前卡加入结果列表
			result.add(sortedCards.get(i));
			i++;
		}

		// 将原卡片列表更新为结果列表，即删除不需要的卡
		cardList.clear();
		cardList.addAll(result);
	}

	/**
	 * Returns a new list holding only the tiles with digit 1 or 9, keeping duplicates and their
	 * order. The input list is not changed.
	 */
	public static List<Integer> qubianzhang(List<Integer> cards) {
		if (cards == null || cards.isEmpty()) {
			return new ArrayList<>();
		}

		// 创建结果列表
		List<Integer> result = new ArrayList<>();

		// 只保留数字为1或9的牌
		for (Integer card : cards) {
			int value = card % 100;
			boolean is1or9 = (value == 1 || value == 9);

			if (is1or9) {
				result.add(card);
			}
		}

		return result;
	}

	/**
	 * 检查出来 相差为2的两张牌（坎张），去重排序后将其移除
	 * 
	 * @param cardList 卡牌列表
	 */
	public static void removeGappedPairs(List<Integer> cardList) {
		if (cardList == null || cardList.size() < 2) {
			return; // 若列表为空或长度小于2，不需要处理
		}

		// 使用TreeSet来去除重复并排序，避免多次排序调用
		List<Integer> sortedCards = new ArrayList<>(new TreeSet<>(cardList));

		// 用于记录需要删除的卡牌
		Set<Integer> cardsToRemove = new HashSet<>();

		// For each unmarked code, later unmarked codes are scanned until one is exactly two
		// higher, which marks both, or more than two higher, which ends the scan. Nothing is
		// marked when there are only two distinct codes.
		for (int i = 0; i < sortedCards.size(); i++) {
			Integer currentCard = sortedCards.get(i);
			// 检查是否需要跳过当前卡片
			if (!cardsToRemove.contains(currentCard)) {
				// 寻找可能的卡片组合
				for (int j = i + 1; j < sortedCards.size(); j++) {
					Integer nextCard = sortedCards.get(j);
					//下一张卡片没有被删除
					if(!cardsToRemove.contains(nextCard)) {
						//寻找相差为2的卡片
						int diff = nextCard - currentCard;
								if(diff == 2 && sortedCards.size() > 2) {
									cardsToRemove.add(currentCard);
									cardsToRemove.add(nextCard);
									// 检查是否应该保留这两张牌
			                        if (j + 1 < sortedCards.size()) {
			                            Integer nextnextCard = sortedCards.get(j + 1);
			                            // 如果再下一张牌的个位数是2、5、6，则保留这两张牌
			                            int nextnextValue = nextnextCard % 100;
			                            // The pair stays when the code right after the partner has
			                            // digit 2, 5 or 6. [103, 105, 106] is kept whole, while
			                            // [103, 105, 109] becomes [109].
			                            if (nextnextValue == 2 || nextnextValue == 5 || nextnextValue == 6) {
			                                cardsToRemove.remove(currentCard);
			                                cardsToRemove.remove(nextCard);
			                            }
			                        }
			                        break;
								} else if (diff > 2) {
									// 如果差值大于2，则不再需要继续查找当前卡片的组合
									break;
								}
					}
				}
			}
	    }
		 // The result is rebuilt from the sorted distinct codes, so repeated codes keep only one
		 // copy, even for tiles that stay.
		 List<Integer> result = new ArrayList<>();
		    for (Integer card : sortedCards) {
		        if (!cardsToRemove.contains(card)) {
		            result.add(card);
		        }
		    }

		    // 清空原列表并添加结果
		    cardList.clear();
		    cardList.addAll(result);
	}
	
	/**
	 * 从 cards 中移除与手牌中同花色且相差1或2的牌（若会全部移除则不移除）
	 * 
	 * @param cards 待处理的卡牌列表
	 * @param cardInHand 手牌列表
	 */
	public static void haveBetween(List<Integer> cards, List<Integer> cardInHand) {
	    if (cards == null || cardInHand == null || cards.size() <= 1 || cardInHand.size() <= 1) {
	        return;
	    }

	    // 使用 HashSet 来存储需要删除的卡牌
	    Set<Integer> cardsToRemove = new HashSet<>();
	    // 使用一个 Map 来记录每种牌的花色
	    Map<Integer, Integer> cardTypes = new HashMap<>();

	    // 预处理 cardInHand 中的每张卡牌
	    for (int handCard : cardInHand) {
	        // Maps each hand code to its suit; a repeated code just overwrites the same entry.
	        cardTypes.put(handCard, handCard / 100);  // 计算牌的花色
	    }

	    // 遍历 cards 中的每张卡牌
	    for (int card : cards) {
	        // A tile is marked when any same-suit hand tile is one or two away. An identical code,
	        // difference 0, does not count.
	        int currentCardType = card / 100;

	        // 遍历 cardInHand 中的每一张卡牌，检查是否满足条件
	        for (int handCard : cardInHand) {
	            // 如果卡牌的花色不同，跳过
	            if (cardTypes.get(handCard) != currentCardType) {
	                continue;
	            }

	            // 计算卡牌之间的差距
	            int diff = Math.abs(card - handCard);
	            
	            // 如果差距为1或者2，则认为该卡需要删除
	            if (diff == 1 || diff == 2) {
	                cardsToRemove.add(card);
	                break; // 只需要找到一张即可，不用继续遍历
	            }
	        }
	    }

	    // 不会全部删除时，一次性移除所有需要删除的卡牌
	    if (cards.size() - cardsToRemove.size() > 0) {
	        // removeAll drops every copy of a marked code, not just one.
	        cards.removeAll(cardsToRemove);
	    }
	    // 输出结果（调试用）
	    System.out.println("删除的牌: " + cardsToRemove);
	    System.out.println("cards剩余: " + cards);
	}


	/**
	 * 将计数数组转换为牌列表
	 * 
	 * @param counts 计数数组
	 * @return 转换后的牌列表
	 */
	private static List<Integer> convertCountToCards(int[][] counts) {
		if (counts == null) {
			return new ArrayList<>();
		}

		List<Integer> cardInHand = new ArrayList<>();

		// Reverses countTiles: row i becomes suit i + 1 and each count expands into that many
		// codes. The bounds cap the output at five suits and digits 1-9.
		for (int i = 0; i < counts.length && i < 5; i++) {
			int suit = i + 1;
			for (int j = 1; j < counts[i].length && j <= 9; j++) {
				int number = counts[i][j];
				int cardCode = suit * 100 + j;
				for (int k = 0; k < number; k++) {
					cardInHand.add(cardCode);
				}
			}
		}

		return cardInHand;
	}

	/*
	 * 依次打出手牌中的每一张，检查打出后是否听牌，返回打出后可以听牌的牌。
	 * 候选胡牌只包含花色1和花色2的1-9。
	 */
	 public static List<Integer> checktingpai(List<Integer> cardhand) {

	    if (cardhand == null || cardhand.isEmpty()) {
	        return new ArrayList<>();
	    }
	    List<Integer> tpcards = new ArrayList<>();
	    List<Integer> tmphc = new ArrayList<>(cardhand);
	    // 构建候选牌列表
		List<Integer> candidateCards = new ArrayList<>();
		        
		// 添加花色1和花色2的1-9
		for (int j = 101; j <= 109; j++) {
		    // Candidate winning tiles are digits 1-9 of suits 1 and 2 only, 18 codes in all; no
		    // tile of another suit is ever tried.
		    candidateCards.add(j);
		}
		for (int j = 201; j <= 209; j++) {
		    candidateCards.add(j);
		}

		// 尝试从手牌中移除每一张牌，然后检查是否听牌
		for (int i = 0; i < cardhand.size(); i++) {
		    // Rotates the copy: the head is taken out, tested against every candidate, then
		    // appended at the end. Each position is left out exactly once, and the copy ends in
		    // its original order.
		    Integer tmpcard = tmphc.remove(0);
		    for (Integer candidate : candidateCards) {
		        WinCard win = new WinCard(tmphc, candidate);
		        // A discard is recorded at the first candidate for which WinCard reports a win
		        // with the remaining tiles. A repeated code in the hand adds no second entry.
		        if (win.tryWin()) {
		            if (!tpcards.contains(tmpcard)) {
		                tpcards.add(tmpcard);
		                break;
		            }
		        }
		    }
		    tmphc.add(tmpcard);
		}
		return tpcards;
	}
	  
	    /**
	     * Returns the discards to offer, in this priority: tiles that are both checktingpai
	     * results and checkNormalHu leftovers; otherwise all checktingpai results; otherwise all
	     * leftovers; otherwise an empty list.
	     */
	    public static List<Integer> analyzeBestDiscard(List<Integer> cardInHand) {
	    	if (cardInHand == null || cardInHand.isEmpty()) {
				return new ArrayList<>();
			}
	    	//听牌
	    	List<Integer> checktingpai = checktingpai(cardInHand);
	    	System.out.println("打出这种牌后可以听牌 " + checktingpai);
	    	
	    	//获取还差多少牌
	    	Map<String, Object> map = new HashMap<>();
	    	Map<String, Object> map2 = new HashMap<>();
	    	// Starts from a new map because checkMelds writes only when a key is absent or a
	    	// result is at least as good.
	    	checkNormalHu(cardInHand, map);

	    	List<Integer> suggested = (List<Integer>) map.get("cardResiue");
	    	if (suggested == null) {
				suggested = new ArrayList<>();
			}
	    	
	    	//最终打出得牌
	    	List<Integer> zuizhongchupai = new ArrayList<>();
	    	
	    	// zuizhongchupai 既是 听牌列表 又是 建议打出得牌
			findIntersectionCards(checktingpai, suggested, zuizhongchupai);
			// 如果听牌有多张 ，并且为空 则允许打出任何听牌
		    if (checktingpai.size() > 1 && zuizhongchupai.isEmpty()) {
		    	zuizhongchupai.addAll(checktingpai);
			}	    
		    //建议打出的牌为空 则允许打出任何听牌
		    if(zuizhongchupai.isEmpty()) {
		    	zuizhongchupai.addAll(checktingpai);
		    }
		    
		    //听牌为空 则允许打出建议打出的牌
		    if(zuizhongchupai.isEmpty()) {
		    	zuizhongchupai.addAll(suggested);
		    }
					    
	    	System.out.println("zuizhongchupai" + zuizhongchupai);
	    	if(zuizhongchupai.isEmpty()) {
	    		return new ArrayList<>();
	    	}else {
	    		return zuizhongchupai;
	    	}
	    }
	    
	    /**
	     * 从候选牌中选出一张打出，优先选择非258将牌
	     * 
	     * @param cards 候选牌列表
	     * @return 选出的牌，列表为空时返回 null
	     */
	    public static Integer selectBestCardRemove258(List<Integer> cards) {
	        if (cards == null || cards.isEmpty()) {
	            return null;
	        }
	        
	        if (cards.size() == 1) {
	            return cards.get(0);
	        }
	        
	        // 检查258将牌
	        List<Integer> non258Cards = new ArrayList<>();
	        List<Integer> is258Cards = new ArrayList<>();
	        
	        // Tiles of suits 1-3 with digit 2, 5 or 8 are held back. For [205, 107, 104], only 107
	        // and 104 go on, and 107 is returned since neither has digit 1, 9, 2 or 8.
	        for (Integer card : cards) {
	            if (is258Jiang(card)) {
	                is258Cards.add(card);
	            } else {
	                non258Cards.add(card);
	            }
	        }

	        System.out.println("258将牌: " + is258Cards);
	        System.out.println("非258牌: " + non258Cards);

	        // 优先选择非258牌
	        if (!non258Cards.isEmpty()) {
	            return selectBestSingleCard(non258Cards);
	        }
	        
	        // 如果都是258牌，则按规则选择
	        if (!is258Cards.isEmpty()) {
	            return selectBestSingleCard(is258Cards);
	        }
	        
	        return null;
	    }

	    // 判断卡牌是否为258将牌
	    private static boolean is258Jiang(int card) {
	        // Unlike is258JiangValue, this also requires suit 1-3, so 402 does not count.
	        int suit = card / 100;
	        int num = card % 100;
	        
	        if (suit >= 1 && suit <= 3) { // 花色1-3
	            return num == 2 || num == 5 || num == 8;
	        }
	        
	        return false;
	    }

	    // 判断数字是否为258将牌
	    private static boolean is258JiangValue(int value) {
	        return value == 2 || value == 5 || value == 8;
	    }

	    // 处理特殊情况的方法
	    private static void processSpecialCase(List<Integer> cardResiue, int willNeedMeldNumber, Map<String, Object> map) {
	        // Two codes more than one apart, including tiles of different suits, count as one more
	        // missing meld, and the first tile is dropped: [103, 106] with one meld needed stores
	        // 2 and [106]. Equal or adjacent codes keep the count, and the first tile is dropped
	        // only if its digit is 2, 5 or 8.
	        int difference = Math.abs(cardResiue.get(0) - cardResiue.get(1));
	        if (difference > 1) {
	            map.put("remainingMelds", willNeedMeldNumber + 1);
	            if (cardResiue.size() > 1) {
	                cardResiue.remove(0);
	            }
	            map.put("cardResiue", cardResiue);
	        } else {
	            int num = cardResiue.get(0) % 100;
	            if (is258JiangValue(num)) {
	                // 258将牌 可以取出做将
	                if (cardResiue.size() > 1) {
	                    cardResiue.remove(0);
	                }
	                map.put("remainingMelds", willNeedMeldNumber);
	            } else {
	                map.put("remainingMelds", willNeedMeldNumber);
	            }
	            map.put("cardResiue", cardResiue);
	        }
	    }

	    // 查找交集的方法
	    private static void findIntersectionCards(List<Integer> checktingpai, List<Integer> suggested, List<Integer> result) {
	        if (checktingpai.isEmpty()) return;
	        
	        // Results follow the order of checktingpai.
	        for (Integer card : checktingpai) {
	            if (suggested.contains(card)) {
	                result.add(card);
	            }
	        }
	    }

	    /**
	     * 选择单牌
	     * 或者 边张 坎张都没有 直接也就是孤牌 优先打出
	     * @param cardResiue 卡牌列表
	     * @return 最合适的单牌
	     */
	    public static Integer selectBestSingleCard(List<Integer> cardResiue) {
	        if (cardResiue == null || cardResiue.isEmpty()) {
	            return null;
	        }
	        // Picks the first tile with digit 1 or 9, else the first with digit 2 or 8, else the
	        // first element. Because orElseGet is lazy, the second search runs only when no 1 or 9
	        // is present.
	        return cardResiue.stream()
	            .filter(card -> {
	                int num = card % 100;
	                return num == 1 || num == 9; // 边张
	            })
	            .findFirst()
	            .orElseGet(() ->
	                cardResiue.stream()
	                    .filter(card -> {
	                        int num = card % 100;
	                        return num == 2 || num == 8; // 坎张
	                    })
	                    .findFirst()
	                    .orElse(cardResiue.get(0)) // 默认取第一张
	            );
	    }
   
	public static void main(String[] args) {
		//测试数据 之后可以把玩家当前手上所有的牌列出来，看看胡哪些牌
		List<Integer> test1 = new ArrayList<Integer>();
		test1.add(209);
		test1.add(208);
		test1.add(208);
		test1.add(207);
		test1.add(205);
		test1.add(107);
		test1.add(107);
		test1.add(105);
		test1.add(104);
		test1.add(103);
		test1.add(103);
		test1.add(103);
		test1.add(102);
		test1.add(104);
		System.out.println("手牌：" + test1);
		List<Integer> bestDiscard = analyzeBestDiscard(test1);
		Integer bestCard = selectBestCardRemove258(bestDiscard);
		Map<String, Object> map = new HashMap<>();
		// Runs again with a new map so its stored values can be printed, since analyzeBestDiscard
		// does not return its own map.
		checkNormalHu(test1, map);
		System.out.println("map:" + map);
		System.out.println("ww" + bestCard);
	}
	
}
