// Stand-in for the framework's client: the answer to a request.
package taurus.client;

public class MessageResponse {

    public Message messageData;
}
