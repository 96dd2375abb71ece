/*
 * Checks RoomCreator.createRoomInRedis across Redis db 0, 1 and 11. With no free room id it
 * returns null. With one free id it builds the room and its group records from defaults, and each
 * key is deleted first so the run starts clean.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RoomCreatorTest {

    @Test
    void createsARobotRoomWithDefaultsAndNullWhenNoRoomIsFree() {
        try (Jedis db0 = Redis.use("group1_db0").getJedis(); Jedis db1 = Redis.use("group1_db1").getJedis();
             Jedis db11 = Redis.use("group1_db11").getJedis()) {
            db0.del("game:77", "room:880001");
            db11.del("group:990001", "g{990001}:play:77", "g{990001}:rooms", "g{990001}:pids");
            db1.del("free_room");
            // The free_room list is empty, so no room can be made.
            assertNull(RoomCreator.createRoomInRedis(990001, 77, 91001));

            // One free id; the created room takes it as room:880001.
            db1.rpush("free_room", "880001");
            RoomCreator.RoomInfo room = RoomCreator.createRoomInRedis(990001, 77, 91001);
            assertEquals("room:880001", room.getRoomId());
            assertEquals(6311, room.getServerPort());
            // The owner is the robot's account key, and the room starts with no players and a
            // limit of 1.
            assertEquals("{user}:91001", db0.hget("room:880001", "owner"));
            assertEquals("[]", db0.hget("room:880001", "players"));
            assertEquals("1", db0.hget("room:880001", "limitInRoom"));
            // The stored options carry no "opt" key.
            assertFalse(db0.hget("room:880001", "options").contains("\"opt\""));
            assertEquals("长沙麻将", db0.hget("game:77", "name"));
            // Play 77 in group 990001 gets leftover_robot 9, the room enters g{990001}:rooms with
            // score 771101, and the group's cache_ver is 1.
            assertEquals("9", db11.hget("g{990001}:play:77", "leftover_robot"));
            assertEquals(771101.0, db11.zscore("g{990001}:rooms", "room:880001"));
            assertEquals("1", db11.hget("group:990001", "cache_ver"));
        }
    }
}
