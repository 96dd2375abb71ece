/*
 * Holds every robot in one shared concurrent map and sends a robot's room join over its own game
 * client. webGroupJoinRoom first passes the robot's session, token and connection id to the
 * RobotConnectionManager, then sends the join request. It registers a callback, so the rest of the
 * join happens when the answer arrives. Only the one-argument constructor supplies a manager, and
 * the robot must already have a client, login session, token and connection id.
 */
package robot.mj;

import com.robot.GameController;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import robot.mj.info.RobotUser;

import taurus.client.TaurusClient;

/**
 * Keeps the robots by key, and joins a robot to its room on the game server.
 */
public class EXGameController extends GameController {

	/**
	 * Robots by bare robot id (start loop) and by roomId_robotId (connectGame).
	 */
	public static final Map<String, RobotUser> robotRoomMapping = new ConcurrentHashMap<>();

	/**
	 * Receives the join answer through reconnectToGameServer; the no-argument constructor leaves
	 * it null.
	 */
	private final RobotConnectionManager robotConnectionManager;

	public EXGameController() {
		this(null);
	}

	public EXGameController(RobotConnectionManager robotConnectionManager) {
		this.robotConnectionManager = robotConnectionManager;
	}

	/**
	 * Forgets the robot's room: drops the entry kept under the bare robot id. The roomId_robotId
	 * entry stays for disconnectFromGameServer, which closes the client through it.
	 */
	public static void removeRobotRoomInfo(String robotId) {
		robotRoomMapping.remove(robotId);
	}

	/**
	 * Sends the join request 1002 for the robot's current room; the answer goes to
	 * reconnectToGameServer, which takes the seat and, on the robot's turn, plays a card.
	 */
	public void webGroupJoinRoom(RobotUser robotUser) {
		TaurusClient client = robotUser.getClient();
		// Passed before the send, so the manager already holds these values when the answer
		// callback runs.
		robotConnectionManager.setSessionAndToken(robotUser.getLoginsession(), robotUser.getToken(), robotUser.getConnecId());
		ITObject params = TObject.newInstance();
		// One string, login session then token: for robot 91001 it reads "{user}:91001,<stored
		// token>", which is what the server test compares against.
		params.putString("session", robotUser.getLoginsession() + "," + robotUser.getToken());
		client.send("1002", params, response -> robotConnectionManager.reconnectToGameServer(response, robotUser, client));
	}
}
