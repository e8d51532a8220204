/*
 * Forwards revocation-list calls to an external revocation module that is created in the
 * constructor. Each entry is identified by RID, CAPK index and certificate serial number, and each
 * call returns or throws whatever the module does.
 */
package com.newland.sdk.emvl3.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.external.command.emv.revocationlist.ExternalRevocationListModule;
import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;
import com.newland.sdk.emvl3.api.external.configuration.ExtCertRevocation;

public class ExtCertRevocationImpl implements ExtCertRevocation {
	private ExternalRevocationListModule revocationModule;

	@Override
	public void load(CRLEntry entry) throws NSDKException {
		// The cast keeps only the low eight bits of the index, so larger values wrap. For example,
		// 0x1F0 becomes 0xF0.
		revocationModule.updateRevocationList(entry.getRid(), (byte)entry.getIndex(), entry.getCsn());
	}

	@Override
	public boolean isExist(byte[] rid, byte capkIndex, byte[] serialNumber) throws NSDKException {
		return revocationModule.checkRevocationList(rid, capkIndex, serialNumber);
	}

	@Override
	public void remove(byte[] rid, byte index, byte[] serialNumber) throws NSDKException {
		revocationModule.removeRevocationList(rid, index, serialNumber);
	}

	@Override
	public void flush() throws NSDKException {
		revocationModule.removeAllRevocationList();
	}

	
	/**
	 * Creates the module that every method uses, so each method needs an instance built through
	 * this constructor.
	 */
	public ExtCertRevocationImpl(){
		revocationModule= new ExternalRevocationListModule();
	}
}
