// Stand-in for the old WeChat SDK's SendAuth: the WeChat sign-in request (scope, state) and its
// response (code, country). The stand-in API never sends the request, so no response comes.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String country;

        @Override
        public int getType() {
            return 1;
        }
    }
}
