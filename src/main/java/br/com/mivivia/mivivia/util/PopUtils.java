package br.com.mivivia.mivivia.util;

import android.content.Context;
import android.provider.Settings;

public class PopUtils {

    /**
     * The device's Android id, sent with a redeem request.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
