package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

/**
 * Decodes messages for one handler; a message that its handler does not take is dropped, and one on
 * which the handler fails is logged and dropped.
 */
abstract class ProtocolDecoder<H> implements CISApiDispatcher.CISApiProtocol {
    protected final H m_handler;

    ProtocolDecoder(H handler) {
        m_handler = handler;
    }

    abstract void decode(String name, CISApiMessage msg);

    abstract CISApiMessage decodeCall(String name, CISApiMessage msg);

    @Override
    public final void processMessage(String name, CISApiMessage msg) {
        try {
            decode(name, msg);
        } catch (Exception e) {
            LogFailure(msg, name, e);
        }
    }

    @Override
    public final CISApiMessage processMessageCall(String name, CISApiMessage msg) {
        try {
            return decodeCall(name, msg);
        } catch (Exception e) {
            LogFailure(msg, name, e);
            return null;
        }
    }

    private static void LogFailure(CISApiMessage msg, String name, Exception e) {
        Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e);
        e.printStackTrace();
    }
}
