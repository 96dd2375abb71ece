/*
 * Tests HuNanChangSha's saved state and its kong decisions. State saved with saveToRedis under a
 * roomId_robotId key is read back by a new instance until removeFromRedis. The kong tests give
 * actionCard a single kong tip and a client that never connects. The returned text, the kong list
 * and the hand then show what was chosen.
 */
package robot.mj.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taurus.core.entity.TObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import taurus.client.TaurusClient;

class HuNanChangShaTest {

    @Test
    void aNewInstancePicksUpTheSavedHandUntilItIsRemoved() {
        HuNanChangSha before = new HuNanChangSha();
        before.updateHandCard(List.of(101, 102, 103));
        before.getpongGroup().addAll(List.of(205, 205, 205));
        before.getChuGuoPainum().put(309, 2);
        before.session = "{user}:91010";
        // Saved under the same key form the server uses, roomId_robotId.
        before.saveToRedis("7010_91010");

        HuNanChangSha after = new HuNanChangSha();
        assertTrue(after.restoreFromRedis("7010_91010"));
        assertEquals(List.of(101, 102, 103), after.getChangShaCardInhand());
        assertEquals(List.of(205, 205, 205), after.getpongGroup());
        assertEquals(2, after.getChuGuoPainum().get(309));
        assertEquals("{user}:91010", after.session);

        HuNanChangSha.removeFromRedis("7010_91010");
        // Once the entry is removed, restore reports false.
        assertFalse(new HuNanChangSha().restoreFromRedis("7010_91010"));
    }

    static String kong(HuNanChangSha robot, int type, int weight, int card) {
        // Never connected; only the decision and the robot's state are checked.
        TaurusClient unconnected = new TaurusClient("127.0.0.1:6311", "cm0", TaurusClient.ConnectionProtocol.Tcp);
        return robot.actionCard(TObject.newFromJsonData("{\"tip_list\":[{\"type\":" + type + ",\"id\":4,\"weight\":" + weight
                + ",\"card\":" + card + ",\"opcard\":[]}]}"), unconnected);
    }

    @Test
    void aKongIsRecordedAsFourCopiesAndJudgedOnTheHandWithoutItsCards() {
        // waiting on 8筒 after the kong of 5条: taken at once
        HuNanChangSha robot = new HuNanChangSha();
        robot.updateHandCard(List.of(102, 103, 104, 105, 106, 107, 201, 202, 203, 305, 305, 305, 208));
        // A type 3 kong of 305 returns "开杠". The three 305s leave the hand (13 cards down to 10),
        // and the kong list holds four copies.
        assertEquals("开杠", kong(robot, 3, 4, 305));
        assertEquals(List.of(305, 305, 305, 305), robot.getgangdepai());
        assertEquals(10, robot.getChangShaCardInhand().size());

        // a concealed kong of 7筒 takes all four and breaks 789筒: declined
        List<Integer> hand = List.of(101, 101, 103, 207, 207, 207, 207, 208, 209, 306, 306, 307, 308, 309);
        robot = new HuNanChangSha();
        robot.updateHandCard(hand);
        // A type 4 kong of 207 returns null, and neither the kong list nor the hand changes.
        assertNull(kong(robot, 4, 3, 207));
        assertEquals(List.of(), robot.getgangdepai());
        assertEquals(hand, robot.getChangShaCardInhand());
    }
}
