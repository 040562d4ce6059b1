// Stand-in for the Umeng update check answer.
package com.umeng.update;

public class UpdateResponse {
    public final boolean hasUpdate;

    UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    @Override
    public String toString() {
        return "UpdateResponse{hasUpdate=" + hasUpdate + "}";
    }
}
