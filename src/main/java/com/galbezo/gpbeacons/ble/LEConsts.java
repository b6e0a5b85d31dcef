/*
 * The UUID used to filter beacon scanning, in two written forms.
 */
package com.galbezo.gpbeacons.ble;

public class LEConsts {
    public static final String mwid = "2b55d12c8b4e11e7bb31be2e44b06b55";
    public static final String mwidUuid = "2b55d12c-8b4e-11e7-bb31-be2e44b06b55";

}
