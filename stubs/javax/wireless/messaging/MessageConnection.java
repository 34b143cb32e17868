// Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members the game calls.
// It is the SMS billing service's stand-in: no implementation ships, the phone (MicroEmulator) opens no
// sms:// connection, so every purchase answers unpaid; only a test's own connection can answer paid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
