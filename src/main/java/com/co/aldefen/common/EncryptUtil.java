package com.co.aldefen.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptUtil {

	public static String CreateEncryptFile(String srcFileDirName,
			String srcFileName, String dstFileDirName, String dstFileName,
			String seedKey) throws Exception {

		File srcFile = new File(srcFileDirName, srcFileName);
		if (!srcFile.exists()) {
			return null;
		}

		InputStream fes = new FileInputStream(srcFile);
		byte[] cleartext = new byte[fes.available()];
		fes.read(cleartext);
		fes.close();
		byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		int count = 2048;
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
		char[] pswd = seedKey.toCharArray();
		PBEKeySpec pbeKeySpec = new PBEKeySpec(pswd);
		Arrays.fill(pswd, '\u0000');

		SecretKey pbeKey = null;
		try {
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance("PBEWithMD5AndDES");
			pbeKey = keyFac.generateSecret(pbeKeySpec);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}

		Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
		c.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
		byte[] edata = c.doFinal(cleartext);

		File eFile = new File(dstFileDirName, dstFileName);
		FileOutputStream fs = null;
		fs = new FileOutputStream(eFile);
		BufferedOutputStream bw = new BufferedOutputStream(fs);
		bw.write(edata);
		bw.flush();

		if (bw != null) {
			bw.close();
		}

		return (new String(edata));
	}

	public static String DecryptFile(String srcFileDirName, String srcFileName,
			String seedKey) throws Exception {
		byte[] clearText;
		File inFile = new File(srcFileDirName, srcFileName);
		if (!inFile.exists()) {
			return null;
		}

		FileInputStream fcs;
		BufferedInputStream fs;
		byte[] tmp = new byte[(int) inFile.length()];
		int blenum = 0;

		fcs = new FileInputStream(inFile);
		fs = new BufferedInputStream(fcs);
		blenum = fs.read(tmp);
		if (blenum <= 0) {
			fs.close();
			return ("");
		}

		if (fs != null) {
			fs.close();
		}

		byte[] cipher = new byte[blenum];
		System.arraycopy(tmp, 0, cipher, 0, blenum);

		byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		PBEParameterSpec pbeParamSpecDec = new PBEParameterSpec(salt, 2048);

		char[] pswd = seedKey.toCharArray();
		PBEKeySpec pbeKeySpecDec = new PBEKeySpec(pswd);
		Arrays.fill(pswd, '\u0000');

		SecretKeyFactory keyFacDec = SecretKeyFactory
				.getInstance("PBEWithMD5AndDES");
		SecretKey pbeKeyDec = keyFacDec.generateSecret(pbeKeySpecDec);

		Cipher cDec = Cipher.getInstance("PBEWithMD5AndDES");
		cDec.init(Cipher.DECRYPT_MODE, pbeKeyDec, pbeParamSpecDec);
		clearText = cDec.doFinal(cipher);

		return (new String(clearText));
	}
}
