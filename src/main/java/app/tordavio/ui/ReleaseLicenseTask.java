/*
 * Releases a license from a worker thread: it posts the license id, install id, device
 * fingerprints and machine value to the release endpoint and clears the stored license only on a
 * 200 reply. In both outcomes it then calls postToMain and posts the boolean result to the given
 * handler, which delivers it to the callback.
 */
package app.tordavio.ui;

import android.os.Handler;

import api.ApiResponse;
import callbacks.ResultDelivery;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseLicenseTask extends Lambda implements Function0 {
    public final String lid;
    public final String machine;
    public final Handler handler;
    public final Function1 callback;

    @Override
    public final Object invoke() {
        boolean ok;
        try {
            String currentLid = lid;
            String installId = LicenseManager.getInstallId();
            JSONArray fingerprints = new JSONArray(LicenseManager.getFingerprints());

            JSONObject arg = new JSONObject()
                    .put("lid", currentLid)
                    .put("iid", installId)
                    .put("fp", fingerprints)
                    .put("machine", machine);

            ApiResponse resp = LicenseManager.postJson("/api/lisans/v2/birak", arg);
            // Any non-200 reply, or any exception while building or sending the request, counts as
            // failure and keeps the stored license.
            ok = resp.code == 200;
        } catch (Exception e) {
            ok = false;
        }

        if (ok) {
            LicenseManager.clearLicense();
        }

        LicenseManager.postToMain();
        ResultDelivery msg = new ResultDelivery(callback, ok, 1);
        handler.post(msg);
        return Unit.INSTANCE;
    }

    public ReleaseLicenseTask(String lid, String machine, Handler handler, LicenseStatusCallback callback) {
        super(0);
        this.lid = lid;
        this.machine = machine;
        this.handler = handler;
        this.callback = callback;
    }
}
