/*
 * Signs robots in against account hashes in the default Redis pool. fastLogin reuses the token
 * already stored on the account. idPasswordLogin checks the password and stores a fresh token.
 * Both build their answer through loginResult, so an account can log in fast only after a password
 * login has left a token.
 */
package robot.mj.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Robot sign-in against the accounts kept in Redis db 0, one hash {user}:<id> an account. The
 * sign-in service itself is not rebuilt: a login answers null, or an object with the account's
 * token and, as account, its fields but password and token.
 */
public class AccountBusiness {

	public ITObject fastLogin(int robotId) {
		try (Jedis jedis = Redis.use().getJedis()) {
			Map<String, String> user = jedis.hgetAll("{user}:" + robotId);
			// An unknown id yields an empty map, so it gets the same null answer as an account
			// that has never logged in by password.
			if (user.get("token") == null) {
				return null;
			}
			return loginResult(user.get("token"), user);
		}
	}

	public ITObject idPasswordLogin(int robotId, String password) {
		try (Jedis jedis = Redis.use().getJedis()) {
			String key = "{user}:" + robotId;
			Map<String, String> user = jedis.hgetAll(key);
			// The given password is the receiver, so an unknown account's missing field compares
			// unequal and the login fails.
			if (!password.equals(user.get("password"))) {
				return null;
			}
			String token = UUID.randomUUID().toString();
			// Replaces any earlier token, so a later fastLogin returns this one.
			jedis.hset(key, "token", token);
			return loginResult(token, user);
		}
	}

	private ITObject loginResult(String token, Map<String, String> user) {
		ITObject account = TObject.newInstance();
		for (Map.Entry<String, String> field : user.entrySet()) {
			// Password and token stay out of the account object; the token appears only at the top
			// level of the answer.
			if (!field.getKey().equals("password") && !field.getKey().equals("token")) {
				account.putString(field.getKey(), field.getValue());
			}
		}
		ITObject result = TObject.newInstance();
		result.putString("token", token);
		result.putTObject("account", account);
		return result;
	}
}
