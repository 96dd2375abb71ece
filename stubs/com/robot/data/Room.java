// Stand-in for the host program's room; the host is not rebuilt here, so the room only keeps what
// it is built with.
package com.robot.data;

import java.util.Map;

public class Room {

    public final String roomid;
    public final Map<String, String> redisRoomMap;

    public Room(String roomid, Map<String, String> redis_room_map) {
        this.roomid = roomid;
        this.redisRoomMap = redis_room_map;
    }

    public void endGame() {
    }

    public void saveMilitaryTotal(boolean dissmiss) {
    }

    public void clear() {
    }
}
