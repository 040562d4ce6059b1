// Stand-in for the AMap SDK: input tips; the app only implements the listener (no real AMap code).
package com.amap.api.services.help;

import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }
}
