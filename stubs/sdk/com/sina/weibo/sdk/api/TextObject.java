package com.sina.weibo.sdk.api;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): the text of a share. */
public class TextObject {
    public String text;
}
