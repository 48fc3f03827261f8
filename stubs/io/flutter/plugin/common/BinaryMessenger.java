// Stand-in for the Flutter engine (the plugin's host, served by no registry here): only the members called.
// Messages stay objects (maps, lists, strings, numbers) and are delivered in-process, on the
// sender's thread, to the handler that the other side set on the channel.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** With no handler on the channel, the reply is null. */
    public void send(String channel, Object message, BasicMessageChannel.Reply<Object> callback) {
        BasicMessageChannel.MessageHandler<Object> handler = handlers.get(channel);
        if (handler != null) handler.onMessage(message, callback != null ? callback : reply -> { });
        else if (callback != null) callback.reply(null);
    }
}
