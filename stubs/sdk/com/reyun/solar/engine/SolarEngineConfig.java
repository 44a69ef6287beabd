package com.reyun.solar.engine;

/** Stand-in for SolarEngine's settings (not served): log and debug switches and the attribution listener. */
public class SolarEngineConfig {
    boolean logEnabled;
    boolean debugModel;
    OnAttributionListener attributionListener;

    public void setOnAttributionListener(OnAttributionListener listener) {
        attributionListener = listener;
    }

    public static class Builder {
        private final SolarEngineConfig m_config = new SolarEngineConfig();

        public Builder logEnabled() {
            m_config.logEnabled = true;
            return this;
        }

        public Builder isDebugModel(boolean debug) {
            m_config.debugModel = debug;
            return this;
        }

        public SolarEngineConfig build() {
            return m_config;
        }
    }
}
