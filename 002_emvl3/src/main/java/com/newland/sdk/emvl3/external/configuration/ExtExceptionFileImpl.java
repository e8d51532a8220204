/*
 * Forwards exception-list calls to an external exception module that is created in the
 * constructor. Each entry is keyed by PAN and panNumber, and each method passes its arguments
 * straight through.
 */
package com.newland.sdk.emvl3.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.external.command.emv.exceptionlist.ExternalExceptionListModule;
import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;
import com.newland.sdk.emvl3.api.external.configuration.ExtExceptionFile;

public class ExtExceptionFileImpl implements ExtExceptionFile {
	private ExternalExceptionListModule exceptionModule;

	@Override
	public void load(ExceptionFileEntry entry) throws NSDKException {
	      // The cast keeps only the low eight bits of the value from getPanSN, so values above 255
	      // wrap. For example, 257 becomes 1.
	      exceptionModule.updateExceptionList(entry.getPan(), (byte) entry.getPanSN());
		
	}

	@Override
	public boolean isExist(byte[] pan, byte panNumber) throws NSDKException {
		return exceptionModule.checkExceptionList(pan, panNumber);
	}

	@Override
	public void remove(byte[] pan, byte panNumber) throws NSDKException {
        exceptionModule.removeExceptionList(pan, panNumber);

	}

	@Override
	public void flush() throws NSDKException {
		exceptionModule.removeAllExceptionList();

	}

	/**
	 * Creates the module that every method uses, so each method needs an instance built through
	 * this constructor.
	 */
	public ExtExceptionFileImpl(){
		exceptionModule= new ExternalExceptionListModule();
	}
}
