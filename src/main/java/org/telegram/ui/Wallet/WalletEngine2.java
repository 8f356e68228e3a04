package org.telegram.ui.Wallet;

import android.text.TextUtils;
import android.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wallet's chain side: TON address forms, and the key of a 24-word secret phrase (TON's
 * derivation: HMAC-SHA512 of the words, then PBKDF2-SHA512 with "TON default seed"; the first 32
 * bytes are the Ed25519 seed, signing through Bouncy Castle as Android's own API lacks Ed25519). An address is either raw ("workchain:64 hex") or
 * user-friendly (48 base64 chars: tag, workchain, 32-byte account id and a CRC16 of those 34 bytes).
 */
public class WalletEngine2 {

    public static final int MNEMONIC_WORDS = 24;
    private static String[] wordlist;

    /** The BIP-39 English word list that secret phrases are made of (assets/wallet). */
    public static synchronized String[] getMnemonicWordlist() {
        if (wordlist == null) {
            ArrayList<String> words = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ApplicationLoader.applicationContext.getAssets().open("wallet/bip39_english.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        words.add(line.trim());
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            wordlist = words.toArray(new String[0]);
        }
        return wordlist;
    }

    private static byte[] mnemonicEntropy(String[] words) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(String.join(" ", words).getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        return mac.doFinal(new byte[0]);
    }

    private static byte[] pbkdf2(byte[] entropy, String salt, int iterations) throws Exception {
        // PBKDF2-HMAC-SHA512 over the raw entropy bytes as the password.
        org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator generator = new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(new org.bouncycastle.crypto.digests.SHA512Digest());
        generator.init(entropy, salt.getBytes(StandardCharsets.UTF_8), iterations);
        return ((org.bouncycastle.crypto.params.KeyParameter) generator.generateDerivedParameters(512)).getKey();
    }

    /** Whether the words are a phrase of 24 listed words that makes a basic TON seed. */
    public static boolean isValidMnemonic(String[] words) {
        if (words == null || words.length != MNEMONIC_WORDS) {
            return false;
        }
        java.util.List<String> list = Arrays.asList(getMnemonicWordlist());
        for (String word : words) {
            if (!list.contains(word)) {
                return false;
            }
        }
        try {
            return pbkdf2(mnemonicEntropy(words), "TON seed version", 100000 / 256)[0] == 0;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /** The 32-byte Ed25519 seed (private key) of the phrase. */
    static byte[] privateKey(String[] words) throws Exception {
        return Arrays.copyOf(pbkdf2(mnemonicEntropy(words), "TON default seed", 100000), 32);
    }

    public static byte[] publicKey(byte[] privateKey) {
        return new Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
    }

    /** The Ed25519 signature of the data with the key. */
    public static byte[] sign(byte[] privateKey, byte[] data) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    private static final int TAG_BOUNCEABLE = 0x11;
    private static final int TAG_NON_BOUNCEABLE = 0x51;
    private static final int TAG_TEST_ONLY = 0x80;

    /** The address's workchain and account id (33 bytes), or null when it is no valid address. */
    static byte[] parse(String address) {
        if (address == null) {
            return null;
        }
        if (address.matches("-?[0-9]+:[0-9a-fA-F]{64}")) {
            int colon = address.indexOf(':');
            int workchain;
            try {
                workchain = Integer.parseInt(address.substring(0, colon));
            } catch (NumberFormatException e) {
                return null;
            }
            if (workchain < -128 || workchain > 127) {
                return null;
            }
            byte[] result = new byte[33];
            result[0] = (byte) workchain;
            System.arraycopy(Utilities.hexToBytes(address.substring(colon + 1)), 0, result, 1, 32);
            return result;
        }
        if (address.length() != 48 || !address.matches("[A-Za-z0-9+/_-]{48}")) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(address.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length != 36) {
            return null;
        }
        int tag = data[0] & 0xff & ~TAG_TEST_ONLY;
        if (tag != TAG_BOUNCEABLE && tag != TAG_NON_BOUNCEABLE) {
            return null;
        }
        int crc = crc16(data, 34);
        if (((data[34] & 0xff) << 8 | (data[35] & 0xff)) != crc) {
            return null;
        }
        byte[] result = new byte[33];
        System.arraycopy(data, 1, result, 0, 33);
        return result;
    }

    public static boolean isValidAddress(String address) {
        return parse(address) != null;
    }

    /** Whether funds may be sent to it: a valid address on the basic or master workchain. */
    public static boolean isValidRecipientAddress(String address) {
        byte[] parsed = parse(address);
        return parsed != null && (parsed[0] == 0 || parsed[0] == -1);
    }

    /** The address in its user-friendly, URL-safe, bounceable form; the input when invalid. */
    public static String toUserFriendlyAddress(String address) {
        byte[] parsed = parse(address);
        if (parsed == null) {
            return address;
        }
        byte[] data = new byte[36];
        data[0] = TAG_BOUNCEABLE;
        System.arraycopy(parsed, 0, data, 1, 33);
        int crc = crc16(data, 34);
        data[34] = (byte) (crc >> 8);
        data[35] = (byte) crc;
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /** The raw form "workchain:hex"; the input when invalid. */
    static String toRawAddress(String address) {
        byte[] parsed = parse(address);
        if (parsed == null) {
            return address;
        }
        byte[] hash = new byte[32];
        System.arraycopy(parsed, 1, hash, 0, 32);
        return parsed[0] + ":" + Utilities.bytesToHex(hash).toLowerCase(Locale.ROOT);
    }

    /** The account this engine works for (a wallet's TON Connect requests). */
    private final int currentAccount;

    WalletEngine2(int account) {
        currentAccount = account;
    }

    /** What emulating a TON Connect transfer gave: whether it ran through, and its fee. */
    public static class Preview {
        public boolean traceSucceeded;
        public boolean traceIncomplete;
        public long fee;
    }

    private static ArrayList<Out> outs(GramWalletTonConnect.Transaction transaction) {
        ArrayList<Out> out = new ArrayList<>();
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            out.add(new Out(message.address, message.amount, message.comment));
        }
        return out;
    }

    /** Emulates the app's transfer on the server, with an unsigned message. */
    public void previewTonConnect(GramWalletTonConnect.Transaction transaction, Utilities.Callback2<Preview, Exception> done) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        org.telegram.tgnet.tl.TL_wallet.emulateTransfer req = new org.telegram.tgnet.tl.TL_wallet.emulateTransfer();
        req.data_normal = transferMessage(null, wallet.getAddress(), wallet.getSeqno(), org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).getCurrentTime(), outs(transaction));
        org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, org.telegram.messenger.AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res == null) {
                done.run(null, new Exception(err == null ? "UNKNOWN" : err.text));
                return;
            }
            Preview preview = new Preview();
            preview.traceSucceeded = true;
            preview.fee = res.fee;
            done.run(preview, null);
        });
    }

    /**
     * Signs the app's transfer with the phrase's key now (the caller closes the phrase once this
     * returns) and gives the request that sends it. Messages that carry a payload are refused.
     */
    public void prepareTonConnectTransfer(GramWallet.SecretPhrase phrase, GramWalletTonConnect.Transaction transaction, String sourceId, Utilities.Callback2<org.telegram.tgnet.tl.TL_wallet.sendTransfer, String> done) {
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            if (message.payload != null) {
                done.run(null, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.WalletPayloadUnsupported));
                return;
            }
        }
        try {
            GramWallet wallet = GramWallet.getInstance(currentAccount);
            org.telegram.tgnet.tl.TL_wallet.sendTransfer req = new org.telegram.tgnet.tl.TL_wallet.sendTransfer();
            req.data_normal = transferMessage(phrase.privateKey(), wallet.getAddress(), wallet.nextSeqno(), org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).getCurrentTime(), outs(transaction));
            done.run(req, null);
        } catch (Exception e) {
            FileLog.e(e);
            done.run(null, GramWalletTonConnect.exception("prepare transfer", e));
        }
    }

    /** The phrase's key, checked to be the wallet's. */
    private static byte[] walletKey(GramWallet.SecretPhrase phrase, byte[] walletPublicKey) throws Exception {
        byte[] privateKey = phrase.privateKey();
        if (privateKey == null || !Arrays.equals(publicKey(privateKey), walletPublicKey)) {
            throw new IllegalStateException("WALLET_KEY_MISMATCH");
        }
        return privateKey;
    }

    /**
     * TON Connect's signed data: Ed25519 over SHA-256 of 0xffff, "ton-connect/sign-data/", the
     * address (workchain, account id), the origin, the time and the typed payload ("txt" text or
     * "bin" bytes); a "cell" payload is signed as the hash of the cell {@link #signedCell} builds.
     */
    public static org.json.JSONObject signData(GramWallet.SecretPhrase phrase, org.telegram.tgnet.tl.TL_wallet.tonConnectSession session, String walletAddress, byte[] walletPublicKey, org.json.JSONObject signData, String origin, int now) throws Exception {
        byte[] privateKey = walletKey(phrase, walletPublicKey);
        boolean text = "text".equals(signData.optString("type"));
        boolean cell = "cell".equals(signData.optString("type"));
        byte[] payload = text ? signData.getString("text").getBytes(StandardCharsets.UTF_8) : Base64.decode(signData.getString(cell ? "cell" : "bytes"), Base64.DEFAULT);
        byte[] address = parse(walletAddress);
        byte[] domain = origin.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(message);
        out.writeShort(0xffff);
        out.write("ton-connect/sign-data/".getBytes(StandardCharsets.UTF_8));
        out.writeInt(address[0]);
        out.write(address, 1, 32);
        out.writeInt(domain.length);
        out.write(domain);
        out.writeLong(now);
        out.write((text ? "txt" : "bin").getBytes(StandardCharsets.UTF_8));
        out.writeInt(payload.length);
        out.write(payload);
        byte[] signature = sign(privateKey, cell ? signedCell(walletAddress, origin, signData.getString("schema"), now, payload).hash() : java.security.MessageDigest.getInstance("SHA-256").digest(message.toByteArray()));
        return new org.json.JSONObject()
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            .put("address", toRawAddress(walletAddress))
            .put("timestamp", now)
            .put("domain", origin)
            .put("payload", signData);
    }

    /**
     * TON Connect's signed cell: prefix 0x75569022, the CRC32 of the payload's schema, the time,
     * the address, a reference to the origin (short enough for one cell) and one to the payload.
     */
    private static Cell signedCell(String walletAddress, String origin, String schema, int now, byte[] boc) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(schema.getBytes(StandardCharsets.UTF_8));
        return new Cell().uint(0x75569022L, 32).uint(crc.getValue(), 32).uint(now, 64).address(walletAddress)
            .ref(new Cell().bytes(origin.getBytes(StandardCharsets.UTF_8))).ref(Cell.fromBoc(boc));
    }

    /**
     * Answers a TON Connect request for the wallet's own data; "account" gives the address, the
     * public key and the state init (its data: seqno 0, subwallet id, public key).
     */
    public static org.json.JSONObject tonConnectCrypto(GramWallet.SecretPhrase phrase, org.telegram.tgnet.tl.TL_wallet.tonConnectSession session, String walletAddress, byte[] walletPublicKey, org.json.JSONObject request) throws Exception {
        walletKey(phrase, walletPublicKey);
        org.json.JSONObject answer = new org.json.JSONObject();
        if (request.optBoolean("account")) {
            byte[] data = new Cell().uint(0, 32).uint(SUBWALLET_ID, 32).bytes(walletPublicKey).serialize();
            answer.put("account", new org.json.JSONObject()
                .put("address", toRawAddress(walletAddress))
                .put("publicKey", Utilities.bytesToHex(walletPublicKey).toLowerCase(Locale.ROOT))
                .put("walletStateInit", Base64.encodeToString(TonBoc.stateInit(null, data), Base64.NO_WRAP)));
        }
        return answer;
    }

    /** The subwallet id of a basic wallet on the basic workchain. */
    private static final int SUBWALLET_ID = 698983191;
    /** How long a signed transfer stays valid. */
    private static final int VALID_SECONDS = 60;

    /** One outgoing message of a transfer: recipient, amount in nanograms, optional comment. */
    public static class Out {
        public final String address;
        public final long amount;
        public final String comment;
        /** A body of its own (e.g. an NFT transfer, or a prepared one) instead of the comment. */
        final Cell body;

        public Out(String address, long amount, String comment) {
            this(address, amount, comment, (Cell) null);
        }

        /** With a prepared body (a cell's data bytes) instead of a comment, or null. */
        public Out(String address, long amount, String comment, byte[] body) {
            this(address, amount, comment, body != null ? new Cell().bytes(body) : null);
        }

        /** With an encrypted comment (encryptComment's bytes) as its body. */
        static Out encrypted(String address, long amount, byte[] encrypted) {
            return new Out(address, amount, null, Cell.snake(OP_ENCRYPTED_COMMENT, encrypted));
        }

        Out(String address, long amount, String comment, Cell body) {
            this.address = address;
            this.amount = amount;
            this.comment = comment;
            this.body = body;
        }
    }

    /** The op of an encrypted comment (encrypted_comment#2167da4b). */
    static final long OP_ENCRYPTED_COMMENT = 0x2167da4bL;

    /**
     * A comment only its sender and recipient can read, as its message body: the op, then the
     * two public keys XORed, the message key and the AES-256-CBC ciphertext. The key is the X25519
     * secret of the sender's key with the recipient's public one (both wallets' Ed25519 keys taken
     * to Curve25519, through Bouncy Castle as Android's own API lacks X25519); the data is 16 to 31
     * bytes of padding (its first byte its length) and the text, the message key the first 16
     * bytes of its HMAC-SHA512 salted with the recipient's address (which the transfer's card
     * and both histories name), and the AES key and IV come from the HMAC-SHA512 of the message
     * key with the secret. Without a private key the message key and ciphertext are zeros
     * (enough to estimate a fee). Gives the bytes after the op.
     */
    static byte[] encryptComment(byte[] privateKey, byte[] publicKey, byte[] recipientKey, String recipientAddress, String comment) throws Exception {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        int pad = 16 + (16 - (text.length % 16)) % 16;
        byte[] data = new byte[pad + text.length];
        Utilities.random.nextBytes(data);
        data[0] = (byte) pad;

        System.arraycopy(text, 0, data, pad, text.length);
        byte[] out = new byte[48 + data.length];
        for (int i = 0; i < 32; i++) {
            out[i] = (byte) (publicKey[i] ^ recipientKey[i]);
        }
        if (privateKey != null) {
            byte[] msgKey = Arrays.copyOf(hmacSha512(toUserFriendlyAddress(recipientAddress).getBytes(StandardCharsets.UTF_8), data), 16);
            System.arraycopy(msgKey, 0, out, 32, 16);
            System.arraycopy(aes(true, sharedSecret(privateKey, recipientKey), msgKey, data), 0, out, 48, data.length);
        }
        return out;
    }

    /**
     * The text of an encrypted comment (its bytes after the op, as base64) for the wallet with the
     * key: the other side's public key is the XOR with its own. The recipient's address salts it.
     * Null when it doesn't decrypt.
     */
    public static String decryptComment(byte[] privateKey, String encrypted, String recipientAddress) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] own = publicKey(privateKey), other = new byte[32];
            for (int i = 0; i < 32; i++) {
                other[i] = (byte) (in[i] ^ own[i]);
            }
            byte[] msgKey = Arrays.copyOfRange(in, 32, 48);
            byte[] data = aes(false, sharedSecret(privateKey, other), msgKey, Arrays.copyOfRange(in, 48, in.length));
            byte[] check = Arrays.copyOf(hmacSha512(toUserFriendlyAddress(recipientAddress).getBytes(StandardCharsets.UTF_8), data), 16);
            int pad = data[0] & 0xff;
            if (!java.security.MessageDigest.isEqual(check, msgKey) || pad < 16 || pad > data.length) {
                return null;
            }
            return new String(data, pad, data.length - pad, StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        return mac.doFinal(data);
    }

    private static byte[] aes(boolean encrypt, byte[] secret, byte[] msgKey, byte[] data) throws Exception {
        byte[] x = hmacSha512(secret, msgKey);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(x, 0, 32, "AES"), new javax.crypto.spec.IvParameterSpec(x, 32, 16));
        return cipher.doFinal(data);
    }

    private static final java.math.BigInteger P25519 = java.math.BigInteger.ONE.shiftLeft(255).subtract(java.math.BigInteger.valueOf(19));

    /** X25519 of the Ed25519 seed's scalar with the Ed25519 public key as a Montgomery u (u = (1 + y) / (1 - y)). */
    private static byte[] sharedSecret(byte[] privateKey, byte[] publicKey) throws Exception {
        byte[] scalar = Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-512").digest(privateKey), 32);
        byte[] le = publicKey.clone();
        le[31] &= 0x7f;
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) {
            be[i] = le[31 - i];
        }
        java.math.BigInteger y = new java.math.BigInteger(1, be);
        java.math.BigInteger u = java.math.BigInteger.ONE.add(y).multiply(java.math.BigInteger.ONE.subtract(y).mod(P25519).modInverse(P25519)).mod(P25519);
        byte[] ube = u.toByteArray(), ule = new byte[32];
        for (int i = 0; i < Math.min(32, ube.length); i++) {
            ule[i] = ube[ube.length - 1 - i];
        }
        org.bouncycastle.crypto.agreement.X25519Agreement agreement = new org.bouncycastle.crypto.agreement.X25519Agreement();
        agreement.init(new org.bouncycastle.crypto.params.X25519PrivateKeyParameters(scalar, 0));
        byte[] secret = new byte[32];
        agreement.calculateAgreement(new org.bouncycastle.crypto.params.X25519PublicKeyParameters(ule, 0), secret, 0);
        return secret;
    }

    /** The standard NFT transfer op (transfer#5fcc3d14). */
    private static final long OP_NFT_TRANSFER = 0x5fcc3d14L;
    /** What the NFT item gets to carry out its transfer; the rest comes back to responseTo. */
    public static final long NFT_TRANSFER_AMOUNT = 50_000_000L;

    /**
     * The message that makes an NFT item change owner: sent to the item with op transfer, the new
     * owner, where the excess goes, and the comment (if any) as the forward payload by reference.
     */
    public static Out nftTransfer(String nftAddress, String newOwner, String responseTo, String comment) {
        Cell body = new Cell().uint(OP_NFT_TRANSFER, 32).uint(0, 64).address(newOwner).address(responseTo).uint(0, 1)
            .grams(TextUtils.isEmpty(comment) ? 0 : 1);
        if (TextUtils.isEmpty(comment)) {
            body.uint(0, 1);
        } else {
            body.uint(1, 1).ref(Cell.text(comment));
        }
        return new Out(nftAddress, NFT_TRANSFER_AMOUNT, comment, body);
    }

    /**
     * The external message that makes the wallet send the messages (a serialized bag of cells):
     * the wallet's body (subwallet id, valid-until, the wallet's seqno, then each message with send mode 3)
     * signed with the key over the body's cell hash. Without a key the signature stays zero, which
     * is enough to estimate the fee.
     */
    public static byte[] transferMessage(byte[] privateKey, String walletAddress, int seqno, int now, java.util.List<Out> messages) {
        Cell signing = new Cell().uint(SUBWALLET_ID, 32).uint(now + VALID_SECONDS, 32).uint(seqno, 32);
        for (Out out : messages) {
            Cell message = new Cell().uint(0, 1).uint(1, 1).uint(0, 1).uint(0, 1).uint(0, 2).address(out.address)
                .grams(out.amount).uint(0, 1).grams(0).grams(0).uint(0, 64).uint(0, 32).uint(0, 1);
            if (out.body != null) {
                message.uint(1, 1).ref(out.body);
            } else if (TextUtils.isEmpty(out.comment)) {
                message.uint(0, 1);
            } else {
                message.uint(1, 1).ref(Cell.text(out.comment));
            }
            signing.uint(3, 8).ref(message);
        }
        byte[] signature = privateKey == null ? new byte[64] : sign(privateKey, signing.hash());
        Cell body = new Cell().bytes(signature).append(signing);
        Cell root = new Cell().uint(2, 2).uint(0, 2).address(walletAddress).grams(0).uint(0, 1).uint(1, 1).ref(body);
        return root.serialize();
    }

    /**
     * The seqno in a wallet's state init (a bag of cells): the first 32 bits of its data cell,
     * the root's last reference; 0 without a data cell.
     */
    static int seqno(byte[] stateInit) {
        if (stateInit == null || stateInit.length < 10) {
            return 0;
        }
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(stateInit);
        in.getInt();
        int flags = in.get() & 0xff, size = flags & 7, offsetSize = in.get() & 0xff;
        int count = readInt(in, size);
        readInt(in, size);
        readInt(in, size);
        readInt(in, offsetSize);
        int root = readInt(in, size);
        if ((flags & 0x80) != 0) {
            in.position(in.position() + count * offsetSize);
        }
        int[] dataAt = new int[count];
        int[] lastRef = new int[count];
        for (int i = 0; i < count; i++) {
            int d1 = in.get() & 0xff, d2 = in.get() & 0xff;
            dataAt[i] = in.position();
            in.position(in.position() + (d2 + 1) / 2);
            lastRef[i] = -1;
            for (int r = 0; r < (d1 & 7); r++) {
                lastRef[i] = readInt(in, size);
            }
        }
        // the root's first bits say whether code and data are present; data is the last reference
        if (lastRef[root] < 0 || (stateInit[dataAt[root]] & 0x10) == 0) {
            return 0;
        }
        return in.getInt(dataAt[lastRef[root]]);
    }

    private static int readInt(java.nio.ByteBuffer in, int size) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            v = v << 8 | (in.get() & 0xff);
        }
        return v;
    }

    /** A cell being built: up to 1023 data bits and 4 references, hashed and serialized as TON does. */
    static final class Cell {
        private final byte[] data = new byte[128];
        private int bits;
        private final ArrayList<Cell> refs = new ArrayList<>();

        Cell uint(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                if (((value >>> i) & 1) != 0) {
                    data[bits / 8] |= (byte) (0x80 >> (bits % 8));
                }
                bits++;
            }
            return this;
        }

        Cell bytes(byte[] value) {
            for (byte b : value) {
                uint(b & 0xff, 8);
            }
            return this;
        }

        /** Nanograms as a 4-bit byte length and the big-endian bytes. */
        Cell grams(long value) {
            int length = (64 - Long.numberOfLeadingZeros(value) + 7) / 8;
            return uint(length, 4).uint(value, length * 8);
        }

        /** addr_std: tag, no anycast, workchain and account id. */
        Cell address(String address) {
            byte[] parsed = parse(address);
            return uint(2, 2).uint(0, 1).bytes(parsed);
        }

        Cell ref(Cell cell) {
            refs.add(cell);
            return this;
        }

        /** The root of a bag of cells, with the cells it references. */
        static Cell fromBoc(byte[] boc) {
            TonBoc.Bag bag = TonBoc.parse(boc);
            Cell[] cells = new Cell[bag.cells.size()];
            // Each cell comes before the cells it references, so they are built from the last.
            for (int i = cells.length - 1; i >= 0; i--) {
                TonBoc.Cell stored = bag.cells.get(i);
                Cell cell = cells[i] = new Cell();
                int bits = stored.dataDescriptor / 2 * 8;
                if (stored.dataDescriptor % 2 != 0) {
                    // A partial last byte ends its data bits with a 1 bit.
                    bits += 7 - Integer.numberOfTrailingZeros(stored.data[stored.data.length - 1]);
                }
                for (int b = 0; b < bits; b++) {
                    cell.uint((stored.data[b / 8] >> (7 - b % 8)) & 1, 1);
                }
                for (int ref : stored.refs) {
                    cell.ref(cells[ref]);
                }
            }
            return cells[bag.root];
        }

        /** The other cell's bits and references after this one's. */
        Cell append(Cell other) {
            for (int i = 0; i < other.bits; i++) {
                uint((other.data[i / 8] >> (7 - i % 8)) & 1, 1);
            }
            refs.addAll(other.refs);
            return this;
        }

        /** A text comment: op 0 and the UTF-8 bytes, continued in a chain of cells. */
        static Cell text(String comment) {
            return snake(0, comment.getBytes(StandardCharsets.UTF_8));
        }

        /** The op and the bytes, continued in a chain of cells. */
        static Cell snake(long op, byte[] utf8) {
            Cell head = new Cell().uint(op, 32);
            Cell cell = head;
            for (byte b : utf8) {
                if (cell.bits + 8 > 1023) {
                    Cell next = new Cell();
                    cell.ref(next);
                    cell = next;
                }
                cell.uint(b & 0xff, 8);
            }
            return head;
        }

        private byte[] descriptorsAndData() {
            int length = (bits + 7) / 8;
            byte[] out = new byte[2 + length];
            out[0] = (byte) refs.size();
            out[1] = (byte) (bits / 8 + length);
            System.arraycopy(data, 0, out, 2, length);
            if (bits % 8 != 0) {
                out[2 + bits / 8] |= (byte) (0x80 >> (bits % 8));
            }
            return out;
        }

        private int depth() {
            int depth = 0;
            for (Cell ref : refs) {
                depth = Math.max(depth, ref.depth() + 1);
            }
            return depth;
        }

        byte[] hash() {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                digest.update(descriptorsAndData());
                for (Cell ref : refs) {
                    int depth = ref.depth();
                    digest.update(new byte[]{(byte) (depth >> 8), (byte) depth});
                }
                for (Cell ref : refs) {
                    digest.update(ref.hash());
                }
                return digest.digest();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private void collect(ArrayList<Cell> list) {
            list.add(this);
            for (Cell ref : refs) {
                ref.collect(list);
            }
        }

        /** A bag of cells with this cell as its one root, each cell before its references. */
        byte[] serialize() {
            ArrayList<Cell> cells = new ArrayList<>();
            collect(cells);
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (Cell cell : cells) {
                byte[] d = cell.descriptorsAndData();
                body.write(d, 0, d.length);
                for (Cell ref : cell.refs) {
                    body.write(indexOf(cells, ref));
                }
            }
            int size = body.size();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(0xb5);
            out.write(0xee);
            out.write(0x9c);
            out.write(0x72);
            out.write(1);
            out.write(4);
            out.write(cells.size());
            out.write(1);
            out.write(0);
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write(size >> shift);
            }
            out.write(0);
            byte[] bytes = body.toByteArray();
            out.write(bytes, 0, bytes.length);
            return out.toByteArray();
        }

        private static int indexOf(ArrayList<Cell> cells, Cell cell) {
            for (int i = 0; i < cells.size(); i++) {
                if (cells.get(i) == cell) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** CRC16-XMODEM over the first length bytes. */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
