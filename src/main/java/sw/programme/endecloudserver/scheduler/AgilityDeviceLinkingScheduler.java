/*
 * Spring-scheduled job that asks the remote API to link agility devices that are not yet recorded
 * as linked. It uses the same shutdown, unenroll/delete and account checks as the data delivery
 * job. It then compares the manager's non-proxy device strings against the linked device list and
 * picks at most 20 unlinked ones. It sends them in a single PUT per run. On a JSON status of 200,
 * it saves them as linked through the manager. A 401 status flags the account invalid, which stops
 * later runs at the account check.
 */
package sw.programme.endecloudserver.scheduler;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.AgilityAccount;
import sw.programme.endecloudserver.model.AgilityDevice;

@Component
public class AgilityDeviceLinkingScheduler {
    /**
     * Caps one run at 20 devices and one request; any further unlinked devices wait for later
     * runs.
     */
    private static final int NUMBERS_OF_DEVICE_PER_REQUEST = 20;

    private final Logger logger = LoggerFactory.getLogger(AgilityDeviceLinkingScheduler.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private OkHttpClient httpClient;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    /**
     * Runs 60 seconds after the previous run ends, with the first run 60 seconds after startup.
     */
    @Scheduled(fixedDelay = 60 * 1000, initialDelay = 60 * 1000)
    private void execute() {
        try {
            if (CLEndecloudApplication.isShuttingDownService()) {
                return;
            }

            if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) {
                return;
            }

            AgilityAccount agilityAccount = enDeCloudDataManager.executeGetAgilityAccount();
            if (agilityAccount == null) {
                throw new Exception("Unable to get agility account");
            }

            if (agilityAccount.getUsername() == null ||
                    agilityAccount.getUsername().isEmpty() ||
                    !agilityAccount.isVerified() ||
                    !agilityAccount.isValid()) {
                return;
            }

            // Null is an error. An empty list ends the run before the linked list is fetched.
            List<String> deviceStrList = enDeCloudDataManager.executeGetNonProxyAgilityDeviceList();
            if (deviceStrList == null) {
                throw new Exception("Unable to get non-proxy agility device list");
            }

            int totalRows = deviceStrList.size();
            if (totalRows == 0) {
                return;
            }

            List<AgilityDevice> linkedAgilityDevices = enDeCloudDataManager.executeGetLinkedAgilityDeviceList();
            if (linkedAgilityDevices == null) {
                throw new Exception("Unable to get linked agility device list");
            }

            // Lookup keyed by device string. Null or empty strings are skipped, and a duplicate
            // string keeps the last entry, which is harmless because only containsKey is used.
            Map<String, AgilityDevice> linkedAgilityDeviceMap = new HashMap<>();
            for (AgilityDevice agilityDevice : linkedAgilityDevices) {
                if (agilityDevice.getDeviceString() == null || agilityDevice.getDeviceString().isEmpty()) {
                    continue;
                }

                linkedAgilityDeviceMap.put(agilityDevice.getDeviceString(), agilityDevice);
            }

            List<String> toBeProcessedDeviceList = new ArrayList<>();
            // Collects device strings missing from the map and stops once 20 are gathered. For
            // example, with 50 unlinked devices, this run sends the first 20 in list order.
            // Duplicates in the source list are each added.
            for (String deviceStr : deviceStrList) {
                if (!linkedAgilityDeviceMap.containsKey(deviceStr)) {
                    toBeProcessedDeviceList.add(deviceStr);
                }

                if (toBeProcessedDeviceList.size() >= NUMBERS_OF_DEVICE_PER_REQUEST) {
                    break;
                }
            }

            // Skips the request when every device is already linked.
            if (!toBeProcessedDeviceList.isEmpty()) {
                executeDeviceLinking(toBeProcessedDeviceList);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends one linking request for the given device strings and records the result from the
     * reply.
     */
    private void executeDeviceLinking(List<String> agilityDeviceList) {
        try {
            if (agilityDeviceList == null) {
                return;
            }

            // Joins the device strings with commas; this same string is passed to
            // saveLinkedAgilityDevices on success.
            StringBuilder devicesBuilder = new StringBuilder();
            int count = 0;
            for (String agilityDevice : agilityDeviceList) {
                if (count > 0) {
                    devicesBuilder.append(",");
                }
                devicesBuilder.append(agilityDevice);
                count++;
            }
            String agilityDevices = devicesBuilder.toString();

            String data = enDeCloudDataManager.executeGetRequestingAgilityDeviceLinkingData(agilityDevices);
            if (data == null) {
                logger.error("Unable to get agility device linking request data");
                return;
            }

            Headers headers = new Headers.Builder()
                    .add("content-type", "text/plain; charset=utf-8")
                    .build();

            RequestBody requestBody = RequestBody.create(data, GeneralDefines.TEXT_PLAIN_MEDIA_TYPE);

            // Uses PUT to the "/ai/dv/lk" API path, where the data job uses POST; the base URL
            // depends on the staging flag.
            Request request = new Request.Builder()
                    .url(GeneralDefines.getEDCSApiURL("/ai/dv/lk", customServerConfiguration.isStagingEnvironment()))
                    .headers(headers)
                    .put(requestBody)
                    .build();

            Call call = httpClient.newCall(request);
            Response response = call.execute();

            int statusCode = response.code();
            // Other HTTP codes close the response and are logged as an error by the catch, leaving
            // nothing saved.
            if (statusCode != 200 && statusCode != 400 && statusCode != 401) {
                response.close();
                throw new Exception("Error occurred for sending agility data (status code: " + statusCode + ")");
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new Exception("Response body empty for agility request");
            }

            String responseBodyContent = responseBody.string();
            JSONObject responseData = new JSONObject(responseBodyContent);
            if (!responseData.has("status")) {
                throw new Exception("Status not found in response data");
            }

            int status = responseData.getInt("status");
            if (status == 200) { // success
                logger.info("Agility device linking request sent successfully (total: " + agilityDeviceList.size() + ")");
                // Saves the joined device string as linked only when the JSON status is 200.
                saveLinkedAgilityDevices(agilityDevices);
            }
            else if (status == 400) { // request data problem
                logger.error("Invalid agility device linking request");
            }
            else if (status == 401) { // unauthorized access, set related flag to invalid
                logger.error("Unable to process agility device linking. Agility Intelligence account is invalid and needed to be re-verified.");
                // Nothing is saved for the devices. The account is flagged invalid, and a non-zero
                // result is raised as an error.
                int result = enDeCloudDataManager.executeSetAgilityAccountInvalid();
                if (result != 0) {
                    throw new Exception("Fail to set agility account to invalid (error: " + result + ")");
                }
                logger.info("Agility account has been set to invalid");
            }
            else {
                throw new Exception("Error occurred for sending agility data (status: " + status + ")");
            }
        }
        catch (Exception e) {
            // Connection failures log the message without a stack trace, with the API host name
            // and an optional "/a.b.c.d:port" part replaced by a fixed label.
            if (e instanceof ConnectException) {
                String apiHostRegex = "api.service.example(/([0-9]+\\.){3}[0-9]+:[0-9]+)?";
                String errorContent = e.getMessage();
                if (errorContent.contains("api.service.example")) {
                    errorContent = errorContent.replaceAll(apiHostRegex, "EDC application server");
                }
                logger.error(errorContent);
            }
            else {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * A result of 0 means the save worked. Other codes are logged with the device string and are
     * not passed back to the caller.
     */
    private void saveLinkedAgilityDevices(String agilityDevices) {
        try {
            int result = enDeCloudDataManager.executeSaveLinkedAgilityDevices(agilityDevices);
            if (result != 0) {
                throw new Exception("Unable to save linked agility devices (code: " + result +
                        ", devices: " + agilityDevices + ")");
            }
            else {
                logger.info("Linked agility devices saved");
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
