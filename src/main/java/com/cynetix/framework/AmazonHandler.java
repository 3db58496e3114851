/*
 * Registers this device's push token with Amazon SNS as a platform endpoint and subscribes that
 * endpoint to a fixed list of topics. The constructor builds the SNS client from the given
 * credentials and, if default shared preferences hold "aws_sns_endpoint", points the client there.
 * registerWithSNS is the entry point. It reuses the endpoint ARN cached under
 * "saved_endpoint_arn", creates an endpoint when none is cached or the cached one cannot be read,
 * brings the endpoint's token and enabled flag up to date, and then subscribes it to each topic.
 * createEndpoint writes every ARN it obtains back to that preference, so later runs reuse it.
 */
package com.cynetix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonHandler {
    Context mContext = null;
     String mApplicationARN;
     String[] mTopicARNs;
    AmazonSNSClient mSNSClient = null;

    public AmazonHandler(Context context, String accessKey, String
            secretKey, String applicationARN, String[] topicARNs) {
        mContext = context;
        mApplicationARN = applicationARN;
        // The array is copied, so later changes to the caller's array do not change which topics
        // get subscribed.
        mTopicARNs = topicARNs.clone();
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey,
                secretKey);
        mSNSClient = new AmazonSNSClient(credentials);
        String endpoint = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("aws_sns_endpoint", null);
        if (endpoint != null)
            mSNSClient.setEndpoint(endpoint);
    }

    /**
     * Returns null until createEndpoint has stored an ARN, and registerWithSNS treats null as the
     * signal to create one.
     */
    private String retrieveEndpointArn() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        return prefs.getString("saved_endpoint_arn", null);
    }

    private void storeEndpointArn(String endPointArn) {
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(mContext).edit();
        editor.putString("saved_endpoint_arn", endPointArn);
        // apply writes to disk in the background, but the in-memory value is visible at once, so
        // an immediate retrieveEndpointArn sees the new ARN.
        editor.apply();
    }

    /**
     * If SNS rejects the create because an endpoint with this token already exists, the existing
     * ARN is recovered from the error text instead. Any other service error propagates and nothing
     * is stored.
     */
    private String createEndpoint(String deviceToken) {
        String endpointArn;
        try {
            Log.i("AmazonHandler", "Creating platform endpoint with token " + deviceToken);
            CreatePlatformEndpointRequest cpeReq =
                    new CreatePlatformEndpointRequest().
                            withPlatformApplicationArn(mApplicationARN).
                            withToken(deviceToken);
            CreatePlatformEndpointResult
                    cpeRes = mSNSClient.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (AmazonServiceException exception) {
            //problem. Lets try to fetch the endpoint arn from the exception
            String message = exception.getErrorMessage();
            Log.i("AmazonHandler", "Exception message: " + message);
            // Group 1 captures "arn:aws:sns" plus every following non-space character, i.e. the
            // ARN up to the space before "already exists". The leading and trailing ".*" let
            // matches() accept surrounding text.
            Pattern pattern = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher matcher = pattern.matcher(message);
            if (matcher.matches()) {
                //we have match. Get the endpoint arn
                endpointArn = matcher.group(1);
            } else {
                throw exception;
            }
        }

        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    private void subscribeEndPointToTopic(String topicARN, String endpointArn) {
        SubscribeRequest request = new SubscribeRequest()
                .withTopicArn(topicARN)
                .withProtocol("application")
                .withEndpoint(endpointArn);
        mSNSClient.subscribe(request);
    }

    /**
     * This performs the network calls synchronously, and SNS client exceptions are not caught
     * except around the attribute lookup, so callers must run it off the main thread and handle
     * failures.
     */
    public void registerWithSNS(String deviceToken) {
        String endpointArn = retrieveEndpointArn();
        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);
        Log.i("AmazonHandler", "saved endpoint: " + endpointArn);

        if (createNeeded) {
            // No platform endpoint ARN is stored; need to call createEndpoint.
            endpointArn = createEndpoint(deviceToken);
            // Cleared so that only a failed attribute lookup below can trigger a second create.
            createNeeded = false;
        }

        Log.i("AmazonHandler", "Retrieving platform endpoint data...");
        // Look up the platform endpoint and make sure the data in it is current, even if
        // it was just created.
        try {
            GetEndpointAttributesRequest geaReq =
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes =
                    mSNSClient.getEndpointAttributes(geaReq);

            // An update is needed when SNS holds a different token or the endpoint is disabled.
            // For example, Token equal to deviceToken but Enabled "false" still yields true.
            updateNeeded = !geaRes.getAttributes().get("Token").equals(deviceToken)
                    || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");

        } catch (AmazonClientException ame) {
            // We weren't able to get the endpoint attributes, so the stored
            // endpoint ARN may not be valid. Try calling createEndpoint.
            createNeeded = true;
        }

        // This is reached when the lookup threw. updateNeeded is then still false, so the newly
        // obtained endpoint is not attribute-updated.
        if (createNeeded) {
            endpointArn = createEndpoint(deviceToken);
        }


        Log.i("AmazonHandler", "updateNeeded = " + updateNeeded);

        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            Log.i("AmazonHandler", "Updating platform endpoint " + endpointArn);
            // Both attributes are overwritten together, so an update always re-enables the
            // endpoint along with setting the current token.
            Map attribs = new HashMap();
            attribs.put("Token", deviceToken);
            attribs.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            mSNSClient.setEndpointAttributes(saeReq);
        }

        // Register the endpoint arn with the topics we are interested in
        for (String topicARN : mTopicARNs) {
            // Topics are subscribed in array order, and an empty array subscribes nothing. An
            // exception from any subscribe stops the remaining topics.
            subscribeEndPointToTopic(topicARN, endpointArn);
        }

    }
}
