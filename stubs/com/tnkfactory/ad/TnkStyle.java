// Stand-in for the Tnk ad SDK's style settings (com.tnkfactory.ad.TnkStyle): the offer wall's
// progress switches.
package com.tnkfactory.ad;

public class TnkStyle {
    public static class AdWall {
        public static boolean showProgress = true;

        public static class Detail {
            public static boolean showProgress = true;
        }
    }
}
