/*
 * Tracks one robot player's Changsha mahjong state and answers server messages on its behalf; the
 * state covers the hand, the robot's own discards, the pong, chow and kong groups, and the session
 * and token. Incoming messages feed the hand through cardInHead, getCard and updateHandCard.
 * actionCard and outCard consult the shared static analyzer to decide claims and discards, update
 * the local groups and send the reply through the TaurusClient. The whole state can be written to
 * and read back from a Redis hash keyed by connection id, so saveToRedis and restoreFromRedis must
 * use the same id. The list and map fields are final, so references handed out by the getters keep
 * seeing every later change.
 */
package robot.mj.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.robot.Util;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import redis.clients.jedis.Jedis;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.util.CardUtil;
import taurus.util.ChangShaSuanFaTest;
import taurus.util.ChangshaWinSplitCard;

public class HuNanChangSha {

    /**
     * Set only by drawCard from the card field of an 812 message, and persisted to Redis as a
     * decimal string.
     */
    public int changShaCard = 0;

    public static boolean isTinPeng = false;
    
    /**
     * Saved and restored with the other groups and exposed live through getchangShaCardInhandgang.
     */
    private final List<Integer> changShaCardInhandgang =new ArrayList<Integer>();
    /**
     * The robot's own discards in play order: outCard appends each played card, shanchuchuguopai
     * removes one that a non-robot player claimed, and actionCard counts them together with the
     * hand when judging a kong.
     */
    private final List<Integer> changShachuguopai = new ArrayList<Integer>();
    /**
     * Live hand: cards enter from 811 and 819 messages or updateHandCard, and leave when the robot
     * discards or melds.
     */
    private final List<Integer> changShaCardInhand = new ArrayList<Integer>();
    /**
     * Card-to-count map that is only persisted here; Gson turns its JSON string keys back into
     * Integer keys on restore through the TypeToken.
     */
    private final Map<Integer,Integer> chuGuoPainum = new HashMap<Integer,Integer>();
    /**
     * Each kong made by actionCard adds four copies of its card here, whatever number of copies
     * left the hand.
     */
    private final List<Integer> gangdepai = new ArrayList<Integer>();//存杠得牌
    /**
     * Each pong adds three copies of the claimed card.
     */
    private final List<Integer> pongGroup = new ArrayList<Integer>();
    /**
     * Each chow adds three cards: the claimed card and the first two opcard entries.
     */
    private final List<Integer> chowGroup = new ArrayList<Integer>();
    /**
     * session and token are sent joined by a comma in the session parameter of every outgoing
     * request.
     */
    public String session = "";
    public String token = "";
    /**
     * Static, so one analyzer instance and its drawnCards field are shared by every HuNanChangSha
     * in the process.
     */
    private static ChangShaSuanFaTest changShaSuanFaTest = new ChangShaSuanFaTest();
    /**
     * Gson instances are thread-safe, so this one static instance serves every save and restore.
     */
    private static final Gson gson = new Gson();
    
    /**
     * Returns the live list rather than a copy; callers that modify it change the robot's state
     * directly.
     */
    public List<Integer> getChangShaCardInhand() {
        return changShaCardInhand;
    }
    public List<Integer> getgangdepai() {
        return gangdepai;
    }

    public List<Integer> getchangShaCardInhandgang() {
        return changShaCardInhandgang;
    }
    
    public List<Integer> getpongGroup() {
        return pongGroup;
    }
    
    public List<Integer> getchowGroup() {
        return chowGroup;
    }
    
    public List<Integer> getChuGuoCardInhand() {
        return changShachuguopai;
    }
    
    public Map<Integer,Integer> getChuGuoPainum() {
        return chuGuoPainum;
    }

    /**
     * 保存HuNanChangSha状态到Redis
     * 使用 {csmj}: 前缀 + connecId作为键
     */
    public void saveToRedis(String connecId) {
        // The connection is taken outside the try, so a failure to obtain it propagates to the
        // caller; any later failure is only logged.
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            // Collections are stored as JSON text so that restoreFromRedis can parse them back
            // with matching TypeTokens; every field name here must match the one read there.
            Map<String, String> stateMap = new HashMap<>();
            
            // 将牌组转换为JSON字符串
            stateMap.put("changShaCardInhand", gson.toJson(changShaCardInhand));
            stateMap.put("changShachuguopai", gson.toJson(changShachuguopai));
            stateMap.put("chuGuoPainum", gson.toJson(chuGuoPainum));
            stateMap.put("gangdepai", gson.toJson(gangdepai));
            stateMap.put("pongGroup", gson.toJson(pongGroup));
            stateMap.put("chowGroup", gson.toJson(chowGroup));
            stateMap.put("changShaCardInhandgang", gson.toJson(changShaCardInhandgang));
            
            // 基本类型直接存储
            stateMap.put("changShaCard", String.valueOf(changShaCard));
            stateMap.put("session", session);
            stateMap.put("token", token);
            
            // The braces make {csmj} a Redis Cluster hash tag, so all such keys hash to the same
            // slot.
            String redisKey = "{csmj}:" + connecId;
            // hmset overwrites the listed fields and leaves any other fields already in the hash
            // as they are.
            jedis.hmset(redisKey, stateMap);
            // The expiry is reset on every save, so the state lives on for an hour after the most
            // recent save.
            jedis.expire(redisKey, 3600); // 设置1小时过期
            
            System.out.println("保存HuNanChangSha状态到Redis: " + connecId);
        } catch (Exception e) {
            System.err.println("保存HuNanChangSha状态到Redis失败: " + e.getMessage());
        } finally {
            // Runs on every path, including after a failure, so the connection is always released.
            jedis.close();
        }
    }

    /**
     * 从Redis恢复HuNanChangSha状态
     */
    public boolean restoreFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{csmj}:" + connecId;
            // hgetAll gives an empty map for a missing or expired key; that case is reported as
            // false and the state is left untouched.
            Map<String, String> stateMap = jedis.hgetAll(redisKey);
            
            if (stateMap == null || stateMap.isEmpty()) {
                System.out.println("Redis中没有找到HuNanChangSha状态数据: " + connecId);
                return false;
            }

            // 恢复牌组数据
            if (stateMap.containsKey("changShaCardInhand")) {
                // Each collection is cleared only when its field is present and is then refilled
                // in place, so the final field keeps the same object. A missing field keeps the
                // current contents, and a JSON null leaves the collection empty.
                changShaCardInhand.clear();
                List<Integer> handCards = gson.fromJson(stateMap.get("changShaCardInhand"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (handCards != null) {
                    changShaCardInhand.addAll(handCards);
                }
            }
            
            if (stateMap.containsKey("changShachuguopai")) {
                changShachuguopai.clear();
                List<Integer> outCards = gson.fromJson(stateMap.get("changShachuguopai"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (outCards != null) {
                    changShachuguopai.addAll(outCards);
                }
            }
            
            if (stateMap.containsKey("chuGuoPainum")) {
                chuGuoPainum.clear();
                // The TypeToken tells Gson to convert the JSON object's string keys back into
                // Integer keys.
                Map<Integer, Integer> painum = gson.fromJson(stateMap.get("chuGuoPainum"), 
                    new TypeToken<Map<Integer, Integer>>(){}.getType());
                if (painum != null) {
                    chuGuoPainum.putAll(painum);
                }
            }
            
            if (stateMap.containsKey("gangdepai")) {
                gangdepai.clear();
                List<Integer> gangCards = gson.fromJson(stateMap.get("gangdepai"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (gangCards != null) {
                    gangdepai.addAll(gangCards);
                }
            }
            
            if (stateMap.containsKey("pongGroup")) {
                pongGroup.clear();
                List<Integer> pongCards = gson.fromJson(stateMap.get("pongGroup"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (pongCards != null) {
                    pongGroup.addAll(pongCards);
                }
            }
            
            if (stateMap.containsKey("chowGroup")) {
                chowGroup.clear();
                List<Integer> chowCards = gson.fromJson(stateMap.get("chowGroup"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (chowCards != null) {
                    chowGroup.addAll(chowCards);
                }
            }
            
            if (stateMap.containsKey("changShaCardInhandgang")) {
                changShaCardInhandgang.clear();
                List<Integer> gangHandCards = gson.fromJson(stateMap.get("changShaCardInhandgang"), 
                    new TypeToken<List<Integer>>(){}.getType());
                if (gangHandCards != null) {
                    changShaCardInhandgang.addAll(gangHandCards);
                }
            }
            
            // 恢复基本类型数据
            if (stateMap.containsKey("changShaCard")) {
                // A non-numeric value throws NumberFormatException, which is caught below;
                // collections parsed before that point stay replaced while the method returns
                // false.
                changShaCard = Integer.parseInt(stateMap.get("changShaCard"));
            }
            
            // Absent fields fall back to the empty string.
            session = stateMap.getOrDefault("session", "");
            token = stateMap.getOrDefault("token", "");
            
            System.out.println("从Redis恢复HuNanChangSha状态成功: " + connecId + ", 手牌数量: " + changShaCardInhand.size());
            return true;
            
        } catch (Exception e) {
            System.err.println("从Redis恢复HuNanChangSha状态失败: " + e.getMessage());
            return false;
        } finally {
            jedis.close();
        }
    }

    /**
     * 从Redis删除HuNanChangSha状态
     */
    public static void removeFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            // Static, so a saved state can be dropped without an instance; deleting a key that
            // does not exist has no effect in Redis.
            String redisKey = "{csmj}:" + connecId;
            jedis.del(redisKey);
            System.out.println("从Redis删除HuNanChangSha状态: " + connecId);
        } catch (Exception e) {
            System.err.println("从Redis删除HuNanChangSha状态失败: " + e.getMessage());
        } finally {
            jedis.close();
        }
    }

    /**
     * Only a message with args 812 and a non-null param updates changShaCard; every path returns
     * null.
     */
    public String drawCard(String args, Message message) {
        if (args.equalsIgnoreCase("812")) {
            ITObject param = message.param;
            if (param == null) return null;
            changShaCard = param.getInt("card");
        }
        return null;
    }
    /**
     * For an 819 message that carries a player field, appends the drawn card to the hand and
     * records it on the analyzer; a message without player changes nothing, and every path returns
     * null.
     */
    public String getCard(String args, Message message) {
        if (args.equalsIgnoreCase("819")) {
            ITObject param = message.param;
            if (param == null) return null;
            if (param.getInt("player") != null) {
                int drawnCard = param.getInt("card");

                // drawnCards lives on the static analyzer, so the latest draw seen by any instance
                // overwrites it.
                changShaSuanFaTest.drawnCards = drawnCard;
                changShaCardInhand.add(drawnCard);
                
                System.out.println("param.getInt(player)"+param.getInt("player"));
                System.out.println("摸到的牌 +++++++++  "+drawnCard);
            }
        }
        return null;
    }
    /**
     * For an 811 message, appends every card_list entry to the hand in order without clearing it
     * first, so any earlier cards stay in front of the new ones.
     */
    public String cardInHead(String args, Message message) {
        if (args.equalsIgnoreCase("811")) {
            ITObject param = message.param;
            if (param == null) return null;
            
            ITArray cardList = param.getTArray("card_list");

            for (int j = 0; j < cardList.size(); j++) {
                changShaCardInhand.add(cardList.getInt(j));
            }
            System.out.println("changShaCardInhand" + changShaCardInhand);
        }
        return null;
    }
    
    /**
     * Replaces the hand's contents while keeping the same list object, so getter references stay
     * valid; addAll copies the elements, so later changes to handCard are not seen.
     */
    public void updateHandCard(List<Integer> handCard) {
        System.out.println("updateHandCard同步手牌:"+handCard);
        changShaCardInhand.clear();
        System.out.println("updateHandCard同步手牌changShaCardInhand:"+changShaCardInhand);
        changShaCardInhand.addAll(handCard);
        System.out.println("updateHandCard同步手牌add:"+changShaCardInhand);
    }
    
    /**
     * Replaces the discard list's contents in place, in the same way as updateHandCard.
     */
    public void updateOutCard(List<Integer> outCard) {
        changShachuguopai.clear();
        changShachuguopai.addAll(outCard);
    }



/*#####################################################################################################################################*/

    /**
     * 根据提示列表决定胡、杠、吃、碰或过
     */
    public String actionCard(ITObject param, TaurusClient taurusclient) {
        // tip_list holds the actions the server offers, and each entry is read for type, id,
        // weight and card. The reply always goes out as a 612 request whose id is either the
        // chosen tip's id or 0 to pass.
        ITArray tip_list = param.getTArray("tip_list");
        ITObject params = TObject.newInstance();
        int card = 0;
        
        //复制手牌List
        List<Integer> yupanhandcard = new ArrayList<Integer>();
        // Snapshot of the hand taken before any meld is applied; the scoring and the later kong
        // checks read it while the live hand may change.
        yupanhandcard.addAll(changShaCardInhand);
        
        // Whether this analyzer result is non-empty is the only thing that sets beforelisten; it
        // is judged on the live hand with the current groups.
        List<Integer> shifoutingpai = changShaSuanFaTest.handscardshifoutingpai(changShaCardInhand,chowGroup,pongGroup,gangdepai);
        boolean beforelisten = false;
        System.out.println("shifoutingpai"+shifoutingpai);
        if (shifoutingpai.size() > 0) {
            beforelisten = true;
        }
        System.out.println("beforelisten"+beforelisten);
        
        // A type 6 tip is answered first wherever it sits in the list, so no kong or claim is
        // considered once one is offered.
        for (int i = 0; i < tip_list.size(); i++) {
            TObject tip = (TObject) tip_list.get(i).getObject();
            int type = tip.getInt("type");
            int id = tip.getInt("id");
            if (type == 6) {
                // qi is 0 in every request this class sends.
                params.putString("session", session + "," + token);
                params.putInt("qi", 0);
                params.putInt("id", id);
                taurusclient.send("612", params, x -> {
                });
                return "胡牌";
            }
            
        }
        
        
        // Only tips of types 3, 4 and 5 with weight 4 enter this pass. The first such tip always
        // ends the method, either by taking the kong with its id or by passing with id 0.
        for (int i = 0; i < tip_list.size(); i++) {
            TObject tip = (TObject) tip_list.get(i).getObject();
            int type = tip.getInt("type");
            int id = tip.getInt("id");
            int weight = tip.getInt("weight");
            card = tip.getInt("card");

            if (type == 5 || type == 3 || type == 4) {
                if(weight==4) {

                    //第一步，是否不补
                    List<Integer> gangusecars = new ArrayList<Integer>();
                    // Working on a copy lets the hand be tested with the kong cards removed
                    // without touching the live hand.
                    gangusecars.addAll(changShaCardInhand);
                    if (type == 3) {
                        // Type 3 takes three copies of the card out of the hand, type 4 takes four
                        // and type 5 takes one; the same counts are used when the kong is actually
                        // made.
                        Util.removeCard(gangusecars, card, 3);
                        List<Integer> shifoutingpai3 = changShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
                        System.out.println(shifoutingpai3);
                        if (shifoutingpai3.size() > 0) {
                            //能补，看剩余扩张后续牌
                            List<Integer> allList = new ArrayList<>();
                            //out card   card in   hands
                            allList.addAll(changShaCardInhand);
                            allList.addAll(changShachuguopai);
                            // The count is taken over the analyzer's list against the cards the
                            // robot can see, meaning its live hand plus its own discards, and a
                            // count of zero declines the kong.
                            int jutingnum = changShaSuanFaTest.getTingPainum(shifoutingpai3,allList);
                            // For example, for a type 3 tip on a card held three times, the test
                            // hand lacks those three copies; a non-empty analyzer list with a
                            // count of 2 takes the kong, while a count of 0 passes.
                            if(jutingnum==0){
                                //不开杠
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", 0);
                                taurusclient.send("612",params,x ->{
                                });
                                return "不开杠";
                            }else{
                                //直接开杠
                                Util.removeCard(changShaCardInhand,card,3);
                                // The live hand is changed only after the decision, so local state
                                // matches the request sent just below.
                                gangdepai.addAll(Collections.nCopies(4, card));
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", id);
                                taurusclient.send("612",params,x ->{
                                });
                                return "开杠";
                            }

                        } else {
                            params.putString("session",session +","+ token);
                            params.putInt("qi", 0);
                            params.putInt("id", 0);
                            taurusclient.send("612",params,x ->{
                            });
                            return "不开杠";

                        }
                    } else  if (type == 4) {
                        //第一步，是否不补
                        Util.removeCard(gangusecars, card, 4);
                        List<Integer> shifoutingpai4 = changShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
                        if (shifoutingpai4.size() > 0) {
                            List<Integer> allList = new ArrayList<>();
                            allList.addAll(changShaCardInhand);
                            allList.addAll(changShachuguopai);
                            int jutingnum = changShaSuanFaTest.getTingPainum(shifoutingpai4,allList);
                            if(jutingnum==0){
                                //不开杠
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", 0);
                                taurusclient.send("612",params,x ->{
                                });
                                return "不开杠";
                            }else{
                                //直接开杠
                                Util.removeCard(changShaCardInhand,card,4);
                                gangdepai.addAll(Collections.nCopies(4, card));
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", id);
                                taurusclient.send("612",params,x ->{
                                });
                                return "开杠";
                            }
                        } else {
                            params.putString("session",session +","+ token);
                            params.putInt("qi", 0);
                            params.putInt("id", 0);
                            taurusclient.send("612",params,x ->{
                            });
                            return "不开杠";

                        }


                    } else  if (type == 5) {
                        // Type 5 removes a single copy from the hand yet still adds four copies to
                        // gangdepai.
                        Util.removeCard(gangusecars, card, 1);
                        List<Integer> shifoutingpai5 = changShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
                        if (shifoutingpai5.size() > 0) {
                            List<Integer> allList = new ArrayList<>();
                            allList.addAll(changShaCardInhand);
                            allList.addAll(changShachuguopai);
                            int jutingnum = changShaSuanFaTest.getTingPainum(shifoutingpai5,allList);
                            if(jutingnum==0){
                                //不开杠
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", 0);
                                taurusclient.send("612",params,x ->{
                                });
                                return "不开杠";
                            }else{
                                //直接开杠
                                Util.removeCard(changShaCardInhand,card,1);
                                gangdepai.addAll(Collections.nCopies(4, card));
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", id);
                                taurusclient.send("612",params,x ->{
                                });
                                return "开杠";
                            }
                        } else {
                            params.putString("session",session +","+ token);
                            params.putInt("qi", 0);
                            params.putInt("id", 0);
                            taurusclient.send("612",params,x ->{
                            });
                            return "不开杠";

                        }


                    }

                }
            }
        }
        // Big-win level of the snapshot hand, passed to the chow and pong scoring.
        //上一次手牌能否听牌，或者听大胡
        int beforeIsDahu = changShaSuanFaTest.checkDahu(yupanhandcard,chowGroup,pongGroup,gangdepai);
        System.out.println("bef:"+beforeIsDahu);
        // A 13-card snapshot that was found ready is forced to level 5 whatever checkDahu
        // returned. For example, a ready 13-card hand scored 0 becomes 5, while a ready 10-card
        // hand keeps its checkDahu value.
        if(yupanhandcard.size() ==13){
            if(beforelisten){
                beforeIsDahu = 5;
            }
        }

        // Passed empty to both scoring calls; nothing in this class fills it.
        List<Integer> allSeeCard = new ArrayList<>();

        // Only tips whose scoring returned a non-empty object are kept here, keyed by tip id.
        // idObject keeps weight, type and opcard for every tip, so the winner's meld can be
        // applied afterwards.
        Map<Integer,ITObject> pingfenResult = new HashMap<>();            //id  评分
        Map<Integer,ITObject> idObject = new HashMap<>();
        for (int i = 0; i < tip_list.size(); i++) {
            TObject tip = (TObject) tip_list.get(i).getObject();
            int type = tip.getInt("type");
            int id = tip.getInt("id");
            int weight = tip.getInt("weight");
            card = tip.getInt("card");
            ITArray optcard = tip.getTArray("opcard");

            if(type == 6) {
                params.putString("session",session +","+ token);
                params.putInt("qi", 0);
                params.putInt("id", id);
                taurusclient.send("612",params,x ->{
                });
                return "胡牌";
            }
            
            ITObject tmp = new TObject();
            
            // Type 1 is scored as a chow and type 2 as a pong; any other type leaves tmp as an
            // empty TObject and is never scored.
            switch (type) {
                case 1:
                    tmp = changShaSuanFaTest.pingguChi(beforelisten,card,optcard,yupanhandcard ,beforeIsDahu,allSeeCard,chowGroup,pongGroup,gangdepai,changShachuguopai);
                    break;
                case 2:
                    tmp = changShaSuanFaTest.pingguPeng(beforelisten,card,optcard,yupanhandcard,beforeIsDahu,allSeeCard,chowGroup,pongGroup,gangdepai,changShachuguopai);
                    break;
                default:

            }
            
            if(tmp.size() >0) {
                pingfenResult.put(id, tmp);
            }
            

            //把对应的入参信息
            ITObject tipInfo = new TObject();
            tipInfo.putInt("weight", weight);
            tipInfo.putInt("type", type);
            tipInfo.putTArray("opcard", optcard);
            idObject.put(id,tipInfo);
        }

        System.out.println(pingfenResult);
        // When at least one chow or pong was scored, suanfen picks a tip id from the scored
        // entries, and a result of 0 means the robot passes.
        if(pingfenResult.size() >0) {
            //计算分数
            int changeid = changShaSuanFaTest.suanfen(pingfenResult);
            System.out.println("changeid:"+changeid);
            if(changeid == 0){
                //不动
                params.putString("session",session +","+ token);
                params.putInt("qi", 0);
                params.putInt("id", 0);
                taurusclient.send("612",params,x ->{
                });
                return null;
            }

            //只有评分胜利者才需要移除无效牌组
            for(Map.Entry<Integer,ITObject> entry:idObject.entrySet()){
                // getKey returns an Integer and changeid is an int, so == unboxes the key and
                // compares values.
                if(entry.getKey() == changeid){
                    ITObject tmp = entry.getValue();
                    System.out.println("tmp ++++++++++=  "+tmp);
                    
                    // Pong: two copies of opcard[0] leave the hand and three copies go into
                    // pongGroup, the third copy standing for the claimed card.
                    if(tmp.getInt("type") == 2 ){
                        ITArray outcards = tmp.getTArray("opcard");
                        Util.removeCard(changShaCardInhand,outcards.getInt(0),2);
                        pongGroup.add(outcards.getInt(0));
                        pongGroup.add(outcards.getInt(0));
                        pongGroup.add(outcards.getInt(0));
                        
                    }else if(tmp.getInt("type") == 1){
                        ITArray outcards = tmp.getTArray("opcard");
                        
                        // Chow: one copy of each opcard entry leaves the hand. chowGroup then
                        // receives card, which holds the card field of the last tip read in the
                        // loop above, followed by the first two opcard entries.
                        for(int i = 0;i<outcards.size();i++){
                            Util.removeCard(changShaCardInhand,outcards.getInt(i),1);
                        }
                        System.out.println("判断吃 +++++++++"+card);
                        System.out.println("判断吃 =========="+outcards);
                        chowGroup.add(card);
                        chowGroup.add(outcards.getInt(0));
                        chowGroup.add(outcards.getInt(1));
                        
                    }
                }
            }
            
            params.putString("session",session +","+ token);
            params.putInt("qi", 0);
            // The winning id is sent only after the local groups have been updated.
            params.putInt("id", changeid);
            taurusclient.send("612",params,x ->{
            });

            return null;

        }

/************************************************************************************************************************************/
        //不形成评分，再看要不要补


        for (int i = 0; i < tip_list.size(); i++) {
            // Reached only when no chow or pong was scored. Each tip is weighed as a possible
            // kong, and the first tip that reaches a decision ends the method.
            TObject tip = (TObject) tip_list.get(i).getObject();
            int type = tip.getInt("type");
            int id = tip.getInt("id");
            int weight = tip.getInt("weight");
            card = tip.getInt("card");
            
            Map<String,Object> map = new HashMap<>();
            //杠牌后能胡 ：
            List<Integer> tmpChangSch = new ArrayList<Integer>();
            tmpChangSch.addAll(yupanhandcard);
            // checkNormalHu writes its findings into the map passed to it. map describes the
            // snapshot and map2 describes the snapshot minus the tip's kong cards; below, a
            // non-empty map is what allows a kong, and the remainingMelds entries of the two maps
            // are compared.
            ChangshaWinSplitCard.checkNormalHu(tmpChangSch,map);
            System.out.println("要不要补map:"+map);
            Map<String,Object> map2 = new HashMap<>();
            List<Integer> tmpChangSch2 = new ArrayList<Integer>();
            tmpChangSch2.addAll(yupanhandcard);
            // Types 3, 4 and 5 drop three, four and one copies respectively, matching the counts
            // used when the kong is made; any other type leaves the copy whole.
            if(type==3){
                Util.removeCard(tmpChangSch2,card,3);
            }else if(type==4){
                Util.removeCard(tmpChangSch2,card,4);
            }else if(type==5){
                Util.removeCard(tmpChangSch2,card,1);
            }
            ChangshaWinSplitCard.checkNormalHu(tmpChangSch2,map2);
            System.out.println("要不要补map2:"+map2);
            System.out.println(yupanhandcard);
            //仍然是听牌
            if(beforelisten) {
                // A hand that was ready before the tip always passes, and it does so on the first
                // tip, so later tips are never examined.
                System.out.println("b补");
                params.putString("session",session +","+ token);
                params.putInt("qi", 0);
                params.putInt("id", 0);
                taurusclient.send("612",params,x ->{
                });
                return null;
            }
            
            //听大胡，去一张听大胡
            Map<Integer,List<Integer>> afterDahuOpbg = changShaSuanFaTest.quyizhangDahuTingPai(yupanhandcard,chowGroup,pongGroup,gangdepai);
            //听普通
            Map<Integer,List<Integer>> afterOpbg = changShaSuanFaTest.quyizhangTingPai(yupanhandcard);

            //小碰扩张
            if(type==4 ) {
                // Both analyzer calls run on the snapshot; for a type 4 tip, a non-empty result
                // from either one leads to a pass.
                if(afterDahuOpbg.size()>0 || afterOpbg.size() >0){
                    System.out.println("bs补");
                    params.putString("session",session +","+ token);
                    params.putInt("qi", 0);
                    params.putInt("id", 0);
                    taurusclient.send("612",params,x ->{
                    });
                    return null;
                }
            }

            // A kong is considered only when map is non-empty and the tip's weight is 3; otherwise
            // the loop moves on to the next tip.
            if(map.size()>0){
                if(weight==3) {
                    if (map2.size()>0){
                        // Passes when the kong would leave more remaining melds than now and the
                        // current count is at most 2. For example, map 2 with map2 3 passes, while
                        // map 3 with map2 4, or map 2 with map2 2, goes on to the kong branch.
                        // Both values are parsed from their string form, so both maps must hold
                        // the key.
                        if(Integer.parseInt(map2.get("remainingMelds").toString())>Integer.parseInt(map.get("remainingMelds").toString())&&Integer.parseInt(map.get("remainingMelds").toString())<=2){
                            //不补
                            System.out.println("b补");
                            params.putString("session",session +","+ token);
                            params.putInt("qi", 0);
                            params.putInt("id", 0);
                            taurusclient.send("612",params,x ->{
                            });
                            return null;
                        }else{
                            //补
                            int dh = changShaSuanFaTest.checkDahu(yupanhandcard,chowGroup,pongGroup,gangdepai);
                            // Even here, a snapshot with a positive checkDahu level passes instead
                            // of taking the kong.
                            if(dh>0){
                                System.out.println("不补");
                                params.putString("session",session +","+ token);
                                params.putInt("qi", 0);
                                params.putInt("id", 0);
                                taurusclient.send("612",params,x ->{
                                });
                                return null;
                            }
                            System.out.println("补");
                            params.putString("session",session +","+ token);
                            params.putInt("qi", 0);
                            params.putInt("id", id);
                            // The hand and gangdepai are updated with the same counts as in the
                            // earlier kong pass before the request goes out.
                            if(type==3){
                                Util.removeCard(changShaCardInhand,card,3);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                            }
                            if(type==4){
                                Util.removeCard(changShaCardInhand,card,4);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                            }
                            if(type==5){
                                Util.removeCard(changShaCardInhand,card,1);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                                gangdepai.add(card);
                            }
                            taurusclient.send("612",params,x ->{
                            });
                            return null;
                        }

                    }else{
                        //补
                        params.putString("session",session +","+ token);
                        // When map2 is empty, the kong is taken without further checks.
                        params.putInt("qi", 0);
                        params.putInt("id", id);
                        if(type==3){
                            Util.removeCard(changShaCardInhand,card,3);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                        }
                        if(type==4){
                            Util.removeCard(changShaCardInhand,card,4);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                        }
                        if(type==5){
                            Util.removeCard(changShaCardInhand,card,1);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                            gangdepai.add(card);
                        }
                        taurusclient.send("612",params,x ->{
                        });
                        return null;
                    }

                }

            }

        }
        System.out.println("actchangShaCardInhand"+changShaCardInhand);
        
        // Falls through to a pass when tip_list is empty or when no tip reached a decision.
        params.putString("session",session +","+ token);
        params.putInt("qi", 0);
        params.putInt("id", 0);
        taurusclient.send("612",params,x ->{
        });
        return null;
    }
    
    
/*##############################################################################################################################################################*/

    /**
     * 换位消息
     */
    public static String changePlayer(String args,Message message){
        // For an 820 message this only reads param and changes no state; every path returns null.
        if (args.equalsIgnoreCase("820")) {
            ITObject param = message.param;
            if (param == null) return null;
        }
        return null;
    }
    

    
    /**
     * Chooses and sends the robot's discard. Every list in the five maps is merged into one list
     * of visible cards, duplicates kept, and the analyzer uses it with the hand and meld groups to
     * pick a card. The hand and discard list are updated at once, while the 611 request is sent on
     * a background task after a random delay. Any exception raised while choosing or updating is
     * swallowed, and the method returns null.
     */
    public String outCard(TaurusClient client, Map<Integer,List<Integer>> playerOutcardsMap,Map<Integer,List<Integer>> playerchisMap,Map<Integer,List<Integer>> playerpengsMap
    ,Map<Integer,List<Integer>> playermingsMap,Map<Integer,List<Integer>> playerzisMap){
        try{
            
            List<Integer> resultList = new ArrayList<>();

            // 1. 添加所有 players cards，不去重
            for (List<Integer> cards : playerOutcardsMap.values()) {
                resultList.addAll(cards);
            }

            // 2. 添加所有 behavior chi，不去重
            for (List<Integer> chis : playerchisMap.values()) {
                resultList.addAll(chis);
            }

            // 3. 添加所有 behavior peng，不去重
            for (List<Integer> pengs : playerpengsMap.values()) {
                resultList.addAll(pengs);
            }

            // 4. 添加所有 behavior minggang，不去重
            for (List<Integer> minggangs : playermingsMap.values()) {
                resultList.addAll(minggangs);
            }

            // 5. 添加所有 behavior zigang，不去重
            for (List<Integer> zigang : playerzisMap.values()) {
                resultList.addAll(zigang);
            }



            System.out.println("长沙麻将出牌"+changShaCardInhand);
            // A non-empty result is parsed as the card to play; an empty or null result falls back
            // to the first card in hand, and an empty hand then throws into the catch below.
            String changShaOutCard = changShaSuanFaTest.outCardSuanFa(changShaCardInhand,pongGroup,chowGroup,gangdepai,resultList);
            System.out.println("长沙麻将出牌"+changShaCardInhand);
            ITObject params = TObject.newInstance();
            int cardToOut;
            if(StringUtil.isNotEmpty(changShaOutCard)){
                cardToOut = Integer.parseInt(changShaOutCard);
            }else {
                cardToOut = changShaCardInhand.get(0);
            }

            params.putInt("card", cardToOut);
            // outcard_list carries only the discards made before this one and is left out entirely
            // on the robot's first discard; the subList view is converted before the new card is
            // appended.
            int outCountBefore = changShachuguopai.size();
            if(outCountBefore >= 1){
                List<Integer> cardsToSend = changShachuguopai.subList(0, outCountBefore);
                params.putTArray("outcard_list", CardUtil.maJiangToTArray(cardsToSend));
            }
            // card_list is taken before the removal, so it still contains the card being played.
            params.putTArray("card_list", CardUtil.maJiangToTArray(changShaCardInhand));
            changShachuguopai.add(cardToOut);
            System.out.println("changShachuguopai ++++ :"+changShachuguopai);
            // Integer.valueOf selects remove(Object), which drops the first matching card;
            // remove(int) would treat the card value as an index.
            changShaCardInhand.remove(Integer.valueOf(cardToOut));
            System.out.println("打过后的手牌 +++ "+changShaCardInhand);
            
            params.putString("session", session + "," + token);

            // runAsync without an executor runs on the common ForkJoinPool, so this method returns
            // before the request is sent while local state already shows the card as played.
            CompletableFuture.runAsync(()->{
                try {
                    int ot = new Random().nextInt(4);

                    // 随机延迟0到3秒后出牌
                    Thread.sleep(ot*1000);
                    client.send("611", params,x ->{

                    });

                }catch (Exception e){
                    System.out.println("Thread error");
                }
            });
        }
        catch (Exception e){

        }

        return   null;
    }
    
    
    
    /**
     * Removes a card from this robot's discard list when a non-robot player claims it with type 1,
     * 2, 3 or 5. Robot ids are read from the suffix of every Redis key matching {robot}:*; a
     * non-numeric suffix throws NumberFormatException to the caller after the connection is
     * closed. Only the first matching card is removed, a card not in the list changes nothing, and
     * every path returns null.
     */
    public String shanchuchuguopai( ITObject param) {
        System.out.println("对面吃碰删除出过的牌组");
        if (param == null) return null;
        Integer card = param.getInt("card");
        Integer type = param.getInt("type");
        Integer playerid = param.getInt("playerid");

        List<Integer> robotIdsList = new ArrayList<>();
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            Set<String> allKeys = jedis.keys("{robot}:*");
            for (String key : allKeys) {
                robotIdsList.add(Integer.valueOf(key.replace("{robot}:","")));
            }
        } finally {
            jedis.close();
        }

        // List.contains compares by equals, so a playerid Integer matches an id parsed from a
        // Redis key with the same value.
        if(!robotIdsList.contains(playerid)) {
            System.out.println("playerid  "+playerid);
            System.out.println("type  "+type);
            if (type == 2 || type == 3 ||type == 5|| type ==1) {
                System.out.println("进入对面吃牌 机器人出的牌需要删除这张牌");
                //碰了要从出过的牌里面删除
                this.getChuGuoCardInhand().remove(Integer.valueOf(card));
            }
        }
        return null;
    }
    

}
