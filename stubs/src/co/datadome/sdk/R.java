// Stand-in for the R class of DataDome's SDK: the id of the challenge web view.
package co.datadome.sdk;

public final class R {
    public static final class id {
        public static final int captcha_view = 0x7e010001;
    }
}
