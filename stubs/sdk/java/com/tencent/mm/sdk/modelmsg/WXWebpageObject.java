// Stand-in for the WeChat SDK class WXWebpageObject: a web page to share (no real WeChat code).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
