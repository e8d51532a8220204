/*
 * Declares static native entry points, implemented in the emvl3jni library, for loading and
 * reading EMV configuration: terminal data, AIDs, CA public keys, revocation lists, exception
 * files and card data. The class holds no Java logic or state of its own, so every argument,
 * buffer and array is passed directly to native code.
 */
package com.newland.sdk.emvl3.internal.util;

import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;

public class EmvConfigUtils {

	static {
		// Runs once when the class is first initialized, so the library is bound before any native
		// method here can be called; if it cannot be loaded, class initialization fails with an
		// error.
		System.loadLibrary("emvl3jni");
	}

	public static native void jniSetFilePath(String path);

	public static native int jniLoadTerminalConfig(int handle, byte[] data,
			int[] dataLen, int mode);

	public static native int jniLoadAIDConfig(int handle, AIDEntry aid,
			byte[] data, int[] dataLen, int mode);

	public static native int jniGetAidCount(int handle);

	public static native int jniGetAidFromFile(int handle, byte[] data,
			int[] dataLen, int[] recordLen, int address);

	public static native int jniLoadCAPK(CAPKEntry capk, int mode);

	public static native int jniGetCapkCount();

	public static native int jniGetCapkList(byte[] rids, int[] indexes);

	public static native int jniLoadCRL(CRLEntry crl, int mode);

	public static native int jniLoadExceptionFile(
			ExceptionFileEntry entry, int mode);

	public static native int jniSetDebug(int level);

	public static native String jniGetEMVSpVersion();

	public  static native int jniGetICCardData(int type, int offset,
                                               int length, byte[] command, int[] responseLen, byte[] response);
}
