package com.umeng.message.entity;

/** Stand-in for a Umeng push message (not served here): the fields the app reads. */
public class UMessage {
    public String title;
    public String text;
    public String alias;
}
