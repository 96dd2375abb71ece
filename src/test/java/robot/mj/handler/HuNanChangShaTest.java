package robot.mj.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HuNanChangShaTest {

    @Test
    void aNewInstancePicksUpTheSavedHandUntilItIsRemoved() {
        HuNanChangSha before = new HuNanChangSha();
        before.updateHandCard(List.of(101, 102, 103));
        before.getpongGroup().addAll(List.of(205, 205, 205));
        before.getChuGuoPainum().put(309, 2);
        before.session = "{user}:91010";
        before.saveToRedis("7010_91010");

        HuNanChangSha after = new HuNanChangSha();
        assertTrue(after.restoreFromRedis("7010_91010"));
        assertEquals(List.of(101, 102, 103), after.getChangShaCardInhand());
        assertEquals(List.of(205, 205, 205), after.getpongGroup());
        assertEquals(2, after.getChuGuoPainum().get(309));
        assertEquals("{user}:91010", after.session);

        HuNanChangSha.removeFromRedis("7010_91010");
        assertFalse(new HuNanChangSha().restoreFromRedis("7010_91010"));
    }
}
