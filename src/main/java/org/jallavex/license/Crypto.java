package org.jallavex.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA signing and verification of licence data. Keys are in DER form: the public key X.509, the
 * private key PKCS#8. Without a private key the instance can only verify.
 */
public class Crypto {
	static final String ALGORITHM = "SHA256withRSA";

	final PublicKey publicKey;
	final PrivateKey privateKey;

	public Crypto(byte[] publicKey, byte[] privateKey) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		this.publicKey = kf.generatePublic(new X509EncodedKeySpec(publicKey));
		this.privateKey = privateKey == null ? null : kf.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
	}

	// true only when signature is a Base64 signature of data made by the private key of our public key.
	public boolean verify(String data, String signature) throws Exception {
		byte[] sig;
		try {
			sig = Base64.getDecoder().decode(signature.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
		Signature s = Signature.getInstance(ALGORITHM);
		s.initVerify(publicKey);
		s.update(data.getBytes(StandardCharsets.UTF_8));
		try {
			return s.verify(sig);
		} catch (java.security.SignatureException e) {
			return false;
		}
	}

	public String signBase64(String data) throws Exception {
		Signature s = Signature.getInstance(ALGORITHM);
		s.initSign(privateKey);
		s.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	public static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	public static byte[] readAll(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}
}
