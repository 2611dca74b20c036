/*
 * Spring-scheduled job that pushes pending agility data to the remote API in batches. Each run
 * does nothing during shutdown, while devices are being unenrolled or deleted, or when the agility
 * account is not usable. Otherwise it takes up to 30 pending ids from EnDeCloudDataManager and
 * posts them 10 at a time. For each batch, the manager builds the text body. The JSON "status" in
 * the reply decides whether the ids are marked complete with or without a device link, or whether
 * the account is flagged invalid. An invalid flag stops later runs at the account check.
 */
package sw.programme.endecloudserver.scheduler;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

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

@Component
public class AgilityDataDeliveryScheduler {
    /**
     * Batch size. For example, 25 pending ids are sent as batches of 10, 10 and 5.
     */
    private static final int NUMBERS_OF_RECORD_PER_REQUEST = 10;
    /**
     * Caps one run at 30 ids, so at most 3 requests of 10 are made per run.
     */
    private static final int MAX_ROWS_FOR_GETTING_AGILITY_DATA_ID_LIST = 30;

    private final Logger logger = LoggerFactory.getLogger(AgilityDataDeliveryScheduler.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private OkHttpClient httpClient;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    /**
     * Spring's fixed delay starts the next run 10 seconds after the previous one ends, so runs of
     * this job do not overlap.
     */
    @Scheduled(fixedDelay = 10 * 1000, initialDelay = 10 * 1000)
    private void executeDelivery() {
        try {
            if (CLEndecloudApplication.isShuttingDownService()) {
                return;
            }

            if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) {
                return;
            }

            AgilityAccount agilityAccount = enDeCloudDataManager.executeGetAgilityAccount();
            // A null account is treated as a failure and thrown, so the catch below logs it.
            if (agilityAccount == null) {
                throw new Exception("Unable to get agility account");
            }

            // An unconfigured, unverified or invalid account ends the run quietly. After a 401
            // reply sets the account invalid, every later run stops here.
            if (agilityAccount.getUsername() == null ||
                    agilityAccount.getUsername().isEmpty() ||
                    !agilityAccount.isVerified() ||
                    !agilityAccount.isValid()) {
                return;
            }

            List<Integer> agilityDataIdList = enDeCloudDataManager.executeGetAgilityDataIdList(MAX_ROWS_FOR_GETTING_AGILITY_DATA_ID_LIST);
            if (agilityDataIdList == null) {
                throw new Exception("Unable to get agility data id list");
            }

            int totalRows = agilityDataIdList.size();
            if (totalRows == 0) {
                return;
            }

            List<Integer> toBeProcessedIdList = new ArrayList<>();
            for (int agilityId : agilityDataIdList) {
                // Shutdown is checked before each id, so a run can stop mid-way. Batches already
                // sent stay sent, and ids still buffered are not posted.
                if (CLEndecloudApplication.isShuttingDownService()) {
                    return;
                }

                toBeProcessedIdList.add(agilityId);
                if (toBeProcessedIdList.size() >= NUMBERS_OF_RECORD_PER_REQUEST) {
                    // The buffer is cleared only after delivery returns. deliverAgilityData
                    // catches its own errors, so a failed batch does not stop later ones.
                    deliverAgilityData(toBeProcessedIdList);
                    toBeProcessedIdList.clear();
                }
            }

            // Sends the leftover partial batch; for example, the last 5 of 25 ids.
            if (!toBeProcessedIdList.isEmpty()) {
                deliverAgilityData(toBeProcessedIdList);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends one batch and, based on the reply, records the outcome through the manager.
     */
    private void deliverAgilityData(List<Integer> agilityDataIdList) {
        try {
            if (agilityDataIdList == null) {
                return;
            }

            // Joins the ids with commas and no spaces; for example, [4, 7, 9] becomes "4,7,9". The
            // same string is later passed to completeRequestingAgilityData.
            StringBuilder idsBuilder = new StringBuilder();
            int count = 0;
            for (int agilityDataId : agilityDataIdList) {
                if (count > 0) {
                    idsBuilder.append(",");
                }
                idsBuilder.append(agilityDataId);
                count++;
            }
            String agilityDataIds = idsBuilder.toString();

            // The manager turns the id string into the body text; a null result skips this batch.
            String data = enDeCloudDataManager.executeGetRequestingAgilityData(agilityDataIds);
            if (data == null) {
                logger.error("Unable to get agility requesting data");
                return;
            }

            Headers headers = new Headers.Builder()
                    .add("content-type", "text/plain; charset=utf-8")
                    .build();

            RequestBody requestBody = RequestBody.create(data, GeneralDefines.TEXT_PLAIN_MEDIA_TYPE);

            // POST to the "/ai/dt" API path; the staging flag picks which base URL GeneralDefines
            // builds.
            Request request = new Request.Builder()
                    .url(GeneralDefines.getEDCSApiURL("/ai/dt", customServerConfiguration.isStagingEnvironment()))
                    .headers(headers)
                    .post(requestBody)
                    .build();

            Call call = httpClient.newCall(request);
            // Synchronous call that blocks the scheduler thread until the reply arrives or the
            // call fails.
            Response response = call.execute();

            int statusCode = response.code();
            // Only HTTP 200, 400 and 401 are read further. Any other code closes the response and
            // goes to the catch without changing any records.
            if (statusCode != 200 && statusCode != 400 && statusCode != 401) {
                response.close();
                throw new Exception("Error occurred for sending agility data (status code: " + statusCode + ")");
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new Exception("Response body empty for agility request");
            }

            String responseBodyContent = responseBody.string();
            // The outcome comes from the JSON "status" field, not the HTTP code; a body without
            // that field is an error.
            JSONObject responseData = new JSONObject(responseBodyContent);
            if (!responseData.has("status")) {
                throw new Exception("Status not found in response data");
            }

            int status = responseData.getInt("status");
            if (status == 200) { // success
                logger.info("Agility data sent successfully (total: " + agilityDataIdList.size() + ")");
                // Marks the batch complete with the device-linked flag set to true.
                completeRequestingAgilityData(agilityDataIds, true);
            }
            else if (status == 400) { // device link problem
                logger.error("Invalid agility data request");
                // Still marks the batch complete, but with the device-linked flag set to false.
                completeRequestingAgilityData(agilityDataIds, false);
            }
            else if (status == 401) { // unauthorized access, set related flag to invalid
                logger.error("Unable to process agility data. Agility Intelligence account is invalid and needed to be re-verified.");
                // The ids are not marked complete. A non-zero result from the manager is treated
                // as failure.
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
            // For connection failures, logs only the message, without a stack trace. The API host
            // name, plus an optional "/a.b.c.d:port" part after it, is replaced with the label
            // "EDC application server".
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
     * The manager returns 0 on success. Any other code is logged with the ids and flag, and is not
     * passed back to the caller.
     */
    private void completeRequestingAgilityData(String agilityDataIds, boolean deviceLinked) {
        try {
            int result = enDeCloudDataManager.executeCompleteRequestingAgilityData(agilityDataIds, deviceLinked);
            if (result != 0) {
                throw new Exception("Unable to complete requesting agility data (code: " + result +
                        ", ids: " + agilityDataIds +
                        ", device linked: " + deviceLinked + ")");
            }
            else {
                logger.info("Requesting agility data completed");
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
