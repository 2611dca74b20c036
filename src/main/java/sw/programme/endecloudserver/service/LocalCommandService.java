/*
 * Watches the local application data directory for a command file and executes the command it
 * describes: resetting the admin password to default, or shutting down the service. A background
 * thread started after bean construction blocks on a WatchService. For each create or modify event
 * on that file, it reads the command through the data manager and skips content it has already
 * handled, using its checksum. It then writes a response status back before acting further, and
 * for shutdown exits the JVM only after that response is stored.
 */
package sw.programme.endecloudserver.service;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Service;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.LocalAppData;
import sw.programme.endecloudserver.model.LocalCommandData;
import sw.programme.endecloudserver.type.LocalCommand;
import sw.programme.endecloudserver.type.LocalCommandResponseStatus;

@Service
public class LocalCommandService implements Runnable {
	private static final String LOCAL_COMMAND_FILE_NAME = "edc.lcmd";

	private final Logger logger = LoggerFactory.getLogger(LocalCommandService.class);

	@Autowired
	@Qualifier("localAppData")
	private LocalAppData localAppData;

	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;

	/**
	 * Starts empty, so the first valid command is always handled; any later command with the same
	 * checksum is ignored.
	 */
	private String lastChecksum = "";

	@PostConstruct
	private void initialize() {
		// run never returns while watching, so it needs its own thread rather than blocking Spring
		// startup.
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
				Path path = localAppData.getPath();
				// Only the directory is registered, so events arrive for every file in it and are
				// filtered by name below.
				path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

				WatchKey watchKey;
				while ((watchKey = watchService.take()) != null) {
					for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
						try {
							Path filePath = (Path) watchEvent.context();
							if (!filePath.endsWith(LOCAL_COMMAND_FILE_NAME)) {
								continue;
							}

							LocalCommandData localCommandData = enDeCloudDataManager.getLocalCommandData();
							// One save can raise several create and modify events, and the
							// checksum check keeps them from running the command more than once.
							if (localCommandData == null || localCommandData.getChecksum().equals(lastChecksum)) {
								continue;
							}

							LocalCommand localCommand = LocalCommand.getByName(localCommandData.getCommand());
							if (localCommand == LocalCommand.UNKNOWN) {
								continue;
							}

							// Recorded before the command runs, so a command that fails is not
							// retried until the file content changes.
							lastChecksum = localCommandData.getChecksum();
							String responseStatus = null;
							if (localCommand == LocalCommand.RESET_ADMIN_PASSWORD_TO_DEFAULT) {
								int result = enDeCloudDataManager.executeResetAdminPasswordToDefault();
								LocalCommandResponseStatus status;
								if (result == 0) {
									logger.info("Admin password has been reset to default successfully");
									status = LocalCommandResponseStatus.OK;
								} else {
									logger.error("Unable to reset admin password to default (error: " + result + ")");
									status = LocalCommandResponseStatus.SYSTEM_ERROR;
								}

								responseStatus = status.name();
							} else if (localCommand == LocalCommand.SHUTDOWN_SERVICE) {
								responseStatus = LocalCommandResponseStatus.OK.name();
							}

							if (responseStatus == null) {
								continue;
							}

							// The response is written before shutting down so the requester can
							// see OK even though the process then exits.
							int result = enDeCloudDataManager.setLocalCommandResponse(localCommandData.getBatchId(),
									localCommandData.getCommand(), responseStatus);
							if (result != 0) {
								logger.error("Unable to set local command response (command: "
										+ localCommandData.getCommand() + ")");
								continue;
							}

							if (localCommand == LocalCommand.SHUTDOWN_SERVICE) {
								logger.info("Shutting down service...");
								CLEndecloudApplication.setShuttingDownService(true);
								int exitCode = SpringApplication.exit(CLEndecloudApplication.getApplicationContext(),
										() -> 0);
								System.exit(exitCode);
								return;
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}

					// Without reset the key is not queued again and no further events would be
					// delivered.
					watchKey.reset();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
