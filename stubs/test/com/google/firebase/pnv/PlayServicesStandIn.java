package com.google.firebase.pnv;

/*
 * Stand-in for Google Play services' phone-number verification service (not on this machine).
 * It is bound under Robolectric for the SDK's bind intent and answers the SDK's transactions:
 * the service broker hands out the IFpnvService binder with its features, and that binder answers
 * transactions 3 (support per SIM slot), 4 (credential payload for a nonce) and 5 (exchange of a
 * wallet response for a verified-number JWT). The phone's SIMs, the supported carriers and the test
 * numbers (each with its number) come from stubs/pnv.json; a test session's payload is for its test
 * number, with no SIM needed.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.zzj;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayServicesStandIn {
    public static final String PACKAGE = "com.google.android.gms";
    public static final String ACTION = "com.google.android.gms.firebase.fpnv.service.START";
    static final String SERVICE = "com.google.firebase.pnv.internal.IFpnvService";
    static final String CALLBACKS = "com.google.firebase.pnv.internal.IFpnvCallbacks";

    /** One SIM of the phone: its slot, carrier and number. */
    public static final class Sim {
        final int slot;
        final String carrierId;
        final String number;

        public Sim(int slot, String carrierId, String number) {
            this.slot = slot;
            this.carrierId = carrierId;
            this.number = number;
        }
    }

    final Map<Integer, Sim> sims = new HashMap<>();
    final Set<String> supportedCarriers = new HashSet<>();
    /** Test number ids and the number each stands for. */
    final Map<String, String> testNumbers = new HashMap<>();
    /** Nonces handed out with a payload, and the line (SIM slot or test number id) each one is for. */
    final Map<String, String> issuedNonces = new HashMap<>();
    /** The nonce of the last payload request. */
    public String lastNonce;
    /** When set, the exchange answers its token cut before the signature, as a faulty backend would. */
    boolean truncateTokens;

    /** One service per process, as on a phone: the SDK keeps its connection to it. */
    public static final PlayServicesStandIn INSTANCE = new PlayServicesStandIn();

    /**
     * Installs the service package with the version in stubs/pnv.json, binds the SDK's intent to
     * the service and starts it with that file's SIMs, carriers and test numbers.
     */
    public static PlayServicesStandIn install(Application app) {
        PlayServicesStandIn standIn = INSTANCE;
        File file = new File("stubs/pnv.json");
        if (!file.exists()) {
            file = new File("../stubs/pnv.json");
        }
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            standIn.sims.clear();
            JSONArray sims = data.getJSONArray("sims");
            for (int i = 0; i < sims.length(); i++) {
                JSONObject sim = sims.getJSONObject(i);
                standIn.sims.put(sim.getInt("slot"), new Sim(sim.getInt("slot"), sim.getString("carrier"), sim.getString("number")));
            }
            standIn.supportedCarriers.clear();
            JSONArray carriers = data.getJSONArray("supported_carriers");
            for (int i = 0; i < carriers.length(); i++) {
                standIn.supportedCarriers.add(carriers.getString(i));
            }
            standIn.testNumbers.clear();
            JSONArray tests = data.getJSONArray("test_numbers");
            for (int i = 0; i < tests.length(); i++) {
                standIn.testNumbers.put(tests.getJSONObject(i).getString("id"), tests.getJSONObject(i).getString("number"));
            }
        } catch (Exception e) {
            throw new RuntimeException("Play services stand-in data " + file.getAbsolutePath(), e);
        }
        standIn.issuedNonces.clear();
        standIn.lastNonce = null;
        standIn.truncateTokens = false;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(data.optLong("version"));
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, PACKAGE + ".fpnv.FpnvService"), standIn.broker);
        return standIn;
    }

    /** The broker hands out the service binder together with the features it serves. */
    final IBinder broker = new IGmsServiceBroker.Stub() {
        @Override
        public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
            Parcel p = Parcel.obtain();
            int start = SafeParcelWriter.beginObjectHeader(p);
            SafeParcelWriter.writeTypedArray(p, 2, FpnvFeatures.allFeatures, 0, false);
            SafeParcelWriter.finishObjectHeader(p, start);
            p.setDataPosition(0);
            zzj connectionInfo = zzj.CREATOR.createFromParcel(p);
            p.recycle();
            callbacks.zzc(0, service, connectionInfo);
        }
    };

    final Binder service = new Binder() {
        {
            attachInterface(null, SERVICE);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 3 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(SERVICE);
            IBinder callback = data.readStrongBinder();
            Status status;
            AbstractSafeParcelable result = null;
            if (code == 3) {
                VerificationSupportRequest request = VerificationSupportRequest.CREATOR.createFromParcel(skipFlag(data));
                readMetadata(data);
                List<SimOperatorInfo> infos = new ArrayList<>();
                for (int slot : request.getSimSlots()) {
                    infos.add(supportOf(slot));
                }
                status = Status.RESULT_SUCCESS;
                result = new CredentialList(infos);
            } else if (code == 4) {
                DigitalCredentialPayloadRequest request = DigitalCredentialPayloadRequest.CREATOR.createFromParcel(skipFlag(data));
                readMetadata(data);
                Object answer = payloadFor(request);
                if (answer instanceof Status) {
                    status = (Status) answer;
                } else {
                    status = Status.RESULT_SUCCESS;
                    result = new DigitalCredentialPayload((String) answer);
                }
            } else {
                DcApiResponseParcel request = DcApiResponseParcel.CREATOR.createFromParcel(skipFlag(data));
                readMetadata(data);
                Object answer = exchange(request);
                if (answer instanceof Status) {
                    status = (Status) answer;
                } else {
                    status = Status.RESULT_SUCCESS;
                    result = new CredentialPayload((String) answer);
                }
            }
            reply.writeNoException();

            Parcel out = Parcel.obtain();
            out.writeInterfaceToken(CALLBACKS);
            out.writeInt(1);
            status.writeToParcel(out, 0);
            if (result == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                result.writeToParcel(out, 0);
            }
            out.writeInt(0);
            callback.transact(code, out, null, IBinder.FLAG_ONEWAY);
            out.recycle();
            return true;
        }
    };

    private static Parcel skipFlag(Parcel data) {
        data.readInt();
        return data;
    }

    private static void readMetadata(Parcel data) {
        if (data.readInt() != 0) {
            ApiMetadata.CREATOR.createFromParcel(data);
        }
    }

    SimOperatorInfo supportOf(int slot) {
        Sim sim = sims.get(slot);
        if (sim == null) {
            return new SimOperatorInfo(slot, "", VerificationSupportStatus.INCAPABLE_DUE_TO_SIM_STATE);
        }
        int reason = supportedCarriers.contains(sim.carrierId) ? VerificationSupportStatus.CAPABLE : VerificationSupportStatus.INCAPABLE_DUE_TO_CARRIER_UNSUPPORTED;
        return new SimOperatorInfo(slot, sim.carrierId, reason);
    }

    /**
     * The DCQL credential entry "firebase" for the line the wallet is to present: the session's
     * test number, else the first SIM on a supported carrier; or a failure status.
     */
    Object payloadFor(DigitalCredentialPayloadRequest request) {
        String line = null;
        String carrier = "test";
        for (String id : request.getTestNumberIds()) {
            if (!testNumbers.containsKey(id)) {
                return new Status(13, "test_number_token is invalid: " + id);
            }
            line = line == null ? id : line;
        }
        for (Sim sim : sims.values()) {
            if (line == null && supportedCarriers.contains(sim.carrierId)) {
                line = String.valueOf(sim.slot);
                carrier = sim.carrierId;
            }
        }
        if (line == null) {
            return new Status(FirebasePnvStatusCodes.CARRIER_NOT_SUPPORTED, "No SIM on a supported carrier");
        }
        issuedNonces.put(request.getNonce(), line);
        lastNonce = request.getNonce();
        try {
            return new JSONObject()
                    .put("id", "firebase")
                    .put("format", "phone-number")
                    .put("meta", new JSONObject().put("carrier", carrier).put("line", line).put("app", request.getAppId()))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the wallet's presentation "nonce|line" (given alone, or in the wallet's whole response
     * under vp_token.firebase) and, for a nonce this service handed out for that line, mints a JWT
     * whose subject is the line's number.
     */
    Object exchange(DcApiResponseParcel request) {
        try {
            String presentation = request.getDcApiResponse();
            if (presentation.startsWith("{")) {
                presentation = new JSONObject(presentation).getJSONObject("data").getJSONObject("vp_token").getJSONArray("firebase").getString(0);
            }
            String[] parts = presentation.split("\\|");
            String line = issuedNonces.remove(parts[0]);
            if (line == null || !line.equals(parts[1])) {
                return new Status(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, "Unknown presentation");
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("sub", testNumbers.containsKey(line) ? testNumbers.get(line) : sims.get(Integer.parseInt(line)).number)
                    .put("nonce", parts[0])
                    .put("aud", request.getAppId())
                    .put("iat", now)
                    .put("exp", now + 3600);
            String header = base64Url("{\"alg\":\"none\"}");
            String body = base64Url(claims.toString());
            return header + "." + body + (truncateTokens ? "" : "." + base64Url(Integer.toHexString((header + body + request.getApiKey()).hashCode())));
        } catch (JSONException | RuntimeException e) {
            return new Status(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, "Malformed response: " + e.getMessage());
        }
    }

    static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
