/*
 * The constructor does all the work. It starts a background thread that registers the GCM token as
 * an endpoint under the fixed platform application and then publishes one message to that
 * endpoint. The chat fields go into a JSON "data" object, which becomes the string value of a
 * "GCM" key. Creating the object is all a caller does, and it gets nothing back.
 */
package aws.push;

import android.util.Log;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.PublishRequest;

import org.json.JSONObject;

/**
 * Sends one push to a device's GCM token through Amazon SNS, off the main thread; a failure is
 * only logged.
 */
public class SNSMobilePush {

    /** The app's GCM platform application on SNS. */
    static final String PLATFORM_APPLICATION_ARN = "arn:aws:sns:us-east-1:000000000000:app/GCM/SPST";

    public SNSMobilePush(final AmazonSNS sns, final String message, final String gcmToken,
                         final String fromId, final String tripIds, final String time,
                         final String type, final String toUserId, final String toName,
                         final String msgId) {
        // A separate thread is used because both SNS calls block on the network, so the
        // constructor returns before anything is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each push registers the token again to get the endpoint ARN that the publish
                    // call targets.
                    String endpointArn = sns.createPlatformEndpoint(new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(PLATFORM_APPLICATION_ARN)
                            .withToken(gcmToken)).getEndpointArn();
                    JSONObject data = new JSONObject();
                    data.put("type", type);
                    data.put("message", message);
                    data.put("from_userID", fromId);
                    data.put("trip_id", tripIds);
                    data.put("time", time);
                    data.put("to_user_id", toUserId);
                    data.put("to_user_name", toName);
                    data.put("msgId", msgId);
                    // With message structure "json", SNS reads the outer object as one string per
                    // protocol. That is why the GCM payload is serialised with toString and then
                    // wrapped in a second object that is serialised too.
                    JSONObject gcm = new JSONObject().put("data", data);
                    sns.publish(new PublishRequest().withTargetArn(endpointArn)
                            .withMessageStructure("json")
                            .withMessage(new JSONObject().put("GCM", gcm.toString()).toString()));
                } catch (Exception e) {
                    // Every exception is caught here, whether from JSON building, endpoint
                    // creation or publishing, so a failed push ends only this thread and the
                    // caller is never told.
                    Log.e("SNSMobilePush", "push not sent: " + e);
                }
            }
        }).start();
    }
}
