/*
 * Declares an empty subclass, so the inherited CISWXEntryActivity lives under this application's
 * package.
 */
package com.gallaria.jiangnan.taptap.wxapi;

import com.gallaria.wechat.wxapi.CISWXEntryActivity;

public class WXEntryActivity extends CISWXEntryActivity {
}
