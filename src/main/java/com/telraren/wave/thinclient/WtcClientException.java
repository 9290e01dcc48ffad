package com.telraren.wave.thinclient;

/**
 * The constructor is protected, so only subclasses can be created.
 */
public class WtcClientException extends Exception {
    protected WtcClientException() {
    }
    
    /**
     * <code>WtcClientUnsupportedCodecException</code> is thrown for an audio codec that is not supported.
     */
    public static class WtcClientUnsupportedCodecException extends WtcClientException {
        /**
         * The audio codec value that was not supported.
         */
        public final int audioCodec;
        
        public WtcClientUnsupportedCodecException(int audioCodec) {
            this.audioCodec = audioCodec;
        }
        
    }
}
