/*
 * A Player subtype that takes the same id, room and player info and adds nothing.
 */
package robot.mj;

import com.robot.data.Player;
import com.robot.data.Room;

/**
 * Player subtype for this game.
 */
public class EXPlayer extends Player {

	public EXPlayer(int playerId, Room room, String playerInfo) {
		super(playerId, room, playerInfo);
	}
}
