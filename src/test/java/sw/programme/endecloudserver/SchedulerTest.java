package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.scheduler.ConnectionDetectionScheduler;
import sw.programme.endecloudserver.scheduler.InvalidDeviceCheckingScheduler;
import sw.programme.endecloudserver.type.DeviceStatus;

/**
 * The device schedulers. They also run by themselves (the checksum check after 5 s, the
 * connection check after 10 s), so each test runs its scheduler once more and checks the end
 * state.
 */
class SchedulerTest extends ServerTestSupport {

    @Autowired
    private EnDeCloudDataManager manager;
    @Autowired
    private ConnectionDetectionScheduler connectionDetectionScheduler;
    @Autowired
    private InvalidDeviceCheckingScheduler invalidDeviceCheckingScheduler;

    /** Device 2 is CONNECTED in the store but has not reported since it was made. */
    @Test
    void silentDeviceIsMarkedDisconnected() {
        ReflectionTestUtils.invokeMethod(connectionDetectionScheduler, "checkConnection");
        assertThat(manager.executeGetDeviceById(2).getStatus()).isEqualTo(DeviceStatus.DISCONNECTED);
    }

    /** Device 3's record checksum is wrong; devices with a right one stay. */
    @Test
    void deviceWithWrongChecksumIsRemoved() {
        invalidDeviceCheckingScheduler.start();
        assertThat(manager.executeGetDeviceById(3)).isNull();
        assertThat(manager.executeGetDeviceById(2)).isNotNull();
        assertThat(manager.executeGetDeviceById(4)).isNotNull();
    }
}
