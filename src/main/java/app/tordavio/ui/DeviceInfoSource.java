/*
 * Supplies device data on demand through three shared instances selected by kind. COUNTRY returns
 * the country of the system's first locale. DEVICE_ID returns a list of three SHA-256 hex strings
 * built from the Android ID, a hardware description and a DRM device id. It puts an empty string
 * in place of any source that cannot be read. PUBLIC_KEYS parses a fixed, semicolon-separated list
 * of named keys into a map from id to EdDSAPublicKey.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.i2p.crypto.eddsa.EdDSAPublicKey;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class DeviceInfoSource extends Lambda implements Function0 {
    /**
     * An arity of 0 matches Function0; the second argument selects the branch in invoke.
     */
    public static final DeviceInfoSource COUNTRY = new DeviceInfoSource(0, 0);
    public static final DeviceInfoSource DEVICE_ID = new DeviceInfoSource(0, 1);
    public static final DeviceInfoSource PUBLIC_KEYS = new DeviceInfoSource(0, 2);

    public final int kind;
    public DeviceInfoSource(int arity, int kind) {
        super(arity);

        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Configuration configuration = Resources.getSystem().getConfiguration();
                // API 24 and later take the first entry of the locale list, while older versions
                // use the single legacy locale field; the country may be empty when the locale has
                // no region.
                Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;

                String country = locale.getCountry();
                return country;
            case 1:
                String ANDROID_ID;
                String strJoin;
                String str;
                String str2 = "";
                try {
                    Context context = LicenseManager.context;
                    // If LicenseManager.context was never set, the exception thrown here is caught
                    // below and the Android ID becomes empty.
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    if (ANDROID_ID == null) {
                        ANDROID_ID = "";
                    }
                } catch (Exception unused) {
                    ANDROID_ID = "";
                }
                // Joins seven build fields with "|" and no prefix, suffix or length limit, so this
                // string always exists even when fields are empty.
                strJoin = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD, Build.HARDWARE, Build.PRODUCT}), "|", "", "", -1, "...", null);
                try {
                    // Widevine DRM scheme
                    UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
                    MediaDrm mediaDrm = new MediaDrm(uuid);
                    try {
                        // Flag 2 is Base64.NO_WRAP, so the id is encoded without line breaks.
                        str = Base64.encodeToString(mediaDrm.getPropertyByteArray("deviceUniqueId"), 2);
                    } finally {
                        // Both branches release the MediaDrm, so it is freed after the read
                        // whether or not the read succeeded.
                        if (Build.VERSION.SDK_INT >= 28) {
                            mediaDrm.release();
                        } else {
                            mediaDrm.release();
                        }
                    }
                } catch (Throwable unused2) {
                    // Any failure, including a device without this DRM scheme, leaves the DRM id
                    // empty.
                    str = "";
                }
                // Each source is hashed with its own prefix so equal raw values from different
                // sources give different hashes. An empty Android ID or DRM id yields "" rather
                // than the hash of the prefix alone.
                String strSha256Hex = ANDROID_ID.length() == 0 ? str2 : LicenseManager.sha256Hex("aid:".concat(ANDROID_ID));
                String strHardwareHex = LicenseManager.sha256Hex("hw:".concat(strJoin));
                Intrinsics.checkNotNull(str);
                return CollectionsKt.listOf(new String[]{strSha256Hex, strHardwareHex, str.length() == 0 ? str2 : LicenseManager.sha256Hex("drm:".concat(str))});
            default:
                HashMap map = new HashMap();
                String string = "mp-2026-1=MCowBQYDK2VwAyEAnMkdlEVNoi18Q6q1H0ojUCjNo35bzE+prssfUJk9Uv0=;mp-2026-2=MCowBQYDK2VwAyEAia0RT43avp6YlxpiyZJaeoJytiR4fjfODiJnYRWUS0Q=";

                // Entries are "id=base64 X.509 key", separated by ';'
                Iterator it = StringsKt.split(string, new String[]{";"}, false, 0).iterator();
                while (it.hasNext()) {
                    // A limit of 2 splits only at the first "=", so trailing base64 padding stays
                    // in the key text. Example: "id=abc=" gives "id" and "abc=".
                    List listD0 = StringsKt.split((String) it.next(), new String[]{"="}, false, 2);
                    if (listD0.size() == 2) {
                        try {
                            // Entries whose key fails to decode or parse are skipped silently, so
                            // the returned map may be missing entries or be empty.
                            map.put(listD0.get(0), new EdDSAPublicKey(new X509EncodedKeySpec(Base64.decode((String) listD0.get(1), 0))));
                        } catch (Exception unused3) {
                        }
                    }
                }
                return map;
        }
    }
}
