package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import android.content.Context;

/**
 * Provides methods that helps sending and receiving JSON message between
 * wearable device ( Gear , Gear Fit and Tizen based devices ) and S Health.
 */
public interface IWearableLibMessage {

    /**
     * This method register {@link IResultLibListener} to receive message from
     * S-Health
     *
     * @param context            , current application context
     * @param cryptographicNonce , {@link WearableMessageLibConstants#EXTRA_CRYPTOGRAPHIC_NONCE}
     *                           should be set from API.
     * @param deviceType         , {@link WearableMessageLibConstants#EXTRA_DEVICE_TYPE}
     * @param resultListener     {@link IResultLibListener} which should return result from S Health
     *
     * @throws IllegalArgumentException
     *             <p>
     *             When the resultListener is null.
     *             <p>
     *             When the context is null.
     *             <p>
     *             When the cryptographicNonce is zero.
     *             <p>
     *             When the deviceType is null.
     */
    void registerListener(Context context, long cryptographicNonce, String deviceType,
                          IResultLibListener resultListener);

    /**
     * This method sends request message to S-Health. Returned message is
     * received by registered {@link IResultLibListener}
     *
     * @param context        , current application context
     * @param sequenceNumber , text message sequence number. It can be used to
     *                       manage waiting for the response.
     * @param appName        , sender application name.
     *                       The name should match with one defined in S-Health
     *                       application for proper interpretation by destination
     *                       handler.
     * @param provider       , sender provider name, it should match one defined in
     *                       S-Health application for proper interpretation by destination handler.
     * @param deviceType     , {@link WearableMessageLibConstants#EXTRA_DEVICE_TYPE}
     * @param version        , sending protocol version number with which the
     *                       request was created.
     * @param key            , S-Health recognizable identifier which is specified
     *                       for the data. It is equal to one defined response for requested messages.
     * @param jsonObject     , S-Health recognizable body data.
     *
     * @throws IllegalArgumentException
     *             <p>
     *             When the context is null.
     *             <p>
     *             When the sequenceNumber is 0 or negative.
     *             <p>
     *             When the appName is null.
     *             <p>
     *             When the provider is null.
     *             <p>
     *             When the deviceType is null.
     *             <p>
     *             When the version is negative.
     *             <p>
     *             When the key is null.
     *             <p>
     *             When the jsonObject is null.
     */
    void requestMessage(Context context, int sequenceNumber, String appName, String provider,
                        String deviceType, double version, String key, String jsonObject);

    /**
     * This method sends response message to S-Health.
     *
     * @param context        , current application context
     * @param sequenceNumber , text message sequence number. It is useful to
     *                       manage response for request.
     * @param appName        , Sender application name. The name should match with one
     *                       defined in S-Health application for proper interpretation by destination
     *                       handler.
     * @param provider       , sender provider name. It should match with one
     *                       defined in S-Health application for proper interpretation by destination
     *                       handler.
     * @param deviceType     , {@link WearableMessageLibConstants#EXTRA_DEVICE_TYPE}
     * @param version        , sending protocol version number
     * @param key            , key S-Health recognizable identifier which is specified
     *                       for the data. It is equal to one defined response for requested messages.
     * @param jsonObject     , S-Health recognizable body data.
     *
     * @throws IllegalArgumentException
     *             <p>
     *             When the context is null.
     *             <p>
     *             When the sequenceNumber is 0 or negative.
     *             <p>
     *             When the appName is null.
     *             <p>
     *             When the provider is null.
     *             <p>
     *             When the deviceType is null.
     *             <p>
     *             When the version is negative.
     *             <p>
     *             When the key is null.
     *             <p>
     *             When the jsonObject is null.
     */
    void responseMessage(Context context, int sequenceNumber, String appName, String provider,
                         String deviceType, double version, String key, String jsonObject);

    /**
     * This method sends error message to S-Health.
     *
     * @param context      , current application context
     * @param appName      , Sender application name. The name should match with one
     *                     defined in S-Health application for proper interpretation by destination
     *                     handler.
     * @param provider     , sender provider name. It should match with one
     *                     defined in S-Health application for proper interpretation by destination
     *                     handler.
     * @param deviceType   , {@link WearableMessageLibConstants#EXTRA_DEVICE_TYPE}
     * @param version      , sending protocol version number
     * @param errorMessage , message to be sent to corresponding receiver.
     *
     * @throws IllegalArgumentException
     *             <p>
     *             When the context is null.
     *             <p>
     *             When the appName is null.
     *             <p>
     *             When the provider is null.
     *             <p>
     *             When the deviceType is null.
     *             <p>
     *             When the version is negative.
     *             <p>
     *             When the errorMessage is null.
     */
    void errorMessage(Context context, String appName, String provider, String deviceType,
                      double version, String errorMessage);

}
