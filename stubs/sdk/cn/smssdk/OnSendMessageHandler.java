package cn.smssdk;

/** Stand-in for Mob's SMSSDK send hook (not served): returning true cancels sending the code. */
public interface OnSendMessageHandler {
    boolean onSendMessage(String zone, String phone);
}
