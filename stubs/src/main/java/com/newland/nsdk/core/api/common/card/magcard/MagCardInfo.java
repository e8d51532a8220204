/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common.card.magcard;

/** The tracks of a swiped card, as ASCII bytes. */
public class MagCardInfo {
    private final byte[] track1;
    private final byte[] track2;
    private final byte[] track3;
    private final String serviceCode;

    public MagCardInfo(byte[] track1, byte[] track2, byte[] track3, String serviceCode) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.serviceCode = serviceCode;
    }

    public byte[] getTrack1Data() {
        return track1;
    }

    public byte[] getTrack2Data() {
        return track2;
    }

    public byte[] getTrack3Data() {
        return track3;
    }

    /** The digits of track 2 before its separator. */
    public byte[] getPanData() {
        if (track2 == null) {
            return null;
        }
        String t2 = new String(track2);
        int end = t2.indexOf('=');
        return (end < 0 ? t2 : t2.substring(0, end)).getBytes();
    }

    public String getServiceCode() {
        return serviceCode;
    }
}
