/*
 * Walks AccountBusiness through one account. A fast login fails before any token exists, and
 * password logins with a wrong password or unknown id fail. A correct password login then stores a
 * token that the next fast login returns.
 */
package robot.mj.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class AccountBusinessTest {

    @Test
    void fastLoginNeedsATokenThatAPasswordLoginLeaves() {
        AccountBusiness accounts = new AccountBusiness();
        try (Jedis db0 = Redis.use().getJedis()) {
            db0.del("{user}:91020");
            db0.hset("{user}:91020", "password", "123456");
            db0.hset("{user}:91020", "roomid", "7020");
        }
        // The fresh account has no token field, so the fast login is null.
        assertNull(accounts.fastLogin(91020));
        assertNull(accounts.idPasswordLogin(91020, "654321"));
        // Unknown id 91021 has an empty hash, so the result is null.
        assertNull(accounts.idPasswordLogin(91021, "123456"));

        ITObject login = accounts.idPasswordLogin(91020, "123456");
        // Account fields come back as stored, without the password.
        assertEquals("7020", login.getTObject("account").get("roomid").toString());
        assertNull(login.getTObject("account").get("password"));
        ITObject fast = accounts.fastLogin(91020);
        // The fast login returns the token the password login stored and keeps it out of the
        // account object.
        assertEquals(login.getString("token"), fast.getString("token"));
        assertNull(fast.getTObject("account").get("token"));
    }
}
