// Stand-in for the framework's client: one message, a command and its param.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {

    public String command;

    public ITObject param;
}
