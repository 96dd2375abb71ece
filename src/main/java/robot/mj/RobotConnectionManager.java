/*
 * Runs the robot side of a mahjong table: it logs robots in, opens their game connections and
 * turns each server message into moves on a per-connection HuNanChangSha instance. Each connection
 * is identified by "roomId_robotId". That id keys the robot mapping in EXGameController, a static
 * instance cache and five per-player card maps. connectGame opens the client, registers the
 * listeners and adds the robot to the mapping; incoming "onevent" messages then reach
 * handleProtocol. handleProtocol dispatches on the command string and saves the instance to Redis
 * after each change to the card state. disconnectFromGameServer reverses this: it drops the
 * mapping, the stored and cached state and the maps, and then closes the socket.
 */
package robot.mj;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

import robot.mj.business.AccountBusiness;
import robot.mj.handler.HuNanChangSha;
import robot.mj.info.RobotUser;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

/**
 * 机器人连接管理器
 * 管理机器人与游戏服务器的连接和事件处理
 */
public class RobotConnectionManager {
    /**
     * Used for errors and the 811 Redis trace; the rest of the class prints its progress to
     * standard output.
     */
    private Logger log = Logger.getLogger(RobotConnectionManager.class);

    // 静态HuNanChangSha实例集合
    private static final Map<String, HuNanChangSha> huNanChangShaInstances = new ConcurrentHashMap<>();

    /**
     * Fixed address used only by connectToGameServer; connectGame takes host and port from the
     * RobotUser instead.
     */
    private final String host = "127.0.0.1";
    private final int port = 6311;

    // 按连接存储的数据，避免多机器人间的状态共享
    private final Map<String, Map<Integer, List<Integer>>> playerOutcardsMapByConn = new ConcurrentHashMap<>();
    /**
     * Like the discard map above: outer key is the connection id, inner key a player id, value
     * that player's card ids. This one holds the opchicards lists and the next three hold the
     * peng, ming and zi groups; command 812 fills all five, and outCard reads them together.
     */
    private final Map<String, Map<Integer, List<Integer>>> playerchisMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playerpengsMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playermingsMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playerzisMapByConn = new ConcurrentHashMap<>();

    // 获取连接特定的数据
    private Map<Integer, List<Integer>> getPlayerOutcardsMap(String connecId) {
        // computeIfAbsent creates an empty concurrent inner map the first time an id is seen, so
        // callers never get null, and later calls for the same id return that same map object.
        return playerOutcardsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }

    private Map<Integer, List<Integer>> getPlayerchisMap(String connecId) {
        return playerchisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }

    private Map<Integer, List<Integer>> getPlayerpengsMap(String connecId) {
        return playerpengsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }

    private Map<Integer, List<Integer>> getPlayermingsMap(String connecId) {
        return playermingsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }

    private Map<Integer, List<Integer>> getPlayerzisMap(String connecId) {
        return playerzisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    /**
     * Key into count when a command 817 with type 1 or 2 arrives.
     */
    private int pid = 0;
    /**
     * Per-id counters that 817 (keyed by pid) and 2009 (keyed by the room's gpid) decrement,
     * stopping at zero; an id with no entry is left untouched.
     */
    private Map<Integer, Integer> count = new HashMap<>();


    private final EXGameController exGameController;

    public RobotConnectionManager() {
        // The controller gets a back-reference to this manager; login later uses it to rejoin a
        // room the robot was still in.
        this.exGameController = new EXGameController(this);
    }
    
    /**
     * 获取或创建HuNanChangSha实例
     * @param connecId 连接ID（房间ID_机器人ID）
     * @return HuNanChangSha实例
     */
    private HuNanChangSha getHuNanChangShaInstance(String connecId) {
        // A cached instance is returned as is; Redis restore is only tried when the id is not
        // cached, i.e. on first use in this process or after disconnectFromGameServer removed it.
        HuNanChangSha existingInstance = huNanChangShaInstances.get(connecId);
        if (existingInstance != null) {
            return existingInstance;
        }
        
        // 创建新实例
        HuNanChangSha newInstance = new HuNanChangSha();
        
        // 尝试从Redis恢复数据
        boolean restored = newInstance.restoreFromRedis(connecId);
        // restoreFromRedis reports whether stored state was found; the new instance is cached
        // either way, so with nothing stored the robot continues with a fresh instance.
        if (restored) {
            System.out.println("从Redis恢复HuNanChangSha实例: " + connecId);
        } else {
            System.out.println("创建新的HuNanChangSha实例: " + connecId);
        }
        
        // 存储实例
        huNanChangShaInstances.put(connecId, newInstance);
        System.out.println("当前HuNanChangSha实例总数: " + huNanChangShaInstances.size());
        return newInstance;
    }

    /**
     * 设置登录会话和Token
     * @param session 会话ID
     * @param token Token
     * @param connecId 连接ID
     */
    public void setSessionAndToken(String session, String token, String connecId) {
        // Goes through the cache, so this can be called before any message for the connection has
        // arrived and the values survive until disconnect.
        HuNanChangSha instance = getHuNanChangShaInstance(connecId);
        instance.session = session;
        instance.token = token;
    }

    /**
     * 连接到游戏服务器
     * @param connecId 连接ID
     * @return TaurusClient客户端
     */
    public TaurusClient connectToGameServer(String connecId) {
        try {
            // Fixed host and the game id "game"; connectGame uses the robot's own host and the id
            // "cm" plus the robot id.
            TaurusClient client = new TaurusClient(host + ":" + port, "game", TaurusClient.ConnectionProtocol.Tcp);
            setupEventListeners(client, connecId);
            client.connect();
            return client;
        } catch (Exception e) {
            // Any failure to build or connect is logged and null is returned, so callers must
            // check the result before use.
            log.error("连接到游戏服务器时发生异常", e);
            return null;
        }
    }

    /**
     * 主动断开与游戏服务器的连接
     * @param connecId 连接ID
     */
    public void disconnectFromGameServer(String connecId) {
        // Order: the robot leaves the mapping, its Redis copy, cached instance and card maps are
        // dropped, and only then is the socket closed.
        System.out.println("开始主动断开连接: {" + connecId + "}");
        
        // 先从映射中移除机器人
        RobotUser robotUser = EXGameController.robotRoomMapping.remove(connecId);
        
        // 清理HuNanChangSha相关的所有静态集合和Redis数据
        if (connecId != null) {
            HuNanChangSha.removeFromRedis(connecId);
            
            // 清理内存中的HuNanChangSha实例数据
            HuNanChangSha instance = huNanChangShaInstances.get(connecId);
            // Each card collection of the cached instance is emptied before the instance is
            // removed from the cache.
            if (instance != null) {
                // 清空该连接相关的所有集合数据
                instance.getChangShaCardInhand().clear();
                instance.getChuGuoCardInhand().clear();
                instance.getgangdepai().clear();
                instance.getpongGroup().clear();
                instance.getchowGroup().clear();
                instance.getchangShaCardInhandgang().clear();
                instance.getChuGuoPainum().clear();
                
                System.out.println("清空HuNanChangSha集合数据: " + connecId);
            }
            
            // 清理HuNanChangSha实例
            huNanChangShaInstances.remove(connecId);
            
            // 清理连接相关的数据结构
            playerOutcardsMapByConn.remove(connecId);
            // With all five maps removed, a later connection with the same id gets new empty maps
            // from computeIfAbsent.
            playerchisMapByConn.remove(connecId);
            playerpengsMapByConn.remove(connecId);
            playermingsMapByConn.remove(connecId);
            playerzisMapByConn.remove(connecId);
        }
        
        // 然后主动断开客户端连接
        if (robotUser != null) {
            TaurusClient client = robotUser.getClient();
            if (client != null) {
                try {
                    // 主动断开与服务器的连接
                    if (client.isConnected()) {
                        // The socket is only killed while connected; any exception here is printed
                        // and swallowed, so the cleanup above stays in effect.
                        client.killConnection();
                    }
                    System.out.println("客户端主动断开连接完成: {" + connecId + "}");
                } catch (Exception e) {
                    System.out.println("断开客户端连接时发生异常: " + connecId + ", 错误: " + e.getMessage());
                }
            } else {
                System.out.println("客户端连接不存在: {" + connecId + "}");
            }
        }
    }

    /**
     * 设置事件监听器
     * @param client TaurusClient客户端
     * @param connecId 连接ID
     */
    public void  setupEventListeners(TaurusClient client, String connecId) {
        // Each message with a non-empty command goes to handleProtocol together with the client
        // and connecId captured here, so one listener serves exactly one robot connection.
        IEventListener messageListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                Message message = (Message) event.getParameter("msg");
                String command = message.command;
                System.out.println("csmj OnEvent msg： " + command);
                if (StringUtil.isNotEmpty(command)) {
                    handleProtocol(command, message, client, connecId);
                }
            }
        };

        // Registered for the "connect" event but does nothing.
        IEventListener connectListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
            }
        };

        client.addEventListener("onevent", messageListener);
        client.addEventListener("connect", connectListener);
    }

    /**
     * 处理断线重连
     * @param response 消息响应
     * @param robotUser 机器人用户
     * @param client TaurusClient客户端
     */
    public void reconnectToGameServer(MessageResponse response, RobotUser robotUser, TaurusClient client) {
        // Rebuilds the id in the same roomId_robotId form used by the mapping, the instance cache
        // and the card maps.
        String connecId = robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId();

        // 获取服务器数据（用于日志或备用）
        if (client.isConnected()) {
            try {
                // tableInfo supplies the seats; reloadInfo supplies whose turn it is and the
                // robot's cards.
                ITObject obj = response.messageData.param.getTObject("tableInfo");
                ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");


                if (obj != null) {
                    ITArray playerData = obj.getTArray("playerData");
                    for (int i = 0; i < playerData.size(); i++) {
                        ITObject tms = playerData.getTObject(i);
                        Integer tmuserid = tms.getInt("aid");
                        // Finds the robot's own entry by account id and stores its seat; a robot
                        // id that is not numeric makes parseInt throw, which the catch below
                        // prints.
                        if (tmuserid == Integer.parseInt(robotUser.getRobotId())) {
                            Integer seat = tms.getInt("seat");
                            robotUser.setSeat(seat);
                        }
                    }

                    System.out.println("playerData:" + playerData);
                    System.out.println("obj:" + obj);
                    System.out.println("reloadInfo:" + reloadInfo);

                    if (reloadInfo != null) {
                        int curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                        // Hand state is rebuilt and a card played only when the reconnect lands on
                        // the robot's own turn; otherwise only the seat is updated.
                        if (curren_outcard_seat == robotUser.getSeat()) {
                            ITArray hand_card = reloadInfo.getTArray("hand_card");
                            ITArray info_list = reloadInfo.getTArray("info_list");

                            List<Integer> hcard = new ArrayList<>();
                            if (hand_card != null) {
                                for (int i = 0; i < hand_card.size(); i++) {
                                    hcard.add(hand_card.getInt(i));
                                }
                            }

                            // Starts as an empty array, so when no info_list entry matches the
                            // robot the discard sync below is skipped.
                            ITArray outcardList = new TArray();
                            if (info_list != null) {
                                for (int i = 0; i < info_list.size(); i++) {
                                    ITObject tms = info_list.getTObject(i);
                                    Integer playerid = tms.getInt("playerid");
                                    if (playerid == Integer.parseInt(robotUser.getRobotId())) {
                                        outcardList = tms.getTArray("outcard_list");
                                    }
                                }
                            }

                            System.out.println("hcard>0" + hcard);
                            if (hcard.size() > 0) {
                                // 获取当前连接的HuNanChangSha实例
                                HuNanChangSha currentInstance = getHuNanChangShaInstance(connecId);
                                
                                // 优先使用Redis中的数据进行恢复
                                List<Integer> currentHand = currentInstance.getChangShaCardInhand();
                                // The locally stored hand wins when it is non-empty and at least
                                // as large as the server's. Example: server 13 cards, local 14
                                // keeps local; local 0 or 12 takes the server's 13.
                                if (!currentHand.isEmpty() && hcard.size() <= currentHand.size()) {
                                    System.out.println("断线重连：使用Redis恢复的手牌数据，数量:" + currentHand.size());
                                    // 使用Redis数据，不需要更新
                                } else {
                                    // Redis数据不可用或不一致，使用服务器数据
                                    currentInstance.updateHandCard(hcard);
                                    System.out.println("断线重连：同步手牌数据，服务器手牌:" + hcard);
                                }
                                
                                if (outcardList.size() > 0) {
                                    List<Integer> outcards = new ArrayList<>();
                                    for (int i = 0; i < outcardList.size(); i++) {
                                        outcards.add(outcardList.getInt(i));
                                    }
                                    
                                    // 优先使用Redis中的出牌数据进行恢复
                                    List<Integer> currentOutCards = currentInstance.getChuGuoCardInhand();
                                    // Same rule for discards: a non-empty local list with at least
                                    // as many cards as the server's is kept, otherwise the
                                    // server's list replaces it.
                                    if (!currentOutCards.isEmpty() && outcards.size() <= currentOutCards.size()) {
                                        System.out.println("断线重连：使用Redis恢复的出牌数据，数量:" + currentOutCards.size());
                                        // 使用Redis数据，不需要更新
                                    } else {
                                        // Redis数据不可用或不一致，使用服务器数据
                                        currentInstance.updateOutCard(outcards);
                                        System.out.println("断线重连：同步出牌数据，服务器出牌:" + outcards);
                                    }
                                }
                                
                                // Waits 2 seconds before playing a card on the restored state.
                                sleepTime(2000);
                                
                                // 使用连接特定的数据来调用outCard方法
                                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                                // These maps hold whatever the last 812 message for this
                                // connection put there, or are empty if none has arrived since
                                // they were created.
                                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                                
                                // Plays the robot's turn on the reconnected client with the
                                // restored hand and the table maps.
                                currentInstance.outCard(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap);
                            } else {
                                System.err.println("警告：重连时未获取到手牌数据");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed only; the reconnect is not retried.
                e.printStackTrace();
            }
        } else {
            // 如果连接不成功，重连一下游戏服务器
            renconnect(robotUser);
        }
    }

    /**
     * 处理协议消息
     * @param command 协议命令
     * @param message 消息对象
     * @param client TaurusClient客户端
     * @param connecId 连接ID
     */
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        // Precondition: the connection id is in robotRoomMapping, which connectGame ensures, and
        // the robot id string parses as an int.
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        int robotId = Integer.parseInt(robotUser.getRobotId());
        ITObject param = message.param;

        // 获取当前连接的HuNanChangSha实例
        HuNanChangSha huNanChangSha = getHuNanChangShaInstance(connecId);

        // Two pooled Redis connections are borrowed for every message, whatever the command, and
        // both are closed in the finally block.
        Jedis jedis0 = Redis.use().getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();

        try {
            // Commands are numeric strings. Branches that change the card state save the instance
            // to Redis right after, so a later restore or reconnect can start from that state.
            if ("811".equalsIgnoreCase(command)) {
                // 811 sets status 2. When the robot's info hash holds both circleId and pid, it
                // writes "2" for this robot into g{circleId}:play:{pid}, unless pid is "0".
                // Example: circleId 5, pid 7, robot 1001 sets field 1001 of g{5}:play:7 to "2".
                robotUser.setStatus(2);
                String key = robotId + "";
                log.info("key+++++++++++++++++++++++++++++++++++" + key);
                if (jedis2.hget("{robortInfo}:" + key, "circleId") != null && jedis2.hget("{robortInfo}:" + key, "pid") != null) {
                    String circleId = jedis2.hget("{robortInfo}:" + key, "circleId");
                    log.info("circleId +++++++++++++++++++++++++" + circleId);
                    String pid = jedis2.hget("{robortInfo}:" + key, "pid");
                    log.info("pid +++++++++++++++++++++++++" + pid);
                    String getStart = "g{" + circleId + "}:play:" + pid;
                    if (!pid.equals("0")) {
                        log.info("getStart +++++++++++++++++++++++++" + getStart);
                        jedis2.hset(getStart, key, "2");
                    }
                }
                // The instance then processes the 811 message itself.
                huNanChangSha.cardInHead(command, message);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("812".equalsIgnoreCase(command)) {
                // In 812, each of these arrays lists one object per player, holding playerId and a
                // card array named like the outer key.
                ITArray outcard_map = param.getTArray("outcard_map");
                ITArray opchicards = param.getTArray("opchicards");
                ITArray oppengcards = param.getTArray("oppengcards");
                ITArray opmingcards = param.getTArray("opmingcards");
                ITArray opzicards = param.getTArray("opzicards");
                
                // 使用连接特定的数据结构
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                
                // 清空当前连接的数据结构
                currentPlayerOutcardsMap.clear();
                // The maps are cleared and refilled in place rather than replaced, so a player
                // missing from this message keeps no entry from the previous one.
                currentPlayerchisMap.clear();
                currentPlayerpengsMap.clear();
                currentPlayermingsMap.clear();
                currentPlayerzisMap.clear();
                
                // 处理outcard_map数据
                if (outcard_map != null) {
                    for (int i = 0; i < outcard_map.size(); i++) {
                        ITObject playerData = outcard_map.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outcardsArray = playerData.getTArray("outcards");
                        List<Integer> outcardsList = new ArrayList<>();
                        for (int j = 0; j < outcardsArray.size(); j++) {
                            outcardsList.add(outcardsArray.getInt(j));
                        }
                        // A playerId listed twice in the same array keeps only its last list.
                        currentPlayerOutcardsMap.put(playerId, outcardsList);
                    }
                }
                
                // 处理opchicards数据
                if (opchicards != null) {
                    for (int i = 0; i < opchicards.size(); i++) {
                        ITObject playerData = opchicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray opchicardsArray = playerData.getTArray("opchicards");
                        List<Integer> opchicardsList = new ArrayList<>();
                        for (int j = 0; j < opchicardsArray.size(); j++) {
                            opchicardsList.add(opchicardsArray.getInt(j));
                        }
                        currentPlayerchisMap.put(playerId, opchicardsList);
                    }
                }
                
                // 处理oppengcards数据
                if (oppengcards != null) {
                    for (int i = 0; i < oppengcards.size(); i++) {
                        ITObject playerData = oppengcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray oppengcardsArray = playerData.getTArray("oppengcards");
                        List<Integer> oppengcardsList = new ArrayList<>();
                        for (int j = 0; j < oppengcardsArray.size(); j++) {
                            oppengcardsList.add(oppengcardsArray.getInt(j));
                        }
                        currentPlayerpengsMap.put(playerId, oppengcardsList);
                    }
                }
                
                // 处理opmingcards数据
                if (opmingcards != null) {
                    for (int i = 0; i < opmingcards.size(); i++) {
                        ITObject playerData = opmingcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray opmingcardsArray = playerData.getTArray("opmingcards");
                        List<Integer> opmingcardsList = new ArrayList<>();
                        for (int j = 0; j < opmingcardsArray.size(); j++) {
                            opmingcardsList.add(opmingcardsArray.getInt(j));
                        }
                        currentPlayermingsMap.put(playerId, opmingcardsList);
                    }
                }
                
                // 处理opzicards数据
                if (opzicards != null) {
                    for (int i = 0; i < opzicards.size(); i++) {
                        ITObject playerData = opzicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray opzicardsArray = playerData.getTArray("opzicards");
                        List<Integer> opzicardsList = new ArrayList<>();
                        for (int j = 0; j < opzicardsArray.size(); j++) {
                            opzicardsList.add(opzicardsArray.getInt(j));
                        }
                        currentPlayerzisMap.put(playerId, opzicardsList);
                    }
                }
                
                // 调用drawCard方法
                huNanChangSha.drawCard(command, message);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("819".equalsIgnoreCase(command)) {
                // 819 goes to getCard and is then saved.
                huNanChangSha.getCard(command, message);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("813".equalsIgnoreCase(command)) {
                // 使用连接特定的数据结构来调用outCard方法
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                
                // 813 plays a card using this connection's maps as last filled by 812.
                huNanChangSha.outCard(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("814".equalsIgnoreCase(command)) {
                // 814 passes the raw parameters and the client to actionCard, which can reply on
                // the connection.
                huNanChangSha.actionCard(param, client);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("2001".equalsIgnoreCase(command)) {
                // 2001 and 2002 run the same check on a pool thread after 6 seconds. If the room's
                // players field lists only this robot, it sends 1005, and the reply callback
                // clears its room info, marks it free and disconnects. Example: "[1001]" for robot
                // 1001 leaves; "[1001, 1002]" stays.
                CompletableFuture.runAsync(() -> {
                    sleepTime(6000);
                    String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                    // Reads through hget on its own connection, because by the time this runs the
                    // finally block has closed the two borrowed above.
                    String playersStr = hget("room:" + roomKey, "players");
                    if (!playersStr.equals("[]")) {
                        // Strips the surrounding brackets and splits on commas; a single id yields
                        // an array of length one.
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");

                        if (playerIds.length == 1) {
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            if (playerId == robotId) {
                                ITObject params = TObject.newInstance();
                                client.send("1005", params, response -> {
                                    EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                    updateLeftoverRobot(robotId);
                                    disconnectFromGameServer(connecId);
                                    System.out.println("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                                });
                            }
                        }
                    }
                });
                // Printed as soon as the delayed check is scheduled, before it runs.
                System.out.println("玩家{" + robotUser.getCurrentRoomId() + "}加入房间:" + param);
            }
            else if ("2002".equalsIgnoreCase(command)) {
                CompletableFuture.runAsync(() -> {
                    sleepTime(6000);
                    String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                    String playersStr = hget("room:" + roomKey, "players");
                    if (!playersStr.equals("[]")) {
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");

                        if (playerIds.length == 1) {
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            if (playerId == robotId) {
                                ITObject params = TObject.newInstance();
                                client.send("1005", params, response -> {
                                    EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                    updateLeftoverRobot(robotId);
                                    disconnectFromGameServer(connecId);
                                    System.out.println("2002发送退出房间协议1005，robotId: {" + robotId + "}");
                                });
                            }
                        }
                    }
                });
            }
            else if ("2005".equalsIgnoreCase(command)) {
                // 2005 cleans up at once, without the delay and without sending 1005.
                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                updateLeftoverRobot(robotId);
                disconnectFromGameServer(connecId);
                System.out.println("2005玩家发送解散房间协议，robotId: {" + robotId + "}");
            }
            else if ("2008".equalsIgnoreCase(command)) {
                // 2008 frees the robot and disconnects but leaves the room info in
                // EXGameController.
                updateLeftoverRobot(robotId);
                disconnectFromGameServer(connecId);
            }
            else if ("2009".equalsIgnoreCase(command)) {
                CompletableFuture.runAsync(() -> {
                    // 2009 checks the aid carried in the message rather than this robot's id, and
                    // lowers the counter for the room's gpid before sending 1005.
                    Integer paramRobotId = param.getInt("aid");
                    sleepTime(6000);
                    if (robotUser != null) {
                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = hget("room:" + roomKey, "players");
                        if (!playersStr.equals("[]")) {
                            String players = playersStr.substring(1, playersStr.length() - 1);
                            String[] playerIds = players.split(",");

                            if (playerIds.length == 1) {
                                int playerId = Integer.parseInt(playerIds[0].trim());
                                if (playerId == paramRobotId) {
                                    String gpid = hget("room:" + roomKey, "gpid");
                                    // gpid is read from the room hash and parsed as the count key;
                                    // the value only goes down while it is above zero.
                                    if (count != null && count.containsKey(Integer.parseInt(gpid))) {
                                        Integer currentValue = count.get(Integer.parseInt(gpid));
                                        if (currentValue > 0) {
                                            count.put(Integer.parseInt(gpid), currentValue - 1);
                                        }
                                    }
                                    ITObject params = TObject.newInstance();
                                    client.send("1005", params, response -> {
                                        EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));
                                        // Here disconnect runs before updateLeftoverRobot, which
                                        // only writes Redis and does not depend on the mapping.
                                        disconnectFromGameServer(connecId);
                                        updateLeftoverRobot(paramRobotId);
                                        System.out.println("2009发送退出房间协议1005，robotId: {" + paramRobotId + "}");
                                    });
                                }
                            }
                        }
                    }
                });
            }

            else if ("817".equalsIgnoreCase(command)) {
                    // 清空当前连接的牌数据
                    huNanChangSha.getChangShaCardInhand().clear();
                    // 817 empties this connection's hand and groups for the next round; this
                    // branch saves nothing to Redis.
                    huNanChangSha.getChuGuoCardInhand().clear();
                    huNanChangSha.getgangdepai().clear();
                    huNanChangSha.getpongGroup().clear();
                    huNanChangSha.getchowGroup().clear();
                    huNanChangSha.getchangShaCardInhandgang().clear();
                    huNanChangSha.getChuGuoPainum().clear();

                // Types 1 and 2 also decrement the pid counter and mark the robot free; every type
                // then goes on to send 1003.
                Integer type = param.getInt("type");
                if (type == 1 || type == 2) {
                    if (count != null && count.containsKey(this.pid)) {
                        Integer currentValue = count.get(this.pid);
                        if (currentValue > 0) {
                            count.put(this.pid, currentValue - 1);
                        }
                    }
                    updateLeftoverRobot(robotId);
                }

                // After a one-second pause it sends 1003 with the client's current session; the
                // reply is ignored.
                sleepTime(1000);
                ITObject params = TObject.newInstance();
                params.putString("session", client.getSession());
                client.send("1003", params, new ICallback<MessageResponse>() {
                    @Override
                    public void action(MessageResponse messageResponse) {
                    }
                });
            }
            else if ("815".equalsIgnoreCase(command)) {
                huNanChangSha.shanchuchuguopai(param);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("820".equalsIgnoreCase(command)) {
                // changePlayer is called on the class, not on this connection's instance; the save
                // that follows still stores this connection's instance.
                HuNanChangSha.changePlayer(command, message);
                // 手动触发一次Redis存储，确保数据被保存
                HuNanChangSha currentInstance = huNanChangShaInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
            }
            else if ("825".equalsIgnoreCase(command)) {
                // 825 and 835 both answer with 612, qi 0 and id 1; replies are ignored.
                ITObject params = TObject.newInstance();
                params.putInt("qi", 0);
                params.putInt("id", 1);
                client.send("612", params, response -> {
                });
            }
            else if ("822".equalsIgnoreCase(command)) {
                // 822 answers with 612 and id 1 only.
                ITObject params = TObject.newInstance();
                params.putInt("id", 1);
                client.send("612", params, response -> {
                });
            }
            else if ("835".equalsIgnoreCase(command)) {
                ITObject params = TObject.newInstance();
                params.putInt("qi", 0);
                params.putInt("id", 1);
                client.send("612", params, response -> {
                });
            }
        } catch (Exception e) {
            // Any failure in a branch is rethrown unchecked, after the finally block has returned
            // both Redis connections.
            throw new RuntimeException(e);
        } finally {
            jedis0.close();
            jedis2.close();
        }
    }

    /**
     * Reads one room field on a connection of its own: the delayed room checks run after
     * handleProtocol has given its connections back to the pool.
     */
    private static String hget(String key, String field) {
        // try-with-resources returns the connection to the pool even when hget throws.
        try (Jedis jedis = Redis.use().getJedis()) {
            return jedis.hget(key, field);
        }
    }

    /**
     * 修改gallrobot为0
     */
    private void updateLeftoverRobot(int robotId){
        // Sets this robot's field in gallrobot and the start field of its {grobot} hash to "0";
        // the connection is closed even if a write throws.
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            jedis2.hset("gallrobot", String.valueOf(robotId), "0");
            // 将grobot的start字段也设置为0
            jedis2.hset("{grobot}:" + robotId, "start", "0");
            System.out.println("机器人 {" + robotId + "} 退出房间，修改gallrobot为0");
        } finally {
            jedis2.close();
        }
    }

    /**
     * 登录功能
     * @param robotUser 机器人用户
     */
    public void login(RobotUser robotUser) {
        System.out.println("login:" + robotUser.getRobotId());
        // A new AccountBusiness is made per login call.
        AccountBusiness accountBusiness = new AccountBusiness();
        try {
            //通过快速登录获取信息
            ITObject object = accountBusiness.fastLogin(Integer.parseInt(robotUser.getRobotId()));
            System.out.println("object:" + object);

            if (object == null) {
                object = accountBusiness.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()), robotUser.getPassword());
            }

            // Effectively final copy so the lambda below can read the result.
            ITObject finalObject = object;
            // The rest runs asynchronously, so exceptions thrown in it are not caught by the catch
            // below; they are logged where the future ends.
            CompletableFuture.runAsync(()->{
                // Nothing happens unless the response holds an account object.
                if (finalObject != null && finalObject.getTObject("account") != null) {
                    robotUser.setToken(finalObject.getString("token"));
                    robotUser.setLoginsession("{user}:" + robotUser.getRobotId());

                    if (robotUser.getLoginsession() != null) {
                        robotUser.setIsLogin(true);
                    }

                    // A roomid in the account means the robot was still in a room. Example: roomid
                    // 3001 for robot 1001 connects, sets connecId to "3001_1001" and rejoins that
                    // room.
                    if (finalObject.getTObject("account").get("roomid") != null) {
                        String roomid = finalObject.getTObject("account").get("roomid").toString();
                        robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                        // connectGame builds its key from the current room id set just above, so
                        // that id must be set before this call.
                        connectGame(robotUser);
                        // 更新connecId
                        robotUser.setConnecId(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                        System.err.println("重启获取的机器人还有当前房间，准备加入: " + robotUser.getConnecId());
                        exGameController.webGroupJoinRoom(robotUser);
                    }
                }
            }).exceptionally(e -> {
                log.error("登录后连接游戏服务器时发生异常", e);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * 客户端连接游戏服务器
     * @param robotUser 机器人用户
     */
    public void connectGame(RobotUser robotUser) {
        // Does nothing unless login has succeeded.
        if (robotUser.isLogin) {
            if (robotUser.getClient() == null) {
                // Game id is "cm" plus the robot id, and the login session is set before
                // connecting.
                TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "cm" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);
                client.setSession(robotUser.getLoginsession());
                client.connect();
                // Listeners are bound to roomId_robotId, the same key under which the robot is put
                // into the mapping below.
                setupEventListeners(client, robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                robotUser.setIsconnect(client.isConnected());
                try {
                    // isconnect is recorded before this one-second wait; the client and the
                    // mapping entry are stored after it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                robotUser.setClient(client);
                // Only after this put can handleProtocol find the robot for messages on this
                // connection.
                EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId(), robotUser);
            } else {
                System.out.println("reconnect");
                System.out.println("client.isConnected()" + robotUser.getClient().isConnected());
                // A client that is still connected is kept; a dropped one is replaced below with
                // the same settings.
                if (robotUser.getClient().isConnected()) {
                    robotUser.setIsconnect(true);
                } else {
                    System.out.println("reconnect" + robotUser.getClient().getGameID());
                    // This builds a new client with the same host, game id, session and listeners in
                    // place of the dropped one.
                    TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "cm" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);
                    client.setSession(robotUser.getLoginsession());
                    client.connect();
                    setupEventListeners(client, robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                    robotUser.setIsconnect(client.isConnected());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    robotUser.setClient(client);
                    EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);
                }
            }
        }
    }

    /**
     * 重连功能
     * @param robotUser 机器人用户
     */
    public void renconnect(RobotUser robotUser) {
        // Reuses the existing client object; nothing happens when there is no client or it is
        // still connected.
        TaurusClient client = robotUser.getClient();
        if (client != null) {
            if (!client.isConnected()) {
                client.connect();
                robotUser.setIsconnect(client.isConnected());
            }
        }
    }

    /**
     * 获取游戏客户端
     * @param connecId 连接ID
     * @return TaurusClient客户端
     */
    public TaurusClient getGameClient(String connecId) {
        // Returns null when the id has no mapping entry; otherwise returns that robot's client,
        // which may itself be null.
        return EXGameController.robotRoomMapping.get(connecId) != null ? EXGameController.robotRoomMapping.get(connecId).getClient() : null;
    }

    /**
     * 获取当前时间
     * @return 时间戳
     */
    public int getTime() {
        // Takes the first 10 digits of the millisecond clock, which is whole seconds while that
        // value has 13 digits; example 1234567890123 gives 1234567890.
        return Integer.parseInt((System.currentTimeMillis() + "").substring(0, 10));
    }

    /**
     * 睡眠指定时间
     * @param time 睡眠时间（毫秒）
     */
    public static void sleepTime(int time) {
        try {
            // An interrupt ends the sleep early and is only printed, so the caller goes on as if
            // the full time had passed.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
