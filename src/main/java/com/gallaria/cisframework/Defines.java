package com.gallaria.cisframework;

public class Defines {
    /** The kind of service a message is about; the engine sends it as its integer value. */
    public enum ProtocolCategory {
        Social(0),
        Login(1),
        Supply(2),
        Analytics(3),
        AD(4),
        SMS(5);

        private final int value;

        ProtocolCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ProtocolCategory fromInteger(int value) {
            for (ProtocolCategory c : values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return null;
        }
    }

    public enum APICommonError {
        Unknown(1),
        ParamInvalid(2),
        NetworkError(3),
        OperationFailed(4),
        NoSDKSupported(5);

        private final int value;

        APICommonError(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Where a native unit-test action stands: armed and waiting, or triggered with or without an error. */
    public enum CISNativeUnitTestStatus {
        Pending(0),
        Succeeded(1),
        Failed(2);

        private final int value;

        CISNativeUnitTestStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Analytics events with a meaning of their own; the engine sends them as their integer value. */
    public enum AnalyticsSpecialEvent {
        None(0),
        AdClick(1);

        private final int value;

        AnalyticsSpecialEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AnalyticsSpecialEvent fromInteger(int value) {
            for (AnalyticsSpecialEvent e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return null;
        }
    }

    /** The ids that analytics modules answer GetSDKId with. */
    public enum GASDKEnum {
        TrackingIOGASDKInfo
    }
}
