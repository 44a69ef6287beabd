package com.gallaria.cisframework;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries messages between the game engine and the modules. The engine hands in JSON text through
 * ReceiveMessage (one-way) and ReceiveMessageCall (a call, answered with the reply's JSON), and gets
 * every message that a module sends through the listener it set with SetEngineListener.
 */
public class CISApiDispatcher {
    private static final String TAG = "CISApiDispatcher";

    public interface CISApiProtocol {
        void processMessage(String name, CISApiMessage msg);

        CISApiMessage processMessageCall(String name, CISApiMessage msg);
    }

    /** The engine's side: it gets each outgoing message as JSON. */
    public interface IEngineListener {
        void OnMessage(String json);
    }

    // Numbers inside decoded maps: integral ones become Integer (Long when too large), the others Double.
    private static final ToNumberStrategy NUMBER_STRATEGY = new ToNumberStrategy() {
        @Override
        public Number readNumber(JsonReader in) throws IOException {
            String s = in.nextString();
            if (s.contains(".") || s.contains("e") || s.contains("E")) {
                return Double.parseDouble(s);
            }
            long l = Long.parseLong(s);
            return l == (int) l ? (Number) (int) l : (Number) l;
        }
    };
    private static final Gson s_gson = new GsonBuilder().setObjectToNumberStrategy(NUMBER_STRATEGY).create();

    private static final HashMap<String, ArrayList<CISApiProtocol>> s_receivers = new HashMap<>();
    private static CISApiMessage s_msgCtx;
    private static Long s_nextSendMsgId;
    private static IEngineListener s_engineListener;

    public static class CISApiMessage {
        public String Protocol;
        public String Name;
        public long MessageId;
        private JsonObject Properties = new JsonObject();

        public static CISApiMessage create(String protocol, String name) {
            CISApiMessage msg = new CISApiMessage();
            msg.Protocol = protocol;
            msg.Name = name;
            return msg;
        }

        /** A message with the given id (none: 0) and properties (none: empty). */
        public static CISApiMessage create(String protocol, String name, Long messageId, HashMap<String, Object> properties) {
            CISApiMessage msg = create(protocol, name);
            if (messageId != null) {
                msg.MessageId = messageId;
            }
            if (properties != null) {
                for (String key : properties.keySet()) {
                    msg.putProperty(key, properties.get(key));
                }
            }
            return msg;
        }

        public void putProperty(String key, Object value) {
            Properties.add(key, s_gson.toJsonTree(value));
        }

        public <T> T getProperty(String key, Class<T> cls) {
            return s_gson.fromJson(Properties.get(key), cls);
        }

        public <T> T getProperty(String key, Type type) {
            return s_gson.fromJson(Properties.get(key), type);
        }

        public String getPropertyString(String key) {
            JsonElement e = Properties.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public int getPropertyInt(String key) {
            JsonElement e = Properties.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }

        public double getPropertyDouble(String key) {
            JsonElement e = Properties.get(key);
            return e == null || e.isJsonNull() ? 0.0 : e.getAsDouble();
        }

        public boolean getPropertyBool(String key) {
            JsonElement e = Properties.get(key);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        public String toJson() {
            return s_gson.toJson(this);
        }
    }

    // A new application starts with no receivers.
    static void Reset() {
        s_receivers.clear();
        s_msgCtx = null;
        s_nextSendMsgId = null;
    }

    public static void RegistReceiver(String protocol, CISApiProtocol receiver) {
        ArrayList<CISApiProtocol> list = s_receivers.get(protocol);
        if (list == null) {
            list = new ArrayList<>();
            s_receivers.put(protocol, list);
        }
        list.add(receiver);
    }

    /** The message that the running receiver handles. */
    public static CISApiMessage MsgCtx() {
        return s_msgCtx;
    }

    /** The next message sent to the engine carries this id (a late reply to that request). */
    public static void SetNextSendMsgId(long id) {
        s_nextSendMsgId = id;
    }

    public static void SetEngineListener(IEngineListener listener) {
        s_engineListener = listener;
    }

    public static void SendMessage(CISApiMessage msg) {
        if (s_nextSendMsgId != null) {
            msg.MessageId = s_nextSendMsgId;
            s_nextSendMsgId = null;
        }
        String json = msg.toJson();
        CISApplication.LogD(TAG, "send " + json);
        if (s_engineListener != null) {
            s_engineListener.OnMessage(json);
        }
    }

    // A copy of the message's receivers (a receiver may register another while it runs); empty when none.
    private static ArrayList<CISApiProtocol> ReceiversOf(CISApiMessage msg) {
        ArrayList<CISApiProtocol> list = s_receivers.get(msg.Protocol);
        if (list == null) {
            CISApplication.LogE(TAG, "no receiver for " + msg.Protocol);
            return new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    /** A one-way message from the engine: each receiver of its protocol gets it. */
    public static void ReceiveMessage(String json) {
        CISApiMessage msg = s_gson.fromJson(json, CISApiMessage.class);
        CISApiMessage prev = s_msgCtx;
        try {
            for (CISApiProtocol receiver : ReceiversOf(msg)) {
                s_msgCtx = msg;
                receiver.processMessage(msg.Name, msg);
            }
        } finally {
            s_msgCtx = prev;
        }
    }

    /** A call from the engine: the first receiver's non-null reply, as JSON, or null. */
    public static String ReceiveMessageCall(String json) {
        CISApiMessage msg = s_gson.fromJson(json, CISApiMessage.class);
        CISApiMessage prev = s_msgCtx;
        try {
            for (CISApiProtocol receiver : ReceiversOf(msg)) {
                s_msgCtx = msg;
                CISApiMessage ret = receiver.processMessageCall(msg.Name, msg);
                if (ret != null) {
                    ret.MessageId = msg.MessageId;
                    return ret.toJson();
                }
            }
        } finally {
            s_msgCtx = prev;
        }
        return null;
    }
}
