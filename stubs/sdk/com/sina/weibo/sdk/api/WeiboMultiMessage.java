package com.sina.weibo.sdk.api;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): what one share sends. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
