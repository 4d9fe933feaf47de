/*
 * Stand-in for the Flutter embedding's DartExecutor, which is not served here. There is no Dart
 * VM: the executor is the channel between two messengers, the platform side's
 * (getBinaryMessenger, where plugins register) and the Dart side's (getDartMessenger, which the
 * start example drives). A message sent on one side goes to the handler set on the same channel
 * on the other side, and its reply comes back; with no handler the reply is empty.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor {
    private final Side platform = new Side();
    private final Side dart = new Side();

    public DartExecutor() {
        platform.other = dart;
        dart.other = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private Side other;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = other.handlers.get(channel);
            BinaryReply reply = callback != null ? callback : ignored -> { };
            if (handler == null) {
                reply.reply(null);
                return;
            }
            handler.onMessage(message, answer -> reply.reply(answer == null ? null : answer.duplicate()));
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
