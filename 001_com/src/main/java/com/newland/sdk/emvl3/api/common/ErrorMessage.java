/*
 * Pairs numeric L3 result codes with English text, one enum constant per code. A lookup walks all
 * constants in order and returns the text of the first one whose id matches.
 */
package com.newland.sdk.emvl3.api.common;

public enum  ErrorMessage {
    Error_MESSAGE_L3_ERR_SUCC(0, "transaction succ."),
    Error_MESSAGE_L3_ERR_FAIL(-501, "transaction step fail in L3"),
    Error_MESSAGE_L3_ERR_CANCEL(-502, "transaction cancelled"),
    Error_MESSAGE_L3_ERR_TIMEOUT(-503,"transaction time out"),
    Error_MESSAGE_L3_ERR_FORMAT(-504, "transaction Format error"),
    Error_MESSAGE_L3_ERR_OVERFLOW(-505, "Over Flow"),
    Error_MESSAGE_L3_ERR_PARAM(-506, "transaction paramer error"),
    Error_MESSAGE_L3_ERR_TAG_ABSENT(-507, "transaction tag absent"),
    Error_MESSAGE_L3_ERR_ONLINE_FAIL(-509,"transaction online declined"),
    Error_MESSAGE_L3_ERR_ONLINE_UNABLE(-510,"transaction unable go online "),//无法联机
    Error_MESSAGE_L3_ERR_UNABLE_FORCE_DECLINE(-511,"transactio nunable froce declined"),//无法强拒
    Error_MESSAGE_L3_ERR_ACTIVATE(-512,"contact card active fail"),
    Error_MESSAGE_L3_ERR_COLLISION(-513,"transaction deteced Multiple cards"),
    Error_MESSAGE_L3_ERR_KERNEL_ERR(-514,"L3 need L2 kernel error code, but we get error code==0, if you want details ,Looking for L3 related personnel "),
    Error_MESSAGE_L3_ERR_SWIPE_CHIP(-515,"This is a Chip Card, but swipe in magnetic swipe reader"),
    Error_MESSAGE_L3_ERR_REMOVE_INTERRUPT(-516,"Transaction interrupt due to card been removed/loose"),
    Error_MESSAGE_L3_ERR_FALLBACK(-517,"transaction Fallback"),
    Error_MESSAGE_L3_ERR_TRY_AGAIN(-518,"try again contactless trasaction"),
    Error_MESSAGE_L3_ERR_RFID_UPED(-519,"RFID_UPED");

    /**
     * Both fields are set once by the constructor and only read after that.
     */
    private Integer keyId = null;
    private String message = null;

    ErrorMessage(Integer keyId, String message) {
        this.keyId = keyId;
        this.message = message;
    }

    /**
     * Returns null when no constant has the code. Examples are -508 and -520 to -525, which appear
     * in ErrorCode but not here. A null argument also gives null rather than an exception, because
     * Integer.equals(null) is false.
     */
    public static String getMessageByKeyId(Integer keyId) {
        for (ErrorMessage sm : ErrorMessage.values()) {
            // equals compares by value, so a code passed as a plain int is autoboxed and still
            // matches.
            if (sm.getKeyId().equals(keyId)) {
                return sm.getMessage();
            }
        }
        return null;
    }

    public Integer getKeyId() {
        return this.keyId;
    }

    public String getMessage() {
        return this.message;
    }

}
