package com.umeng.message.common.inter;

/** Stand-in for Umeng push's tag result type (not served here). */
public interface ITagManager {
    class Result {
        public String msg;
        public String errors;
    }
}
