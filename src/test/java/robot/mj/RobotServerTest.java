/*
 * Runs the robot server end to end in a fixed test order, each test relying on what earlier ones
 * left behind. The tests cover logins and joins, a played turn, round ends, dealt and drawn cards,
 * a discard, claim tips, leaving rooms and reconnecting. start seeds accounts and rooms in Redis
 * db 0 and robot flags and play entries in db 2, scripts the 1002 answer on port 6311, and then
 * starts EXMainServer. Requests the robots send are awaited by game id and command, and events are
 * pushed to the robots.
 */
package robot.mj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import standin.GameServer;

import taurus.client.TaurusClient;

/**
 * The robot server against the game server stand-in on 127.0.0.1:6311 and Redis: robot A (91001,
 * room 7001) gets the events, robot B (91002, room 7002) is the one whose turn the join answer
 * gives, robot C (91003) has a wrong password. Every pushed event reaches every robot.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RobotServerTest {

    /**
     * The robots listed in this db 2 hash are the ones started; test 4 shows 91001's value going
     * from 1 to 2 once cards are dealt and drawn.
     */
    static final String PLAY = "g{426149}:play:10";
    /**
     * Game id of robot A's connection: "cm" followed by its id.
     */
    static final String A = "cm91001";
    static GameServer gameServer;
    static EXMainServer server;

    @BeforeAll
    static void start() throws Exception {
        try (Jedis db0 = jedis(0); Jedis db2 = jedis(2)) {
            // Each id from 91001 to 91007 gets password 123456, except 91003 which gets "other".
            // Its room id is the id minus 84000 (91001 gives 7001), in a room listing only itself.
            // It also gets gallrobot flag 1 and no saved hand under {csmj}:<room>_<id>.
            for (int id = 91001; id <= 91007; id++) {
                db0.del("{user}:" + id);
                db0.hset("{user}:" + id, "password", id == 91003 ? "other" : "123456");
                db0.hset("{user}:" + id, "roomid", String.valueOf(id - 84000));
                db0.hset("room:" + (id - 84000), "players", "[" + id + "]");
                db2.hset("gallrobot", String.valueOf(id), "1");
                db2.del("{csmj}:" + (id - 84000) + "_" + id);
            }
            // Room 7002 gets a second player 5, so B is never alone and stays on in test 8.
            db0.hset("room:7002", "players", "[91002,5]");
            db0.hset("room:7002", "gpid", "10");
            for (int id = 91001; id <= 91003; id++) {
                db2.hset(PLAY, String.valueOf(id), "1");
            }
            // A's group and pid match the PLAY key.
            db2.hset("{robortInfo}:91001", "circleId", "426149");
            db2.hset("{robortInfo}:91001", "pid", "10");
        }
        gameServer = new GameServer(6311);
        // Scripted 1002 answer: seat 2, which is 91002, is to play with this 14-card hand and
        // 91002's discards [201].
        gameServer.reply("1002", "{\"tableInfo\":{\"playerData\":[{\"aid\":91001,\"seat\":1},{\"aid\":91002,\"seat\":2}]},"
                + "\"reloadInfo\":{\"curren_outcard_seat\":2,\"hand_card\":[101,101,101,103,103,103,205,205,205,307,307,309,309,102],"
                + "\"info_list\":[{\"playerid\":91002,\"outcard_list\":[201]}]}}");
        server = new EXMainServer();
        server.onStart();
    }

    @AfterAll
    static void stop() throws Exception {
        server.onStop();
        gameServer.close();
        // Only the PLAY fields are removed; accounts, rooms and flags stay in Redis.
        try (Jedis db2 = jedis(2)) {
            for (int id = 91001; id <= 91003; id++) {
                db2.hdel(PLAY, String.valueOf(id));
            }
        }
    }

    static Jedis jedis(int db) {
        // Uses the named pools group1_db0, group1_db2 and so on.
        return Redis.use("group1_db" + db).getJedis();
    }

    static String hget(int db, String key, String field) {
        try (Jedis jedis = jedis(db)) {
            return jedis.hget(key, field);
        }
    }

    static JsonObject request(String gameId, String cmd) throws InterruptedException {
        // Waits up to 10 seconds for that request and returns its param object.
        JsonObject request = gameServer.waitFor(gameId, cmd, 10000);
        assertNotNull(request, gameId + " sent no " + cmd);
        return request.getAsJsonObject("param");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts the condition once
        // more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String session(int robotId) {
        // Expected session text: the account key, a comma, then the token currently stored for the
        // account.
        return "{user}:" + robotId + "," + hget(0, "{user}:" + robotId, "token");
    }

    @Test
    @Order(1)
    void startLogsInEveryRobotOfThePlayHashAndJoinsItsRoom() throws Exception {
        // Matching the stored tokens shows that both logins wrote one and both joins used it.
        assertEquals(session(91001), request(A, "1002").get("session").getAsString());
        assertEquals(session(91002), request("cm91002", "1002").get("session").getAsString());
        assertTrue(EXGameController.robotRoomMapping.get("91001").isLogin);
        // 91003's wrong password leaves it not logged in, and no token is written for it.
        assertFalse(EXGameController.robotRoomMapping.get("91003").isLogin);
        assertNull(hget(0, "{user}:91003", "token"));
    }

    @Test
    @Order(2)
    void theJoinAnswerSeatsTheRobotAndPlaysOnItsTurn() throws Exception {
        JsonObject play = request("cm91002", "611");
        // the discard keeps the 碰碰胡 wait; the server's discards go along
        assertEquals(102, play.get("card").getAsInt());
        assertEquals("[201]", play.get("outcard_list").toString());
        // The whole 14-card hand is sent with the play.
        assertEquals(14, play.getAsJsonArray("card_list").size());
        assertEquals(session(91002), play.get("session").getAsString());
        // A sits at seat 1 and is not on turn, so it sends no play within 500 ms.
        assertNull(gameServer.waitFor(A, "611", 500));
    }

    @Test
    @Order(3)
    void aRoundEndClearsTheHandAndReleasesTheRobotOnlyForType1Or2() throws Exception {
        // Type 0: A sends 1003 with its bare account key, and its gallrobot flag stays 1.
        gameServer.push("817", "{\"type\":0}");
        assertEquals("{user}:91001", request(A, "1003").get("session").getAsString());
        assertEquals("1", hget(2, "gallrobot", "91001"));
        // Type 2: A is released, and both gallrobot and {grobot}:91001 start read 0.
        gameServer.push("817", "{\"type\":2}");
        request(A, "1003");
        assertEquals("0", hget(2, "gallrobot", "91001"));
        assertEquals("0", hget(2, "{grobot}:91001", "start"));
        // B's hand from the join answer is gone: nothing left to play
        gameServer.push("813", "{}");
        assertNull(gameServer.waitFor("cm91002", "611", 4000));
    }

    @Test
    @Order(4)
    void dealtAndDrawnCardsAreRecordedAndSaved() throws Exception {
        // 13 dealt cards, then 208 drawn by 91001; the wait ends once the drawn card is saved
        // under {csmj}:7001_91001.
        gameServer.push("811", "{\"card_list\":[102,103,104,105,106,107,201,202,203,305,305,305,309]}");
        gameServer.push("819", "{\"player\":91001,\"card\":208}");
        gameServer.push("812", "{\"card\":208,\"outcard_map\":[{\"playerId\":5,\"outcards\":[208,208]}]}");
        await(() -> "208".equals(hget(2, "{csmj}:7001_91001", "changShaCard")));
        assertEquals("[102,103,104,105,106,107,201,202,203,305,305,305,309,208]",
                hget(2, "{csmj}:7001_91001", "changShaCardInhand"));
        assertEquals("2", hget(2, PLAY, "91001"));
    }

    @Test
    @Order(5)
    void onItsTurnTheRobotDiscardsTheCardThatLeavesItWaiting() throws Exception {
        gameServer.push("813", "{}");
        JsonObject play = request(A, "611");
        // Discarding 309 leaves 102-107, 201-203, 305×3 and 208, which wait on 208 for the pair.
        // Discarding 208 instead would leave 309, which is not a 2, 5 or 8 pair.
        assertEquals(309, play.get("card").getAsInt());
        assertEquals(14, play.getAsJsonArray("card_list").size());
        // Unlike B's play, there is no outcard_list this time.
        assertFalse(play.has("outcard_list"));
        assertEquals(session(91001), play.get("session").getAsString());
        await(() -> "[309]".equals(hget(2, "{csmj}:7001_91001", "changShachuguopai")));
    }

    @Test
    @Order(6)
    void actionTipsAreDecidedAndAnswered() throws Exception {
        // waiting on 208: a chow that breaks the wait is declined, a win is taken
        gameServer.push("814", "{\"tip_list\":[{\"type\":1,\"id\":3,\"weight\":1,\"card\":204,\"opcard\":[202,203]}]}");
        JsonObject decline = request(A, "612");
        // Declining answers with id 0 and qi 0.
        assertEquals(0, decline.get("id").getAsInt());
        assertEquals(0, decline.get("qi").getAsInt());
        assertEquals(session(91001), decline.get("session").getAsString());
        gameServer.push("814", "{\"tip_list\":[{\"type\":1,\"id\":3,\"weight\":1,\"card\":208,\"opcard\":[202,203]},"
                + "{\"type\":6,\"id\":7,\"weight\":5,\"card\":208}]}");
        // The answer names the id of the tip taken.
        assertEquals(7, request(A, "612").get("id").getAsInt());
    }

    @Test
    @Order(7)
    void claimsSeatChangesAndPromptsAreFollowed() throws Exception {
        // After this event naming card 309, A's stored discard list is empty.
        gameServer.push("815", "{\"card\":309,\"type\":2,\"playerid\":5}");
        await(() -> "[]".equals(hget(2, "{csmj}:7001_91001", "changShachuguopai")));
        gameServer.push("820", "{}");
        gameServer.push("822", "{}");
        // The answer is exactly {"id":1}, with no session field.
        assertEquals("{\"id\":1}", request(A, "612").toString());
        gameServer.push("825", "{}");
        assertEquals("{\"qi\":0,\"id\":1}", request(A, "612").toString());
    }

    @Test
    @Order(8)
    void aRobotLeavesARoomWhereItIsAlone() throws Exception {
        // Both clients are taken before the map entries are dropped on leaving.
        TaurusClient clientA = EXGameController.robotRoomMapping.get("7001_91001").getClient();
        TaurusClient clientB = EXGameController.robotRoomMapping.get("7002_91002").getClient();
        // 2001: A is alone in room 7001 and leaves; B shares room 7002 and stays
        gameServer.push("2001", "{}");
        request(A, "1005");
        await(() -> !clientA.isConnected());
        // Leaving removes the bare-id entry, the roomId_robotId entry and the saved hand.
        assertNull(EXGameController.robotRoomMapping.get("91001"));
        assertNull(EXGameController.robotRoomMapping.get("7001_91001"));
        assertNull(hget(2, "{csmj}:7001_91001", "changShaCardInhand"));
        assertTrue(clientB.isConnected());
        // B shares its room, so it sends no 1005 within 100 ms.
        assertNull(gameServer.waitFor("cm91002", "1005", 100));
        // 2009: the room's only player is the aid named
        try (Jedis db0 = jedis(0)) {
            // Room 7002 is now B alone, and gallrobot is reset to 1 so that its change to 0 can be
            // seen.
            db0.hset("room:7002", "players", "[91002]");
        }
        try (Jedis db2 = jedis(2)) {
            db2.hset("gallrobot", "91002", "1");
        }
        gameServer.push("2009", "{\"aid\":91002}");
        request("cm91002", "1005");
        await(() -> !clientB.isConnected());
        assertEquals("0", hget(2, "gallrobot", "91002"));
        // 2008 and 2005 tear down at once; on 2002 a robot alone in its room leaves too
        for (String[] leave : List.of(new String[] {"2008", "91004"}, new String[] {"2005", "91005"}, new String[] {"2002", "91007"})) {
            // Each of 91004, 91005 and 91007 is logged in fresh and joined before its event.
            // Afterwards its client is closed, its flag is 0 and its connection-id entry is gone.
            RobotUser robot = robot(leave[1]);
            new RobotConnectionManager().login(robot);
            request("cm" + leave[1], "1002");
            gameServer.push(leave[0], "{}");
            await(() -> !robot.getClient().isConnected());
            assertEquals("0", hget(2, "gallrobot", leave[1]));
            assertNull(EXGameController.robotRoomMapping.get(robot.getConnecId()));
        }
    }

    static RobotUser robot(String id) {
        RobotUser robot = new RobotUser();
        robot.setRobotId(id);
        robot.setPassword("123456");
        robot.setGameHost("127.0.0.1");
        robot.setGamePort("6311");
        return robot;
    }

    @Test
    @Order(9)
    void aClientConnectsByConnectionId() throws Exception {
        RobotConnectionManager manager = new RobotConnectionManager();
        // Connects by the roomId_robotId id; the client's game id is "game".
        TaurusClient client = manager.connectToGameServer("7009_91009");
        assertTrue(client.isConnected());
        assertEquals("game", client.getGameID());
        RobotUser robot = robot("91009");
        robot.setClient(client);
        // Registered by connection id so that getGameClient and disconnectFromGameServer can find
        // it.
        EXGameController.robotRoomMapping.put("7009_91009", robot);
        assertEquals(client, manager.getGameClient("7009_91009"));
        manager.setSessionAndToken("{user}:91009", "t9", "7009_91009");
        manager.disconnectFromGameServer("7009_91009");
        assertFalse(client.isConnected());
        // After the disconnect the lookup gives null.
        assertNull(manager.getGameClient("7009_91009"));
        // renconnect gives the robot a connected client again, which is killed at the end so it
        // does not outlive the test.
        manager.renconnect(robot);
        assertTrue(robot.getClient().isConnected());
        robot.getClient().killConnection();
    }

    @Test
    @Order(10)
    void aRobotWhoseClientIsDownGetsANewClientThatAnswers() throws Exception {
        RobotUser robot = robot("91006");
        // A client that was built but never connected; login has to replace it with one that
        // answers.
        robot.setClient(new TaurusClient("127.0.0.1:6311", "cm91006", TaurusClient.ConnectionProtocol.Tcp));
        new RobotConnectionManager().login(robot);
        request("cm91006", "1002");
        gameServer.push("822", "{}");
        assertEquals("{\"id\":1}", request("cm91006", "612").toString());
    }
}
