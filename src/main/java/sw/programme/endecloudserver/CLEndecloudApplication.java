/*
 * Starts the web server only after a fixed sequence of checks: it must run on Windows, the
 * arguments must include a server address, a positive server port and a positive file-server port,
 * an exclusive lock on a file in the local app data folder must be acquired, and no other process
 * of the main service may be running. The current process id is then written to a read-only pid
 * file, and Spring Boot is started with the same arguments. Any failure along the way is logged
 * and the server is not started. Static fields give other code the running context and a shared
 * shutting-down flag.
 */
package sw.programme.endecloudserver;

import java.io.File;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationPid;
import org.springframework.context.ConfigurableApplicationContext;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.LocalAppData;
import sw.programme.endecloudserver.model.ProcessCheckingResult;

@SpringBootApplication
public class CLEndecloudApplication {

    private static final Logger logger = LoggerFactory.getLogger(CLEndecloudApplication.class);

    /**
     * Stays null until the Spring run completes, and stays null for good if any startup check
     * fails.
     */
    private static ConfigurableApplicationContext applicationContext;

    /**
     * Kept in a static field so the channel, and the lock that belongs to it, stay open for the
     * life of the process; closing the channel would release the lock.
     */
    private static FileChannel lockFileChannel;

    /**
     * False until some caller sets it; writes go through the synchronized setter.
     */
    private static boolean shuttingDownService = false;

    public static ConfigurableApplicationContext getApplicationContext () {
        return applicationContext;
    }

    public static boolean isShuttingDownService() {
        return shuttingDownService;
    }

    public static synchronized void setShuttingDownService(boolean shuttingDownService) {
        CLEndecloudApplication.shuttingDownService = shuttingDownService;
    }

    public static void main(String[] args) {
        try {
            // An unsupported platform ends the process with exit status 0, not an error status.
            if (!SystemUtils.IS_OS_WINDOWS) {
                logger.error("This application only supports Windows Platform presently");
                System.exit(0);
                return;
            }

            LocalAppData localAppData = new LocalAppData();

            // A null path becomes an exception that the final catch logs, so the server never
            // starts.
            if (localAppData.getPath() == null)
                throw new Exception("Unable to get local app data");
            Path endecloudLocalAppDataPath = localAppData.getPath();

            boolean invalidStart = false;

            if (args.length == 0)
                invalidStart = true;
            else {
                boolean hasServerAddrArgument = false, hasServerPortArgument = false;
                int fileServerPort = -1;

                for (String arg: args) {
                    // Arguments that do not split into exactly two parts are ignored. For example,
                    // "--server.port=" splits to one part because trailing empty strings are
                    // dropped, and "a=b=c" splits to three.
                    String[] argInfo = arg.split("=");
                    if (argInfo.length != 2)
                        continue;
                    if (argInfo[0].equals("--server.address") && !argInfo[1].isEmpty())
                        hasServerAddrArgument = true;
                    else if (argInfo[0].equals("--server.port")) {
                        int port = -1;
                        try {
                            port = Integer.parseInt(argInfo[1]);
                        }
                        catch (Exception ignore) {}
                        // An unparsable value leaves the port at -1, so only a positive number
                        // counts as present.
                        if (port > 0)
                            hasServerPortArgument = true;
                    }
                    else if (argInfo[0].equals("--fsvr-port")) {
                        try {
                            // A later value that fails to parse leaves the previously parsed value
                            // in place.
                            fileServerPort = Integer.parseInt(argInfo[1]);
                        }
                        catch (Exception ignore) {}
                    }
                }

                if (!hasServerAddrArgument || !hasServerPortArgument || fileServerPort <= 0)
                    invalidStart = true;
            }

            if (invalidStart) {
                logger.info("Invalid start");
                System.exit(0);
                return;
            }

            Path lockFilePath = Paths.get(endecloudLocalAppDataPath.toString(), GeneralDefines.LOCK_FILE_NAME);
            lockFileChannel = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process already holds the lock, which stops a
            // second instance here before the process check runs.
            FileLock lock = lockFileChannel.tryLock();
            if (lock == null)
                throw new Exception("Application is running");

            String currentPID = new ApplicationPid().toString();

            EnDeCloudDataManager enDeCloudDataManager = new EnDeCloudDataManager();

            ProcessCheckingResult processCheckingResult = enDeCloudDataManager.checkMainServiceProcess();
            if (processCheckingResult == null)
                throw new Exception("Unable to check main service");
            int resultCode = processCheckingResult.getCode();
            // 0: nothing else running, 1: running pids were found, anything else is an error
            if (resultCode != 0) {
                if (resultCode == 1) {
                    int[] runningPids = processCheckingResult.getPids();
                    if (runningPids == null)
                        throw new Exception("Unable to get main service running pids");
                    boolean hasAnotherProcessRunning = false;
                    // The process's own pid is skipped. If the list holds only the current pid,
                    // for example [4120] with currentPID "4120", startup continues.
                    for (int pidInt: runningPids) {
                        if (!String.valueOf(pidInt).equals(currentPID)) {
                            hasAnotherProcessRunning = true;
                            break;
                        }
                    }
                    if (hasAnotherProcessRunning)
                        throw new Exception("Another service is already running.");
                }
                else
                    throw new Exception("Unable to check main service (error: " + resultCode + ")");
            }

            File pidFile = new File(endecloudLocalAppDataPath.toString() + "/" + GeneralDefines.PID_FILE_NAME);
            if (!pidFile.exists() && !pidFile.createNewFile())
                throw new Exception("Unable to create pid file");
            // The file is made writable first because a previous run left it read-only; FileWriter
            // then overwrites it rather than appending.
            if (!pidFile.setWritable(true))
                throw new Exception("Unable to set writable for pid file");
            try (FileWriter writer = new FileWriter(pidFile)) {
                writer.write(currentPID);
                writer.flush();
            }
            // Marked read-only again after the current pid is written.
            if (!pidFile.setReadOnly())
                throw new Exception("Readonly attribute cannot be set for pid file");

            // The original arguments are passed through so that Spring exposes "--server.address",
            // "--server.port" and "--fsvr-port" as environment properties, which the server
            // configuration reads.
            applicationContext = SpringApplication.run(CLEndecloudApplication.class, args);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
