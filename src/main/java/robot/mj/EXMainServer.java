/*
 * Starts the mahjong robot server. After the base startup it launches a background thread that
 * keeps draining network events. It then reads robot ids from one play hash in the group1_db2
 * Redis database and registers a RobotUser for each in the shared
 * EXGameController.robotRoomMapping. Finally it asks the connection manager to log in each mapped
 * robot whose isLogin is false. The factory overrides hand the base server EX-specific room,
 * player and controller objects.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import taurus.client.NetManager;

public class EXMainServer extends MainServer {

	private static final Logger log = LoggerFactory.getLogger(EXMainServer.class);

	/**
	 * Static, so it is shared by every server instance; onStart uses it to log in the robots.
	 */
	private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
	@Override
	public void onStart() {
		super.onStart();
		
		// 启动Netty事件处理线程
		startNetEventThread();
		// 加载机器人
		Redis redis2 = Redis.use("group1_db2");
		                Jedis jedis2 = redis2.getJedis();
						String robotskey="g{426149}:play:10";
						// Each hash field name is taken as a robot id and values are only printed;
						// an empty hash registers no robots.
						Map<String, String> maprobot = jedis2.hgetAll(robotskey);

						for(Map.Entry<String, String> entry:maprobot.entrySet()) {
							System.out.println(entry.getKey() + ":" + entry.getValue());
							RobotUser  robotUser = new RobotUser();
							robotUser.setRobotId(entry.getKey());
							robotUser.setPassword("123456");
							robotUser.setGameHost("127.0.0.1");
							robotUser.setGamePort("6311");
							robotUser.setRobotGroupid("426149");
							robotUser.setRobotPid("10");
							// Keyed by robot id, so a repeated id replaces the earlier RobotUser.
							EXGameController.robotRoomMapping.put(entry.getKey(), robotUser);
						}
						// Walks the whole shared mapping, so entries that were already there
						// before this startup are also logged in if isLogin is false.
						for(Map.Entry<String, RobotUser> entry:EXGameController.robotRoomMapping.entrySet()) {
							RobotUser  robotUser = entry.getValue();
							if(!robotUser.isLogin){
								robotConnectionManager.login(robotUser);
							}
						}
						log.info("长沙麻将机器人服务器已启动");
						log.info("服务器将监听端口 {} 用于接收robot_mgr管理协议", gameSetting.port);
						jedis2.close();
					}

	/**
	 * 启动Netty事件处理线程，用于接收来自游戏服务器的事件
	 */
	private void startNetEventThread() {
		// Polls every 2 ms; an interrupt during the sleep ends the loop, while any other exception
		// is ignored so processing keeps going.
		Thread eventThread = new Thread(() -> {
			// 循环处理Netty事件
			while (true) {
				try {
					NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // 线程被中断，退出循环
                    break;
                } catch (Exception e) {
                    // 其他异常，不中断循环
                }
			}
		}, "Changsha_Thread");
		// Daemon status lets the JVM exit without this endless loop holding it open.
		eventThread.setDaemon(true);
		eventThread.start();
	}
	
	public Room newRoom(String roomid, Map<String, String> redis_room_map) {
		return new EXRoom(roomid, redis_room_map);
	}

	public Player newPlayer(int playerId, Room room, String playerInfo) {
		return new EXPlayer(playerId, room, playerInfo);
	}

	protected GameController newController() {
		return new EXGameController();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		log.info("长沙麻将机器人服务器已停止");
	}

}
