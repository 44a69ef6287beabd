/*
 * Declares an empty subclass, so the inherited CISWXPayEntryActivity lives under this
 * application's package.
 */
package com.gallaria.jiangnan.taptap.wxapi;

import com.gallaria.wechat.wxapi.CISWXPayEntryActivity;

public class WXPayEntryActivity extends CISWXPayEntryActivity {
}
