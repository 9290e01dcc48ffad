package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Hashtable;

/**
 * The user's phone lines, as SetCredentials named them. activate() asks the proxy to make exactly
 * the given lines active; the reply reports each of them activating, and the proxy's status of
 * each line then reports it activated (OK) or deactivated (an error code after it was active).
 * A status the listener does not take as activated/deactivated, or of a number that is not one of
 * the user's lines, is delivered raw through onPhoneLineStatus.
 */
public class WtcClientPhoneLineManager
{
    private static final String TAG = WtcLog.TAG(WtcClientPhoneLineManager.class);

    private final WtcClient mClient;
    private final WtcClientListener mListener;
    private final WtcStack mStack;
    /** Lines by number; also the lock for the lines' state and mRequests. */
    private final Hashtable mPhoneLines = new Hashtable();
    /** The numbers of each set-active request awaiting its reply, by transaction id. */
    private final WtcIntegerObjectMapPlatform mRequests = new WtcIntegerObjectMapPlatform();

    protected WtcClientPhoneLineManager(WtcClient client, WtcClientListener listener, WtcStack stack, WtcpStringList lines)
    {
        mClient = client;
        mListener = listener;
        mStack = stack;
        for (int i = 0; i < lines.size(); i++)
        {
            String number = (String) lines.elementAt(i);
            mPhoneLines.put(number, new WtcClientPhoneLine(stack, number));
        }
    }

    protected void clear()
    {
        synchronized (mPhoneLines)
        {
            mPhoneLines.clear();
            mRequests.clear();
        }
    }

    public WtcClientPhoneLine getPhoneLine(String number)
    {
        synchronized (mPhoneLines)
        {
            return (WtcClientPhoneLine) mPhoneLines.get(number);
        }
    }

    public Integer activate(String[] numbers)
    {
        return activate(new WtcpStringList(numbers));
    }

    /**
     * Returns the transaction id, or null when nothing was sent.
     */
    public Integer activate(WtcpStringList numbers)
    {
        WtcLog.info(TAG, "activate(" + numbers + ")");
        // Sent under the lock so the reply cannot be handled before its numbers are recorded.
        synchronized (mPhoneLines)
        {
            Integer transactionId = mStack.sendPhoneLinesSetActive(numbers);
            if (transactionId != null)
                mRequests.put(transactionId.intValue(), numbers);
            return transactionId;
        }
    }

    public void onPhoneLinesSetActive(WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
    {
        WtcLog.info(TAG, "onPhoneLinesSetActive(" + controlHeader + ", " + errorCode + ")");
        final int opType = controlHeader.getOpType();
        final int transactionId = controlHeader.transactionId;
        WtcpStringList numbers;
        synchronized (mPhoneLines)
        {
            numbers = (WtcpStringList) mRequests.remove(transactionId);
        }
        mListener.onPhoneLineSetActive(mClient, opType, transactionId, errorCode);
        for (int i = 0; numbers != null && i < numbers.size(); i++)
        {
            WtcClientPhoneLine phoneLine = getPhoneLine((String) numbers.elementAt(i));
            if (phoneLine != null)
                mListener.onPhoneLineActivating(mClient, opType, transactionId, phoneLine, errorCode);
        }
    }

    public void onPhoneLineStatus(WtcpControlHeader controlHeader, String number, WtcpErrorCode errorCode)
    {
        WtcLog.info(TAG, "onPhoneLineStatus(" + controlHeader + ", " + WtcString.quote(number) + ", " + errorCode + ")");
        final int opType = controlHeader.getOpType();
        final int transactionId = controlHeader.transactionId;
        final boolean isOK = WtcpErrorCode.isOk(errorCode);
        boolean ret = false;
        WtcClientPhoneLine phoneLine = getPhoneLine(number);
        if (phoneLine != null)
        {
            boolean wasActive;
            synchronized (mPhoneLines)
            {
                wasActive = phoneLine.mActive;
                phoneLine.mActive = isOK;
            }
            if (isOK && !wasActive)
                ret = mListener.onPhoneLineActivated(mClient, opType, transactionId, phoneLine);
            else if (!isOK && wasActive)
                ret = mListener.onPhoneLineDeactivated(mClient, opType, transactionId, phoneLine, errorCode);
        }
        if (!ret)
            mListener.onPhoneLineStatus(mClient, opType, transactionId, number, errorCode);
    }
}
