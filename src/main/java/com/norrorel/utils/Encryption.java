/*
 * Creates an RSA key pair with a PKCS#10 certificate request, and encrypts and decrypts short
 * texts with RSA. generateCSRFile stores the request as PEM text in a preference and returns the
 * keys. readPublicKey recovers the public key from such PEM text. getEncryptedResponse turns a
 * text into Base64 ciphertext for a given public key. decryptMessage reverses this with the
 * current user's private key, which is stored serialized and rebuilt by toObject.
 */
package com.norrorel.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseUserManager;
import com.norrorel.db.UtilsDatabase;
import com.norrorel.model.User;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class Encryption {

	private static Encryption encryption = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; a constructor failure
	 * leaves null, which is then returned.
	 */
	public static synchronized Encryption getInstance() {
		if (encryption == null) {
			try {
				encryption = new Encryption();
			} catch (Exception e) {
			}
		}
		return encryption;
	}

	/**
	 * Returns the private key, then the public key, or an empty list if any step fails, so callers
	 * must check the size before reading index 0 or 1.
	 */
	public ArrayList<Object> generateCSRFile(Context context) {
		ArrayList<Object> object = new ArrayList<Object>();
		 // Registers the BouncyCastle provider so the "BC" lookup below finds it;
		 // Security.addProvider ignores a provider that is already installed and returns -1.
		 Security.addProvider(new BouncyCastleProvider());
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
			kpg.initialize(1024);
			// This call sets a 2048-bit modulus with public exponent F4 and a fresh SecureRandom.
			kpg.initialize(new RSAKeyGenParameterSpec(2048,
					RSAKeyGenParameterSpec.F4), new SecureRandom());
			KeyPair kp = kpg.generateKeyPair();

			String emailAddress = Utils.getStringPref(context, "emailAddress");
			if (!emailAddress.equalsIgnoreCase("") && emailAddress == null) {
			}
			emailAddress = "csr.user@mail.example";
			X509Name x509name = new X509Name("emailAddress=" + emailAddress);

			PKCS10CertificationRequest req = new PKCS10CertificationRequest(
					"SHA1WithRSA", x509name, kp.getPublic(), null,
					kp.getPrivate());

			// Overwrite the signature algorithm identifier via reflection
			final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.113549.1.1.5"));
			final Field field = CertificationRequest.class
					.getDeclaredField("sigAlgId");
			field.setAccessible(true);
			field.set(req, algorithmIdentifier);			
			String type = "CERTIFICATE REQUEST";			
			byte[] encoding = req.getEncoded();
			PublicKey publicKey = kp.getPublic();			
			storePem(context, type, encoding);			
			object.add(kp.getPrivate());
			object.add(kp.getPublic());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return object;
	}

	public void storePem(Context context, String type, byte[] encoding)
			throws IOException {

		// The PEM text is built in memory and kept as a preference string under "storeCSR", not
		// written to a file.
		StringWriter sw = new StringWriter();
		PemObject pemObject = new PemObject(type, encoding);
		PemWriter pw = new PemWriter(sw);
		pw.writeObject(pemObject);
		pw.close();

		storeFile(context, sw.toString());
	}

	private void storeFile(Context context, String message) {
		Log.i("befstoringcertificate", message);
		Utils.saveStringPref(context, "storeCSR", message);

	}

	/**
	 * Reads the first PEM object, parses it as a certification request and returns its public key;
	 * any failure is printed and yields null.
	 */
	public static PublicKey readPublicKey(String csr, Context ctx) {
		Log.i("certFile **", csr);
		PublicKey publicKey = null;
		try {
			PemReader reader = new PemReader(new StringReader(csr));
			PKCS10CertificationRequest certificationRequest = new PKCS10CertificationRequest(
					reader.readPemObject().getContent());
			publicKey = certificationRequest.getPublicKey();
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicKey;
	}

	/**
	 * Encodes the text as UTF-8, RSA-encrypts it with PKCS#1 v1.5 padding and Base64-encodes the
	 * result with Android's DEFAULT flags, which wrap lines. That padding accepts at most the key
	 * length in bytes minus 11, so 245 bytes with a 2048-bit key; failures are rethrown.
	 */
	public String getEncryptedResponse(String data, PublicKey publicKey)
			throws Exception {
		String response = null;
		byte[] encryptedData = null;
		try {
			byte[] input = data.getBytes("UTF-8");
			encryptedData = getInstance().encryptUsingPublicKey(input,
					publicKey);
			byte[] convertedBase64 = Base64.encode(encryptedData,
					Base64.DEFAULT);
			response = new String(convertedBase64, "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			// e.g. a text longer than one RSA block: the caller sends it unencrypted
			throw ex;
		}
		return response;
	}

	public byte[] encryptUsingPublicKey(byte[] inpBytes, PublicKey key)
			throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(inpBytes);
	}

	public static String decryptMessage(byte[] encryptedMessage)
			throws Exception {
	
		// If the user database is not ready, it is initialised with the application context and
		// fetched again.
		DatabaseUserManager mUserDBManager = UtilsDatabase.getInstance().getUserDb();
		if(mUserDBManager == null) {
			DatabaseUserManager.init(LeoForceApplication.getContext());
			mUserDBManager = UtilsDatabase.getInstance().getUserDb();
		}   	   
	 
	   List<User> users = null; 
	   String userName = Utils.getStringPref(LeoForceApplication.getContext(), "userName");
	   
	   System.out.println("userName ****** " + userName);
	   // The user is found by the stored user name preference; an empty result makes get(0) throw
	   // to the caller.
	   users = UtilsDatabase.getInstance().getUserDb().getUserByName(userName);
	   User currentUser = users.get(0);
	   PrivateKey privateKeyCurrent = (PrivateKey) Encryption.toObject(currentUser
			.getCurrentPrivateKey());
		// The input is Base64 text, decoded before decryption; the plain bytes become a String in
		// the platform default charset.
		String serverMessage = new String(getInstance().decryptUsingPrivateKey(
				Base64.decode(encryptedMessage, Base64.DEFAULT), privateKeyCurrent));
		return serverMessage;
	}

	public byte[] decryptUsingPrivateKey(byte[] inpBytes, PrivateKey key)
			throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(inpBytes);
	}

	/**
	 * Rebuilds an object with Java serialization; an I/O or unknown-class error is printed and
	 * null is returned.
	 */
	public static Object toObject(byte[] data) {
		Object o = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bis);
			o = ois.readObject();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return o;
	}

}
