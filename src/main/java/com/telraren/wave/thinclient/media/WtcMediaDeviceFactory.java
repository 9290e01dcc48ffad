/*
 * Holds the chosen audio codec and builds platform microphone and speaker devices around it; the
 * no-argument constructor picks codec id 1.
 */
package com.telraren.wave.thinclient.media;

public abstract class WtcMediaDeviceFactory
{
    protected byte mAudioCodecId;
    protected WtcMediaCodec mAudioCodec;

    public WtcMediaDeviceFactory()
    {
        this((byte) 1);
    }

    public WtcMediaDeviceFactory(byte audioCodecId) throws IllegalArgumentException
    {
      // Runs the subclass's setAudioCodec during construction, before that subclass's own field
      // initializers, so an implementation can rely only on state it sets up itself.
      setAudioCodec(audioCodecId);
    }
    public byte getAudioCodec()
    {
        return mAudioCodecId;
    }
    public abstract void setAudioCodec(byte audioCodecId) throws IllegalArgumentException;

    /**
     * Each call makes a new device that gets whatever mAudioCodec holds at that moment.
     */
    public WtcMediaDeviceMicrophone createMicrophone()
    {
        return new WtcMediaDeviceMicrophonePlatform(mAudioCodec);
    }

    public WtcMediaDeviceSpeaker createSpeaker()
    {
        return new WtcMediaDeviceSpeakerPlatform(mAudioCodec);
    }
}
