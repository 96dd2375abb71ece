/*
 * Mutable holder for one robot: its account, game server address, login result, room, seat and
 * open game client. All members are plain getters and setters with no checks. Group id, pid,
 * status and isconnect have setters only, and isLogin is a public field that callers read
 * directly.
 */
package robot.mj.info;

import taurus.client.TaurusClient;

/**
 * One robot's state: its account, the game server it plays on, its login and its current room.
 */
public class RobotUser {

	private String robotId;
	private String password;
	private String gameHost;
	/**
	 * Kept as text, for example "6311", as the tests set it.
	 */
	private String gamePort;
	private String robotGroupid;
	private String robotPid;
	private String token;
	/**
	 * The account key, for example "{user}:91001"; it is joined with the token as "session,token"
	 * when the robot joins.
	 */
	private String loginsession;
	/**
	 * Form roomId_robotId, for example "7009_91009"; the tests also use it as the robot's key in
	 * EXGameController.robotRoomMapping.
	 */
	private String connecId;
	private int currentRoomId;
	private int seat;
	private int status;
	/**
	 * The connection the join request is sent through, and the one the callback receives.
	 */
	private TaurusClient client;
	private boolean isconnect;
	/**
	 * Read directly, for example false for a robot whose password login failed.
	 */
	public boolean isLogin;

	public String getRobotId() {
		return robotId;
	}

	public void setRobotId(String robotId) {
		this.robotId = robotId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGameHost() {
		return gameHost;
	}

	public void setGameHost(String gameHost) {
		this.gameHost = gameHost;
	}

	public String getGamePort() {
		return gamePort;
	}

	public void setGamePort(String gamePort) {
		this.gamePort = gamePort;
	}

	public void setRobotGroupid(String robotGroupid) {
		this.robotGroupid = robotGroupid;
	}

	public void setRobotPid(String robotPid) {
		this.robotPid = robotPid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getLoginsession() {
		return loginsession;
	}

	public void setLoginsession(String loginsession) {
		this.loginsession = loginsession;
	}

	public String getConnecId() {
		return connecId;
	}

	public void setConnecId(String connecId) {
		this.connecId = connecId;
	}

	public int getCurrentRoomId() {
		return currentRoomId;
	}

	public void setCurrentRoomId(int currentRoomId) {
		this.currentRoomId = currentRoomId;
	}

	public int getSeat() {
		return seat;
	}

	public void setSeat(int seat) {
		this.seat = seat;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public TaurusClient getClient() {
		return client;
	}

	public void setClient(TaurusClient client) {
		this.client = client;
	}

	public void setIsconnect(boolean isconnect) {
		this.isconnect = isconnect;
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
}
