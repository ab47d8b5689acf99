package org.jallavex.audible.api;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Signs API requests with the device's RSA private key (SHA256withRSA). The signed text is the
 * method, the relative path with its query, the date, the body and the ADP token, each followed by
 * a new line except the last. The headers carry the token, the algorithm and "signature:date".
 */
public class SignRequest {
    public static final String ALG = "SHA256withRSA";
    private final PrivateKey key;
    private final String adpToken;

    /**
     * privateKey is a PKCS#8 key in PEM form ("-----BEGIN PRIVATE KEY-----"). Throws when it
     * cannot be read.
     */
    public SignRequest(String privateKey, String adpToken) throws Exception {
        String b64 = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(b64);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        this.adpToken = adpToken;
    }

    /**
     * Signs with the current time as the date.
     */
    public List<Header> signRequest(String path, String method, String body) throws Exception {
        return signRequest(path, method, body, Instant.now().toString());
    }

    /**
     * A null body is signed as empty.
     */
    public List<Header> signRequest(String path, String method, String body, String date) throws Exception {
        String data = method + "\n" + path + "\n" + date + "\n" + (body != null ? body : "") + "\n" + adpToken;
        Signature s = Signature.getInstance(ALG);
        s.initSign(key);
        s.update(data.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.getEncoder().encodeToString(s.sign());

        List<Header> out = new ArrayList<>();
        out.add(new BasicHeader("x-adp-token", adpToken));
        out.add(new BasicHeader("x-adp-alg", ALG + ":1.0"));
        out.add(new BasicHeader("x-adp-signature", sig + ":" + date));
        return out;
    }
}
