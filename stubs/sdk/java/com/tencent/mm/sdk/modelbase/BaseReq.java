// Stand-in for the WeChat SDK class BaseReq: a request to the WeChat app (no real WeChat code).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
