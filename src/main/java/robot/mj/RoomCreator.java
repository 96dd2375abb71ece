/*
 * Creates a robot-owned room record in Redis and returns where to reach it. createRoomInRedis
 * takes a room id off the free_room list in group1_db1. It makes sure the group and play hashes in
 * group1_db11 and the game hash in group1_db0 exist, writing defaults through the three helpers
 * when they are empty. It then writes the room hash to group1_db0 and indexes it under the group.
 * If an exception occurs after the id is taken, the id is returned to free_room and the caller
 * gets null instead of an exception.
 */
package robot.mj;

import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 房间创建器
 * 负责在Redis中创建房间并返回房间信息
 */
public class RoomCreator {
    
    private static final Logger log = LoggerFactory.getLogger(RoomCreator.class);
    
    /**
     * 在Redis中创建房间并返回房间信息
     * 
     * @param groupId 群组ID
     * @param wanfaId 玩法ID
     * @param robotId 机器人ID
     * @return 房间信息对象，如果创建失败则返回null
     */
    public static RoomInfo createRoomInRedis(int groupId, int wanfaId, int robotId) {
        // The outer try turns every exception, including those rethrown by the inner block, into a
        // logged error and a null return, so callers must check for null.
        try {
            // 获取group1_db0、group1_db1和group1_db11
            Redis game_db0 = Redis.use("group1_db0");
            Redis desk_db1 = Redis.use("group1_db1");
            
            Jedis jRedis0 = game_db0.getJedis();
            // Starts as null so the finally block can tell whether the group1_db11 connection was
            // ever obtained; if getting it throws, only jRedis0 is closed.
            Jedis jRedis11 = null;
            // Declared outside the inner try so the catch block knows whether an id was already
            // removed from free_room and has to be returned.
            String roomId = null;
            
            try {
                jRedis11 = Redis.use("group1_db11").getJedis();
                // 1. 从free_room中获取一个可用的房间ID
                roomId = desk_db1.rpop("free_room");
                // rpop yields null on an empty list; this early return bypasses the catch, so
                // nothing is pushed back, while the finally still closes both connections.
                if (StringUtil.isEmpty(roomId)) {
                    log.error("没有可用的房间ID，free_room队列为空");
                    return null;
                }
                
                String roomKey = "room:" + roomId;
                
                // 2. 获取群组信息
                String groupKey = "group:" + groupId;
                Map<String, String> groupInfo = jRedis11.hgetAll(groupKey);
                // The group hash is only checked for existence and is not read again after a
                // default is written, since no later step uses its fields; the game hash below is
                // handled the same way.
                if (groupInfo.isEmpty()) {
                    log.warn("群组信息不存在，群组ID: {}，正在创建默认群组信息", groupId);
                    createDefaultGroupInfo(jRedis11, groupId);
                }
                
                // 3. 获取游戏配置
                String gameConfigKey = "game:" + wanfaId;
                Map<String, String> gameInfo = jRedis0.hgetAll(gameConfigKey);
                if (gameInfo.isEmpty()) {
                    log.warn("游戏配置不存在，玩法ID: {}，正在创建长沙麻将默认游戏配置", wanfaId);
                    createDefaultGameConfig(jRedis0, wanfaId);
                }
                
                // 4. 获取玩法配置
                String playKey = "g{" + groupId + "}:play:" + wanfaId;
                Map<String, String> playConfig = jRedis11.hgetAll(playKey);
                // Unlike the group and game hashes, the play hash is re-read after the default is
                // written, because its hpConfig and config fields feed the room record. The
                // default helper only logs on failure, so playConfig can stay empty, giving no
                // limitInRoom and options built from an empty object.
                if (playConfig.isEmpty()) {
                    log.warn("玩法配置不存在，群组ID: {}, 玩法ID: {}，正在创建长沙麻将默认配置", groupId, wanfaId);
                    createDefaultChangshaMajiangConfig(jRedis11, groupId, wanfaId);
                    // 重新获取创建的配置
                    playConfig = jRedis11.hgetAll(playKey);
                }
                
                // 5. 准备房间数据
                Map<String, String> roomMap = new HashMap<>();
                // Fixed fields for a two-player robot room. owner carries the '{user}:' prefix
                // while payer holds the bare id; for example, robotId 42 gives owner '{user}:42'
                // and payer '42'.
                roomMap.put("AA", "0");
                roomMap.put("agent", "1");
                roomMap.put("dismiss_time", "30");
                roomMap.put("gpid", String.valueOf(wanfaId));
                roomMap.put("group", String.valueOf(groupId));
                roomMap.put("hpOnOff", "1");
                roomMap.put("hp_times", "1000");
                roomMap.put("id", roomId);
                roomMap.put("kick_time", "30");
                roomMap.put("owner", "{user}:" + robotId);
                roomMap.put("maxPlayers", "2");
                roomMap.put("opt", "2");
                roomMap.put("pay", "0");
                roomMap.put("payer", String.valueOf(robotId));
                roomMap.put("rewardType", "0");
                roomMap.put("rewardValueType", "0");
                roomMap.put("seats", "[1]");
                roomMap.put("status", "0");
                roomMap.put("times", "4");
                roomMap.put("xipai_rewardType", "3");
                roomMap.put("xipai_rewardValueType", "1");
                
                // 有hpConfig时限制在房间内
                String hpConfig = playConfig.get("hpConfig");
                // Only the presence of hpConfig matters, not its content; a freshly defaulted play
                // hash includes one, so such rooms get limitInRoom 1.
                if (hpConfig != null) {
                    roomMap.put("limitInRoom", "1");
                }
                
                // 处理房间规则集合
                String playConfigJson = playConfig.getOrDefault("config", "{}");
                // A missing config field falls back to an empty JSON object. opt and AA are
                // removed from the parsed rules because roomMap already sets its own top-level opt
                // of '2' and AA of '0'.
                ITObject configData = TObject.newFromJsonData(playConfigJson);
                configData.del("opt");
                configData.del("AA");
                roomMap.put("options", configData.toJson());
                
                roomMap.put("game", String.valueOf(wanfaId));
                roomMap.put("open", "1");
                roomMap.put("round", "0");
                // Stored in whole seconds: 12345678 ms becomes 12345.
                roomMap.put("create_time", String.valueOf(System.currentTimeMillis()/1000));
                roomMap.put("cache_ver", "1");
                roomMap.put("players", "[]");
                roomMap.put("fake_existTime", "30");
                
                // 6. 存入Redis game_db0
                jRedis0.hmset(roomKey, roomMap);
                
                // 7. 减少剩余机器人数量
                String leftoverRobotStr = jRedis11.hget(playKey, "leftover_robot");
                // A missing field counts as 0, and a non-numeric value throws into the catch
                // below. The counter is decremented only while positive: 1 becomes 0, and a later
                // call leaves 0 unchanged.
                int leftoverRobot = (leftoverRobotStr != null) ? Integer.parseInt(leftoverRobotStr) : 0;
                if (leftoverRobot > 0) {
                    jRedis11.hincrBy(playKey, "leftover_robot", -1);
                }
                
                // 8. 插入到游戏玩法房间索引表
                String groomsKey = "g{" + groupId + "}:rooms";
                // The score is derived from the play id: wanfaId 10 gives 10*10000+1101 = 101101.
                // The member is the full 'room:' key, not the bare id.
                jRedis11.zadd(groomsKey, wanfaId * 10000 + 1101, roomKey);
                
                // 9. 更新群组缓存版本
                String groupKeyForUpdate = GroupCache.genKey(groupId);
                BaseCache.updateCacheVer(jRedis11, groupKeyForUpdate);
                
                // 10. 返回房间信息
                RoomInfo roomInfo = new RoomInfo();
                // getRoomId therefore returns the prefixed key, e.g. 'room:123' for a popped id
                // 123, whereas the hash's own id field holds the bare '123'.
                roomInfo.setRoomId(roomKey);
                roomInfo.setGroupId(groupId);
                roomInfo.setWanfaId(wanfaId);
                roomInfo.setServerIp("127.0.0.1");
                // getGamePortForWanfa returns the same port for every play id.
                roomInfo.setServerPort(getGamePortForWanfa(wanfaId));
                
                log.info("成功创建机器人房间: {}, 群组: {}, 玩法: {}", roomKey, groupId, wanfaId);
                return roomInfo;
                
            } catch (Exception e) {
                // A room id already taken goes back to free_room when no room is made with it.
                if (roomId != null) {
                    // rpush puts the id back on the same end that rpop reads from, so the next
                    // call takes this id first; the exception is then rethrown to the outer catch.
                    desk_db1.rpush("free_room", roomId);
                }
                throw e;
            } finally {
                jRedis0.close();
                if (jRedis11 != null) {
                    jRedis11.close();
                }
            }
            
        } catch (Exception e) {
            log.error("创建房间时发生错误", e);
            return null;
        }
    }
    
    /**
     * 根据玩法ID获取对应的游戏端口
     */
    private static int getGamePortForWanfa(int wanfaId) {
        // Both branches return 6311, so play 10 and any other id get the same port.
        switch (wanfaId) {
            case 10:
                return 6311;
            default:
                return 6311; // 默认端口
        }
    }
    
    /**
     * 创建默认的长沙麻将玩法配置
     */
    private static void createDefaultChangshaMajiangConfig(Jedis jedis11, int groupId, int wanfaId) {
        // Failures are only logged, so createRoomInRedis carries on and re-reads whatever the play
        // hash holds afterwards.
        try {
            log.info("为群组 {} 和长沙麻将玩法 {} 创建默认玩法配置", groupId, wanfaId);
            
            String playKey = "g{" + groupId + "}:play:" + wanfaId;
            Map<String, String> defaultConfig = new HashMap<>();
            
            // 基本游戏配置
            defaultConfig.put("opt", "1");
            defaultConfig.put("groupId", String.valueOf(groupId));
            defaultConfig.put("id", String.valueOf(wanfaId));
            defaultConfig.put("gameId", String.valueOf(wanfaId));
            defaultConfig.put("name", "长沙麻将-机器人专用");
            defaultConfig.put("deskId", "0");
            defaultConfig.put("maxPlayers", "4");
            defaultConfig.put("hpOnOff", "0");
            defaultConfig.put("rewardType", "0");
            defaultConfig.put("rewardValueType", "0");
            defaultConfig.put("xipai_rewardType", "0");
            defaultConfig.put("xipai_rewardValueType", "0");
            defaultConfig.put("hp_times", "0");
            defaultConfig.put("ban", "0");
            defaultConfig.put("robot_room", "1");
            defaultConfig.put("shangxian_robot", "10");
            // leftover_robot starts at 10; createRoomInRedis decrements it once per room while it
            // is positive.
            defaultConfig.put("leftover_robot", "10");
            defaultConfig.put("reward", "0");
            defaultConfig.put("xipai_reward", "100");
            defaultConfig.put("anchou_reward", "1");
            defaultConfig.put("mark", "0");
            defaultConfig.put("cache_ver", "1");
            
            // 长沙麻将特有配置
            defaultConfig.put("config", "{\"maxPlayers\":4,\"pid\":10,\"opt\":1,\"AA\":0,\"maxRound\":8,\"dianpao\":1,\"zimo\":1,\"haidi\":1,\"ting\":1,\"piao\":0,\"chongfeng\":1,\"queyimen\":0,\"hujia\":0,\"hongzhong\":1,\"qgh\":0,\"qgh_opt\":0,\"qgh_type\":0,\"qgh_score\":0,\"qgh_double\":0,\"qgh_double_opt\":0,\"qgh_double_type\":0,\"qgh_double_score\":0,\"qgh_double_score_opt\":0,\"qgh_double_score_type\":0,\"qgh_double_score_type_opt\":0}");
            
            // hp配置
            defaultConfig.put("hpConfig", "{\"times\":1,\"limitInRoom\":0,\"maxRound\":8}");
            
            // 存入Redis
            jedis11.hmset(playKey, defaultConfig);
            
            // 更新缓存版本
            jedis11.hincrBy(playKey, "cache_ver", 1);
            
            // 添加到群组玩法列表
            String gpidsKey = "g{" + groupId + "}:pids";
            // cache_ver was written as '1', and the hincrBy just before raises it to 2. The play
            // id is then added to the group's play list with score 10, whatever the wanfaId.
            jedis11.zadd(gpidsKey, 10, String.valueOf(wanfaId));
            
            log.info("成功创建长沙麻将默认玩法配置 键名: {}", playKey);
            
        } catch (Exception e) {
            log.error("创建长沙麻将默认玩法配置时发生错误 群组ID: {}, 玩法ID: {}", groupId, wanfaId, e);
        }
    }
    
    /**
     * 创建默认的群组信息
     */
    private static void createDefaultGroupInfo(Jedis jedis11, int groupId) {
        // Like the other default helpers, errors are logged and swallowed, so the caller cannot
        // tell whether the group hash was written.
        try {
            log.info("为群组 {} 创建默认群组信息", groupId);
            
            String groupKey = "group:" + groupId;
            Map<String, String> defaultGroupInfo = new HashMap<>();
            
            // 基本群组配置
            defaultGroupInfo.put("ban", "0");
            defaultGroupInfo.put("ban_apply", "0");
            defaultGroupInfo.put("ban_chat1", "false");
            defaultGroupInfo.put("ban_chat2", "false");
            defaultGroupInfo.put("create_time", String.valueOf(System.currentTimeMillis()/1000));
            defaultGroupInfo.put("dissolve_opt", "1");
            defaultGroupInfo.put("exit_opt", "0");
            defaultGroupInfo.put("gms", "19");
            defaultGroupInfo.put("id", String.valueOf(groupId));
            defaultGroupInfo.put("kick_opt", "1");
            defaultGroupInfo.put("name", "机器人专用群组-" + groupId);
            defaultGroupInfo.put("notice", "");
            defaultGroupInfo.put("opt", "1");
            defaultGroupInfo.put("option", "0");
            defaultGroupInfo.put("owner", "999999"); // 默认群主ID
            defaultGroupInfo.put("pay_type", "1");
            defaultGroupInfo.put("type", "2");
            
            // 存入Redis
            jedis11.hmset(groupKey, defaultGroupInfo);
            
            log.info("成功创建默认群组信息，键名: {}", groupKey);
            
        } catch (Exception e) {
            log.error("创建默认群组信息时发生错误，群组ID: {}", groupId, e);
        }
    }
    
    /**
     * 创建默认的游戏配置
     */
    private static void createDefaultGameConfig(Jedis jRedis0, int wanfaId) {
        // The hash written here is not read back by createRoomInRedis, and errors are only logged.
        try {
            log.info("为玩法 {} 创建默认游戏配置", wanfaId);
            
            String gameConfigKey = "game:" + wanfaId;
            Map<String, String> defaultGameInfo = new HashMap<>();
            
            // 长沙麻将游戏配置
            defaultGameInfo.put("id", String.valueOf(wanfaId));
            defaultGameInfo.put("name", "长沙麻将");
            defaultGameInfo.put("maxPlayers", "4");
            defaultGameInfo.put("minPlayers", "2");
            defaultGameInfo.put("type", "1");
            defaultGameInfo.put("status", "1");
            defaultGameInfo.put("icon", "");
            defaultGameInfo.put("desc", "长沙麻将游戏");
            defaultGameInfo.put("version", "1.0");
            
            // 支付配置
            defaultGameInfo.put("pay", "0");
            defaultGameInfo.put("times", "8");
            
            // hp配置
            defaultGameInfo.put("hpType", "0");
            
            // 游戏类型配置
            defaultGameInfo.put("gameType", "1");
            defaultGameInfo.put("isNonnegative", "0");
            
            // 长沙麻将特殊配置
            defaultGameInfo.put("opt1", "8");
            defaultGameInfo.put("opt2", "16");
            defaultGameInfo.put("opt3", "24");
            defaultGameInfo.put("opt4", "32");
            defaultGameInfo.put("opt5", "40");
            
            // 支付配置
            defaultGameInfo.put("pay1_2", "10");
            defaultGameInfo.put("pay1_3", "15");
            defaultGameInfo.put("pay1_4", "20");
            
            // 存入Redis
            jRedis0.hmset(gameConfigKey, defaultGameInfo);
            
            log.info("成功创建默认游戏配置，键名: {}", gameConfigKey);
            
        } catch (Exception e) {
            log.error("创建默认游戏配置时发生错误，玩法ID: {}", wanfaId, e);
        }
    }
    
    /**
     * 房间信息类
     */
    public static class RoomInfo {
        /**
         * Holds the full Redis key including the 'room:' prefix, as set by createRoomInRedis.
         */
        private String roomId;
        private int groupId;
        private int wanfaId;
        private String serverIp;
        private int serverPort;
        
        public String getRoomId() {
            return roomId;
        }
        
        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }
        
        public int getGroupId() {
            return groupId;
        }
        
        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }
        
        public int getWanfaId() {
            return wanfaId;
        }
        
        public void setWanfaId(int wanfaId) {
            this.wanfaId = wanfaId;
        }
        
        public String getServerIp() {
            return serverIp;
        }
        
        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }
        
        public int getServerPort() {
            return serverPort;
        }
        
        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
        }
    }
}
