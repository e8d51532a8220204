package com.newland.sdk.emvl3.api.common.listener;

/**候选应用
 * 		此类定义了一组与AID相关联的参数，
 * 		包括应用标签、优先名称、语言偏好、Kernel ID、扩展AID、9F0A等。<br>
 */

public class Candidate {
	
	/** Terminal application identifier
	 */
	private byte aid[] ;

	/**  Application label, in the form of an alphanumeric string.
	 */
	private byte label[];
	
	/** Application Preferred name If present, this data element indicates how the cardholder wants the application to be displayed;
	 * 	otherwise, the application label should be used.	
	 */
	private byte preferName[];
	
	
	/** Index to Issuer Code Table The Issuer code table indicates the character set for displaying
	 * 	the Application Preferred Name.
	 */
	private byte issuerCodeTableIndex;
	
	
	/** Terminal code table select field The Terminal code table indicates the character set of messages displayed
	 *  on the terminal.
	 */
	private byte[] terminalCodeTable;
	
	/**Select language preferred.
	 */

	private byte[] languagePreference;
	
	/** Application Priority Indicator
	 */
	private byte priority;
	
	/**Kernel ID */
	private byte[] kernelId;
	
	/**  Extended AID
	 */
	private byte[] extendAid;
	/**  Terminal priority
	 */
	private byte terminalPriority;
	/**  Tag 9F0A data
	 */
	private byte tag9F0A[];	
	/** 
	 * Other custom tag data for the application
	 */
	private byte customTagData[]; 

	/**
	 * Returns the stored array itself, not a copy, so writes into the result change this
	 * candidate. It is null until setAID is called.
	 */
	public byte[] getAID() {
		return aid;
	}

	/**
	 * Keeps the caller's array by reference, so later changes the caller makes to it show up here.
	 * Null is stored as is.
	 */
	public void setAID(byte[] aid) {
		this.aid = aid;
	}

	public byte[] getLabel() {
		return label;
	}

	public void setLabel(byte[] label) {
		this.label = label;
	}

	public byte[] getPreferName() {
		return preferName;
	}

	public void setPreferName(byte[] preferName) {
		this.preferName = preferName;
	}

	public byte getIssuerCodeTableIndex() {
		return issuerCodeTableIndex;
	}

	public void setIssuerCodeTableIndex(byte issuerCodeTableIndex) {
		this.issuerCodeTableIndex = issuerCodeTableIndex;
	}

	public byte[] getTerminalCodeTable() {
		return terminalCodeTable;
	}

	public void setTerminalCodeTable(byte[] terminalCodeTable) {
		this.terminalCodeTable = terminalCodeTable;
	}

	public byte[] getLanguagePreference() {
		return languagePreference;
	}

	public void setLanguagePreference(byte[] languagePreference) {
		this.languagePreference = languagePreference;
	}

	/**
	 * A Java byte is signed, so a priority of 0x80 or above reads back negative. Mask it with 0xFF
	 * before comparing it as unsigned.
	 */
	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public byte[] getKernelID() {
		return kernelId;
	}

	public void setKernelID(byte[] kernelId) {
		this.kernelId = kernelId;
	}

	public byte[] getExtendAID() {
		return extendAid;
	}

	/**
	 * The argument becomes the extended AID and is kept by reference.
	 */
	public void setExtendAID(byte[] extendAid) {
		this.extendAid = extendAid;
	}

	/**
	 * This reads back signed in the same way as getPriority, and is 0 until set.
	 */
	public byte getTerminalPriority() {
		return terminalPriority;
	}

	public void setTerminalPriority(byte terminalPriority) {
		this.terminalPriority = terminalPriority;
	}

	public byte[] getTag9F0A() {
		return tag9F0A;
	}

	public void setTag9F0A(byte[] tag9f0a) {
		tag9F0A = tag9f0a;
	}

	public byte[] getCustomTagData() {
		return customTagData;
	}

	public void setCustomTagData(byte[] customTagData) {
		this.customTagData = customTagData;
	}	
	
	
}
