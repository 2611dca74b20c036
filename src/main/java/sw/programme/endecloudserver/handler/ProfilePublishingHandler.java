/*
 * Builds a profile-info message for one profile and broadcasts it over STOMP to that profile's own
 * topic, packaged as a Runnable so it can run on another thread. run first fetches the profile
 * detail from the data manager, then the blacklist package names derived from that detail. It
 * packs both, with the file server port, into a ProfileAG, wraps that under the PROFILE_INFO
 * command name and sends it. Any failure, including a missing detail, is logged and swallowed, so
 * nothing is sent and the caller never sees an exception.
 */
package sw.programme.endecloudserver.handler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ProfileAG;
import sw.programme.endecloudserver.model.ProfileDetail;
import sw.programme.endecloudserver.model.TopicMessageData;
import sw.programme.endecloudserver.type.ServerCommand;

public class ProfilePublishingHandler implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(ProfilePublishingHandler.class);
    private final EnDeCloudDataManager enDeCloudDataManager;
    private final Profile profile;
    private final SimpMessagingTemplate messagingTemplate;
    /**
     * Copied into every published payload, so subscribers receive the port next to the adc file
     * ids.
     */
    private final int fileServerPort;

    public ProfilePublishingHandler(Profile profile, EnDeCloudDataManager enDeCloudDataManager, SimpMessagingTemplate messagingTemplate, int fileServerPort) {
        this.profile = profile;
        this.enDeCloudDataManager = enDeCloudDataManager;
        this.messagingTemplate = messagingTemplate;
        this.fileServerPort = fileServerPort;
    }

    @Override
    public void run() {
        try {
            ProfileDetail profileDetail = enDeCloudDataManager.executeGetProfileDetail(profile.getId());

            // A null detail is turned into an exception so the shared catch logs it with the
            // profile id, and the send is skipped.
            if(profileDetail == null)
                throw new Exception("Unable to get profile detail (profile id: " + profile.getId() +")");

            List<String> blacklistPkgs = enDeCloudDataManager.getBlacklistPackageNames(profileDetail);

            ProfileAG profileAG = new ProfileAG(profileDetail.getId(), profileDetail.getName(), profileDetail.getLatestVersion(), profileDetail.getLatestRevisionId(), profileDetail.getAdcFileId(),
                    profileDetail.getAdcFileRevisionId(), profileDetail.getAdcFileName(), fileServerPort, profileDetail.getAgilitySettings(), profileDetail.getApps(), blacklistPkgs);

            TopicMessageData topicMessageData = new TopicMessageData(ServerCommand.PROFILE_INFO.name(), profileAG);

            // For example, profile id 42 gives "/topic/profile/42", so only subscribers to that
            // profile receive the message.
            String destination = String.format("/topic/profile/%d", profile.getId());

            messagingTemplate.convertAndSend(destination, topicMessageData);
        }
        catch(Exception e) {
            // run cannot throw checked exceptions, so errors surface only in this log entry.
            logger.error(e.getMessage(), e);
        }
    }
}
