/*
 * Callbacks that each receive one Message when it is added or removed.
 */
package unnamed;

import com.melreno.mail.Message;

public interface MessageListener {

    public void messageAdded(Message msg);

    public void messageRemoved(Message msg);
}
