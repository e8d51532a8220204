package com.newland.sdk.emvl3.internal.util;

import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;

/**
 * Holds only static native bindings, each resolved against the library loaded in the static block.
 */
public class EmvConfigUtils {

	static {
		// Runs once, when the class is first used; if emvl3jni cannot be loaded, class
		// initialization fails with UnsatisfiedLinkError and no method below is callable.
		System.loadLibrary("emvl3jni");
	}

	public static native void jniSetFilePath(String path);

	public static native int jniLoadTerminalConfig(int type, byte[] len,
			int[] offset, int l);

	public static native int jniLoadAIDConfig(int i, AIDEntry aid,
			byte[] keys, int[] offset, int l);

	public static native int jniGetAidCount(int i);

	public static native int jniGetAidFromFile(int i, byte[] adv,
			int[] offset, int[] aid_len, int j);

	public static native int jniLoadCAPK(CAPKEntry capk, int i);

	public static native int jniGetCapkCount();

	public static native int jniGetCapkList(byte[] des_ptr, int[] jpos);

	public static native int jniLoadCRL(CRLEntry jcrl, int i);

	public static native int jniLoadExceptionFile(
			ExceptionFileEntry jefile, int i);

	public static native int jniSetDebug(int level);

	public static native String jniGetEMVSpVersion();

	public  static native int jniGetICCardData(int type, int offset,
                                               int length, byte[] des_len, int[] des_tag, byte[] des_buf);
}
