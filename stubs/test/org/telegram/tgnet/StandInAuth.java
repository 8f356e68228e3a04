/*
 * Stand-in for the server's sign-in side and the SMS that carries its code (part of the
 * messaging-server stand-in, hooked into StandInServer). With -Dstandin.signedOut=true the app's
 * session starts unknown to the server: each request but auth.sendCode, auth.signIn and
 * help.getAppConfig is answered 401 AUTH_KEY_UNREGISTERED (the transport then signs the app out)
 * until a sign-in. auth.sendCode sends the number its code by "SMS", printed on the standard
 * output: the number's last five digits. auth.signIn takes that code for the number the code was
 * sent to (else PHONE_CODE_INVALID) and signs in the data file's signed-in user when the number is
 * theirs (else PHONE_NUMBER_UNOCCUPIED: this server holds that one account).
 */
package org.telegram.tgnet;

import org.telegram.tgnet.tl.TL_auth;

import java.util.HashMap;

public class StandInAuth {

    private final StandInServer server;
    private boolean signedIn = !Boolean.getBoolean("standin.signedOut");
    /** The number each sent code's hash was given for. */
    private final HashMap<String, String> sent = new HashMap<>();

    private StandInAuth(StandInServer server) {
        this.server = server;
    }

    static StandInAuth register(StandInServer server) {
        StandInAuth auth = new StandInAuth(server);
        server.handlers.put(TL_auth.TL_auth_sendCode.constructor, auth::sendCode);
        server.handlers.put(TL_auth.TL_auth_signIn.constructor, auth::signIn);
        return auth;
    }

    /** Whether a request of this constructor is answered: any once signed in, else only the sign-in's. */
    boolean answers(int constructor) {
        return signedIn || constructor == TL_auth.TL_auth_sendCode.constructor || constructor == TL_auth.TL_auth_signIn.constructor
                || constructor == TLRPC.TL_help_getAppConfig.constructor;
    }

    private static String digits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.length() < 7) {
            throw new StandInServer.Error(400, "PHONE_NUMBER_INVALID");
        }
        return digits;
    }

    private TLObject sendCode(InputSerializedData stream) {
        TL_auth.TL_auth_sendCode req = new TL_auth.TL_auth_sendCode();
        req.readParams(stream, true);
        String phone = digits(req.phone_number);
        TL_auth.TL_auth_sentCode answer = new TL_auth.TL_auth_sentCode();
        answer.type = new TL_auth.TL_auth_sentCodeTypeSms();
        answer.type.length = 5;
        answer.phone_code_hash = Long.toHexString(new java.util.Random().nextLong());
        sent.put(answer.phone_code_hash, phone);
        System.out.println("SMS to +" + phone + ": your code is " + phone.substring(phone.length() - 5));
        return answer;
    }

    private TLObject signIn(InputSerializedData stream) {
        TL_auth.TL_auth_signIn req = new TL_auth.TL_auth_signIn();
        req.readParams(stream, true);
        String phone = digits(req.phone_number);
        if (!phone.equals(sent.get(req.phone_code_hash)) || !phone.substring(phone.length() - 5).equals(req.phone_code)) {
            throw new StandInServer.Error(400, "PHONE_CODE_INVALID");
        }
        TLRPC.User self = server.users.get(server.selfId);
        if (!phone.equals(self.phone)) {
            throw new StandInServer.Error(400, "PHONE_NUMBER_UNOCCUPIED");
        }
        sent.remove(req.phone_code_hash);
        signedIn = true;
        TL_auth.TL_auth_authorization answer = new TL_auth.TL_auth_authorization();
        answer.user = self;
        return answer;
    }
}
