/*
 * Exchanges push registrations and messages with a JSON web service. Each non-private method
 * builds a request object, wraps it through buildEnvelope with the device ANDROID_ID and a method
 * name, and passes it to postToServer, which picks one of three hosts from a server code, posts
 * the JSON and reads the reply. fetchMessages is the only caller that uses reply data: it stores
 * each returned message, attaches it to the profile, sends receipts through sendReceipts and then
 * calls deleteMessagesForSite. Failures are swallowed throughout, so only registerSite reports
 * one, by returning false.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sitedata.Message;
import app.sitedata.SyncEntry;

/**
 * a class which exchanges site registrations and messages with the server
 */
class SiteRefresher {

    /**
     * Returns "" for null or empty text and otherwise only upper-cases the first character, so
     * "acme" becomes "Acme" and "Acme" comes back unchanged.
     */
    private String capitalizeFirst(String text) {
        if(text == null || text.length() == 0) return "";
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        }
        first = Character.toUpperCase(first);
        return first + text.substring(1);
    }

    /**
     * Gives, for example, "Android SDK: 33 (13)" from the API level and the release string.
     */
    private String androidVersion() {
        String release = Build.VERSION.RELEASE;
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + release + ")";
    }

    private String currentTimestamp() {
        // HH is the 24-hour hour, so 01:00 and 13:00 format as 01 and 13. The
        // device default time zone is used.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setLenient(false);
        return fmt.format(new Date());
    }


    /**
     * The manufacturer is prefixed only when the model does not already start with it; the check
     * is case-sensitive, so manufacturer "acme" and model "acme X1" give "Acme X1".
     */
    private String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Tells the server each fetched message was received. The mid sent back is the local id minus
     * the profile id, undoing the offset fetchMessages adds, and every receipt carries flg 9. A
     * JSON failure drops all receipts, and the reply from postToServer is not used.
     */
    private void sendReceipts(
      Context ctx,
      SyncEntry profile,
      List<Message> messages
    ) {
      JSONObject body = new JSONObject();
      try {
        JSONArray receipts = new JSONArray();
        for(Message message : messages) {
          JSONObject receipt = new JSONObject();
          receipt.put("mid", message.getId() - profile.getId());
          receipt.put("flg", 9);
          receipts.put(receipt);
        }
        body.put("msgs", receipts);
        body.put("dop", currentTimestamp());
      } catch(Exception err) {
        return;
      }
      JSONObject command = this.buildEnvelope(body, "mark_msg", ctx);
      this.postToServer(command, "msg", profile.getServer());
    }

    /**
     * Returns the msgs array from a 2xx reply on the msg endpoint, an empty array for an admin
     * reply only when the code is exactly 235, and null in every other case, including the remote
     * endpoint, other admin codes, non-2xx codes and any exception.
     */
    private JSONArray postToServer(JSONObject request, String endPoint, int serverCode) {

        HttpURLConnection urlConnection = null;
        try {
            URL url;
            // Any serverCode other than the EU and test codes goes to the AU host.
            if(serverCode == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
                url = new URL("https://eu.push-service.example/pns/client_api/" + endPoint);
            } else if(serverCode == ServerEnvironment.MYALARM_TEST.getCode()) {
                url = new URL("https://test.push-service.example/pns/client_api/" + endPoint);
            } else {
                url = new URL("https://au.push-service.example/pns/client_api/" + endPoint);
            }
            urlConnection = (HttpURLConnection) url.openConnection();

            // add our headers
            urlConnection.setDoInput(true);
            // setDoOutput must precede connect so the body can be written, and it makes
            // HttpURLConnection send a POST.
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // now write the json payload
            urlConnection.setConnectTimeout(5000);
            // The 5000 ms connect timeout above applies to this call and has to be set before it.
            urlConnection.connect();
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            // The body is UTF-8 JSON; closing the stream completes the request before the response
            // code is read.
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();

            // getResponseCode waits for the server's reply before the branch below chooses how to
            // read it.
            int responseCode = urlConnection.getResponseCode();

            String line;
            StringBuilder responseText = new StringBuilder();
            //now to the read
            if(responseCode == HttpURLConnection.HTTP_OK || (responseCode > 200 && responseCode < 300)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

                // A newline follows every line read, which does not disturb the JSON parse below.
                while ((line = reader.readLine()) != null) {
                    responseText.append(line);
                    responseText.append("\n");
                }
                reader.close();
                if(endPoint.equals("msg")) {
                  JSONObject response = new JSONObject(responseText.toString());
                  // A reply without res or msgs throws, is caught below and yields null.
                  return response.getJSONObject("res").getJSONArray("msgs");
                } else if(endPoint.equals("admin") && responseCode == 235) {
                    // Nothing from the admin reply body is used; the empty array only signals
                    // success to registerSite.
                    return new JSONArray();
                }
            }
        } catch(Exception err) {
            // errors are ignored and null is returned
        } finally {
            // Runs on every path, including the returns inside the try.
            if(urlConnection != null) urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Creates a JSON message envelope
     * @param request: The request json object to be sent to the server
     * @param method: The name of the RPC method to call
     */
    private JSONObject buildEnvelope(JSONObject request, String method, Context ctx) {
        // Returns null if any put fails; postToServer then throws on the null request, catches it
        // and returns null.
        JSONObject json = new JSONObject();
        try {
            // default generic stuff
            json.put("app", "3");
            // ANDROID_ID is read from the system settings each time an envelope is built.
            json.put("uuid", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("meth", method);
            json.put("req", request);
            json.put("sign", "");
        }catch(Exception err) {
          return null;
        }
        return json;
    }

    /**
     * Fetches messages from the server for the sync profile view
     */
	  void fetchMessages(Context context, SyncEntry profile) {
        // p_sn and d_ind identify the site, quan is 100, and ptr, dos and doe go as empty strings;
        // a failing put returns before anything is sent.
        JSONObject request = new JSONObject();
        List<Message> messages = new ArrayList<>();
        try {
		      request.put("p_sn", profile.getSerialNumber());
		      request.put("d_ind", profile.getDeviceIndex());
		      request.put("ptr", "");
		      request.put("quan", 100);
		      request.put("dos", "");
		      request.put("doe", "");
          request.put("dop", currentTimestamp());
        } catch(Exception err) {
            return;
        }
        // Any exception below, such as a missing key or a non-numeric mid or alm, stops at that
        // item: earlier items stay saved, but no receipts are sent and nothing is deleted.
        try {
            JSONObject command = this.buildEnvelope(request, "get_msgs", context);
            JSONArray messageArray = this.postToServer(command, "msg", profile.getServer());
            if(messageArray == null) return;
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject item = messageArray.getJSONObject(i);
                // message ids are offset by the id of the sync entry
                long id = Long.parseLong(item.get("mid").toString()) + profile.getId();
                // For example, mid "17" with profile id 1000 gives id 1017, the key looked up
                // here, so a message fetched again is reused and updated rather than built anew.
                Message msg = MessageRepository.Companion.getMessage(context, id);
                // simple strategy. We only insert or update at this point
                if (msg == null) {
                   msg = new Message();
                   msg.setId(id);
                   msg.setSiteID(profile.getId());
                }
                // A stored message attached to another site is moved to this profile.
                if (msg.getSiteID() != profile.getId()) {
                   msg.setSiteID(profile.getId());
                }
                msg.setMyalarmMessageID(item.get("mmid").toString());
                msg.setSubject(item.get("sub").toString());
                msg.setContent(item.get("msg").toString());
                msg.setMessageDateTime(item.get("mdt").toString());
                msg.setPushedDateTime(item.get("pdt").toString());
                int alarm = Integer.parseInt(item.get("alm").toString());
                // Only alm equal to 1 marks an alarm; any other integer gives false.
                msg.setIsAlarm(alarm == 1);
                // Every fetched message, new or updated, is set unread.
                msg.setRead(false);
                messages.add(msg);
                MessageRepository.Companion.updateMessage(context, msg);
                profile.getMessages().add(msg);
                profile.setHasNewMessages(false);
                // The profile is saved after each message rather than once after the loop.
                SiteRepository.Companion.saveSite(context,profile);
            }
            // Receipts go only when at least one message was processed; an empty array skips them.
            if(messages.size() != 0) {
                this.sendReceipts(context, profile, messages);
            }
            // Runs after the receipts even when the server returned no messages; what it removes
            // is decided by MessageRepository.
            MessageRepository.Companion.deleteMessagesForSite(context, profile.getId());
        } catch(Exception err) {
            // errors are ignored
        }
	  }

    /**
     * Sends a handshake to the servers selected by serverMask
     * @param token: The device token
     */
    void sendHandshake(String token, Context context, int serverMask) {
        // Builds one request and posts it to each server serverMask selects: 1 is AU, 2 is EU, 4
        // is test, and 3, 5, 6 and 7 combine them. Any other value, including 0, goes to test
        // only. Replies are ignored, and the remote endpoint always yields null from postToServer.
        JSONObject request = new JSONObject();
        try {
            request.put("p_tok", token);
            request.put("dev_n", deviceName());
            request.put("dev_m", deviceName());
            // getPackageInfo throws when the package name is not found; that is caught below and
            // no handshake is sent.
            request.put("app_v",
                context.
                        getPackageManager().
                        getPackageInfo(
                             context.getPackageName(), 0).versionName);
            request.put("os_t", "android");
            request.put("os_v", androidVersion());
            request.put("tz", TimeZone.getDefault().getID());
            // The raw offset in milliseconds becomes seconds and leaves out daylight saving, so
            // UTC+10 gives 36000.
            request.put("sfg", TimeZone.getDefault().getRawOffset() / 1000);
            request.put("p_ip", "0.0.0.0");
            request.put("p_ip", "0.0.0.0");
            request.put("p_ip", "wifi");
            request.put("dop", currentTimestamp());
        } catch(Exception e) {
           return;
		    }
        if(serverMask == 1) {
            JSONObject auHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(auHandshake, "remote", ServerEnvironment.MYALARM_PROD_AU.getCode());
        } else if(serverMask == 2) {
            JSONObject euHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(euHandshake, "remote", ServerEnvironment.MYALARM_PROD_EU.getCode());
        }  else if(serverMask == 4) {
            // This endpoint will be used on test only
            JSONObject testHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(testHandshake, "remote", ServerEnvironment.MYALARM_TEST.getCode());
        } else if(serverMask == 3) {
            // For combined masks an envelope is built per server and the posts run one after
            // another in AU, EU, test order.
            JSONObject auHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(auHandshake, "remote", ServerEnvironment.MYALARM_PROD_AU.getCode());
            JSONObject euHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(euHandshake, "remote", ServerEnvironment.MYALARM_PROD_EU.getCode());
        } else if(serverMask == 7) {
            JSONObject auHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(auHandshake, "remote", ServerEnvironment.MYALARM_PROD_AU.getCode());
            JSONObject euHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(euHandshake, "remote", ServerEnvironment.MYALARM_PROD_EU.getCode());
            JSONObject testHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(testHandshake, "remote", ServerEnvironment.MYALARM_TEST.getCode());
        } else if(serverMask == 5) {
            JSONObject auHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(auHandshake, "remote", ServerEnvironment.MYALARM_PROD_AU.getCode());
            JSONObject testHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(testHandshake, "remote", ServerEnvironment.MYALARM_TEST.getCode());
        } else if(serverMask == 6) {
            JSONObject euHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(euHandshake, "remote", ServerEnvironment.MYALARM_PROD_EU.getCode());
            JSONObject testHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(testHandshake, "remote", ServerEnvironment.MYALARM_TEST.getCode());
        } else {
            // default is test
            JSONObject testHandshake = this.buildEnvelope(request, "handshake", context);
            postToServer(testHandshake, "remote", ServerEnvironment.MYALARM_TEST.getCode());
        }
    }

    /**
     * Sends only message_id to msg_received on the profile's server; since the endpoint is msg,
     * postToServer still looks for a msgs array, and its result is dropped.
     */
    void acknowledgeMessage(Context context, SyncEntry profile, int messageId) {
        JSONObject request = new JSONObject();
        try {
            request.put("message_id", messageId);
        } catch(Exception e) {
          return;
        }
        JSONObject command = this.buildEnvelope(request, "msg_received", context);
        postToServer(command, "msg", profile.getServer());
    }

    /**
     * Registers a site on the server of the sync profile
     * @param token: The device token
     * @param sync: The sync profile that we're registering as
     * @return True if the operation is a success
     */
    boolean registerSite(Context context, String token, SyncEntry sync) {
	    	// Returns true only when the admin endpoint answers with code 235; any other code, a
	    	// JSON failure here or a network error gives false.
	    	JSONObject request = new JSONObject();
        try {
            request.put("p_tok", token);
            request.put("p_sn", sync.getSerialNumber());
            request.put("d_ind", sync.getDeviceIndex());
            request.put("s_name", sync.getSiteName());
            request.put("dop", currentTimestamp());
        } catch(Exception e) {
		       return false;
        }
        JSONObject command = this.buildEnvelope(request, "reg_site", context);
        return (postToServer(command, "admin", sync.getServer()) != null);
    }

    /**
     * Unregisters a site on the server of the sync profile
     * @param token: The device token
     * @param sync: The sync profile that we're unregistering
     */

	  void unregisterSite(Context context, String token, SyncEntry sync) {
        // Sends token, serial number and device index without a timestamp, and discards the
        // result.
        JSONObject request = new JSONObject();
        try {
        	   request.put("p_tok", token);
           request.put("p_sn", sync.getSerialNumber());
           request.put("d_ind", sync.getDeviceIndex());
        } catch(Exception e) {
		       return;
		    }
        JSONObject command = this.buildEnvelope(request, "unreg_site", context);
        this.postToServer(command, "admin", sync.getServer());
    }

    /**
     * Unlike the other methods, a failing put does not stop the call: the request still goes out
     * with whatever fields were set before the failure.
     */
    void updateSiteName(Context context, String token, SyncEntry sync) {
		    JSONObject request = new JSONObject();
        try {
            request.put("p_tok", token);
            request.put("p_sn", sync.getSerialNumber());
            request.put("d_ind", sync.getDeviceIndex());
            request.put("s_name", sync.getSiteName());
            request.put("dop", currentTimestamp());
        } catch(Exception e) {
          // fail silently
        }
        JSONObject command = this.buildEnvelope(request, "update_site_name", context);
        this.postToServer(command, "admin", sync.getServer());
    }
}
