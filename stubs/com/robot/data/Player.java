// Stand-in for the host program's player; the host is not rebuilt here, so the player only keeps
// what it is built with.
package com.robot.data;

public class Player {

    public final int playerId;
    public final Room room;
    public final String playerInfo;

    public Player(int playerId, Room room, String playerInfo) {
        this.playerId = playerId;
        this.room = room;
        this.playerInfo = playerInfo;
    }
}
