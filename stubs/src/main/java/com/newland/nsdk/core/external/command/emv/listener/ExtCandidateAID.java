/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.listener;

import java.util.Map;

/**
 * A card application that matches a loaded AID, read from the card's data objects: 4F, 50, 9F12,
 * 9F11, 87, 9F0A; the kernel ID of the loaded AID and the card's language preference.
 */
public class ExtCandidateAID {
    private final Map<Integer, byte[]> app;
    private final byte[] kernelId;
    private final byte[] language;

    public ExtCandidateAID(Map<Integer, byte[]> app, byte[] kernelId, byte[] language) {
        this.app = app;
        this.kernelId = kernelId;
        this.language = language;
    }

    private byte first(int tag) {
        byte[] value = app.get(tag);
        return value == null || value.length == 0 ? 0 : value[0];
    }

    public byte[] getAID() {
        return app.get(0x4F);
    }

    public byte[] getLabel() {
        return app.get(0x50);
    }

    public byte[] getPreferName() {
        return app.get(0x9F12);
    }

    public byte getIssuerCodeTableIndex() {
        return first(0x9F11);
    }

    public byte getPriority() {
        return first(0x87);
    }

    public byte[] getKernelID() {
        return kernelId;
    }

    public byte[] getTag9F0A() {
        return app.get(0x9F0A);
    }

    public byte[] getLanguagePreference() {
        return language;
    }

    /** The stand-in has no extended AID, terminal priority, custom data or code table. */
    public byte[] getExtendAID() {
        return null;
    }

    public byte getTerminalPriority() {
        return 0;
    }

    public byte[] getCustomTagData() {
        return null;
    }

    public byte[] getTerminalCodeTable() {
        return null;
    }
}
