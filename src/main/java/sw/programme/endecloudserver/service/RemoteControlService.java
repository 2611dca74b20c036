/*
 * Runs a Jetty WebSocket server on a fixed port that relays raw bytes between a WebSocket client
 * and a TCP socket on one device. Callers set the device and console session id, then call
 * startService. The server starts on a single background thread, and every upgrade is answered
 * with one shared RemoteControlWebSocket. That object opens the device socket on connect, pumps
 * device output to the client on its own thread, and writes incoming frame payloads to the device.
 * A scheduled check stops everything once setLastUpdateTimeMillis has not been called for more
 * than 30 seconds, and stopService clears all state.
 */
package sw.programme.endecloudserver.service;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import sw.programme.endecloudserver.model.Device;

@Service
public class RemoteControlService {
	private static final int WS_PORT = 50238;
	private static final int MAX_TIME_DIFF_MILLIS = 30000;

	private final Logger logger = LoggerFactory.getLogger(RemoteControlService.class);

	/**
	 * Each server task blocks here in join until that server stops, so tasks run one at a time; a
	 * newly started server waits behind the previous one's join.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	private Server webSocketServer;
	private RemoteControlWebSocket remoteControlWebSocket;
	private String consoleSessionId;
	private Device device;
	private long lastUpdateTimeMillis;

	/**
	 * Example: a last update at T checked at T+40000 ms gives a difference above 30000, so the
	 * service stops; a value of 0 means no update has been recorded and disables the timeout.
	 */
	@Scheduled(fixedDelay = 10000, initialDelay = 10000)
	private void checkService() {
		try {
			if (!isServiceRunning()) {
				return;
			}

			if (lastUpdateTimeMillis > 0 && (System.currentTimeMillis() - lastUpdateTimeMillis) > MAX_TIME_DIFF_MILLIS) {
				stopService(); // 마지막 업데이트 이후로 일정 시간이 지나면 서비스 종료
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Right after startService this can still be false, because server.start runs asynchronously
	 * on the executor thread.
	 */
	public synchronized boolean isServiceRunning() {
		return webSocketServer != null && webSocketServer.isRunning() && consoleSessionId != null
				&& !consoleSessionId.isEmpty() && device != null;
	}

	public synchronized void setConsoleSessionId(String consoleSessionId) {
		this.consoleSessionId = consoleSessionId;
	}

	public synchronized String getConsoleSessionId() {
		return consoleSessionId;
	}

	public synchronized void setDevice(Device device) {
		this.device = device;
	}

	public synchronized Device getDevice() {
		return device;
	}

	public synchronized void setLastUpdateTimeMillis(long timeMillis) {
		this.lastUpdateTimeMillis = timeMillis;
	}

	public synchronized boolean startService() {
		try {
			if (device == null || device.getIp() == null || device.getIp().isEmpty()) {
				return false;
			}

			// stopService nulls device and consoleSessionId, so they are saved and restored around
			// the restart.
			if (webSocketServer != null) {
				Device startDevice = device;
				String startConsoleSessionId = consoleSessionId;
				stopService(); // 실행 중일 경우 일단 정지
				device = startDevice;
				consoleSessionId = startConsoleSessionId;
			}

			// The creator returns this same instance for every upgrade, so a second client calls
			// onConnect on it and replaces the first client's device socket.
			remoteControlWebSocket = new RemoteControlWebSocket(device);
			WebSocketHandler webSocketHandler = new WebSocketHandler() {
				@Override
				public void configure(WebSocketServletFactory webSocketServletFactory) {
					webSocketServletFactory
							.setCreator((servletUpgradeRequest, servletUpgradeResponse) -> remoteControlWebSocket);
				}
			};

			Server server = new Server(WS_PORT);
			server.setHandler(webSocketHandler);
			// Assigned before start completes, so a true return means the start was queued, not
			// that the port is bound.
			webSocketServer = server;
			executorService.execute(() -> {
				try {
					logger.info("[RC] Starting service...");
					server.start();
					server.join(); // 대기
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			});

			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Closes the device socket before shutting down its reader executor and stopping Jetty;
	 * resetting lastUpdateTimeMillis to 0 also disables the timeout check.
	 */
	public synchronized boolean stopService() {
		try {
			if (remoteControlWebSocket != null) {
				remoteControlWebSocket.closeSocket();
				remoteControlWebSocket.executorService.shutdown();
				remoteControlWebSocket = null;
			}

			if (webSocketServer != null) {
				webSocketServer.stop();
				webSocketServer.destroy();
				webSocketServer = null;

				logger.info("[RC] Service stopped");
			}

			consoleSessionId = null;
			device = null;
			lastUpdateTimeMillis = 0;

			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	@WebSocket
	public static class RemoteControlWebSocket {
		private final Logger logger = LoggerFactory.getLogger(RemoteControlWebSocket.class);

		private static final int DEVICE_PORT = 23058;
		private static final int OUT_BUFFER_SIZE = 65535;
		private static final int IN_BUFFER_SIZE = 4096;

		private final ExecutorService executorService = Executors.newSingleThreadExecutor();

		private final Device device;
		private Socket socket;
		/**
		 * Reused for every frame; onFrame splits a payload into chunks of at most 65535 bytes, so
		 * 100000 bytes are written as 65535 and then 34465.
		 */
		private final byte[] outputBuffer = new byte[OUT_BUFFER_SIZE];

		public RemoteControlWebSocket(Device device) {
			this.device = device;
		}

		@OnWebSocketConnect
		public void onConnect(final Session session) {
			try {
				if (device == null || device.getIp() == null || device.getIp().isEmpty()) {
					logger.error("[RC] Unable to connect to device");
					return;
				}

				// Drops any earlier device connection so this instance holds at most one socket.
				closeSocket();
				logger.info("[RC] Connecting to " + device.getModel() + " (" + device.getSerialNumber() + ")");
				socket = new Socket(device.getIp(), DEVICE_PORT);
				logger.info("[RC] " + device.getModel() + " (" + device.getSerialNumber() + ") connected");

				// Runs on this instance's single thread and forwards each read of up to 4096 bytes
				// as one binary message; it ends at end of stream, which closeSocket causes
				// through shutdownInput.
				executorService.execute(() -> {
					try (BufferedInputStream in = new BufferedInputStream(socket.getInputStream())) {
						byte[] buffer = new byte[IN_BUFFER_SIZE];
						int length;
						while ((length = in.read(buffer, 0, IN_BUFFER_SIZE)) != -1) {
							session.getRemote().sendBytes(ByteBuffer.wrap(buffer, 0, length));
						}
					} catch (Exception e) {
						logger.error(e.toString());
						logger.debug(e.getMessage(), e);
					}
				});
			} catch (Exception e) {
				// A refused connection is logged as one line without a stack trace.
				if (e instanceof ConnectException) { // Connection refused
					logger.error(e.getMessage() + " " + device.getModel() + " (" + device.getSerialNumber() + ")");
				} else {
					logger.error(e.getMessage(), e);
				}
			}
		}

		@OnWebSocketFrame
		public void onFrame(Frame frame) {
			try {
				// Ping, pong and close frames and empty frames are ignored, and data arriving
				// before the device is connected is dropped.
				if (socket == null || socket.isOutputShutdown() || frame.getType().isControl() || !frame.hasPayload()) {
					return;
				}

				ByteBuffer buffer = frame.getPayload();
				while (buffer.hasRemaining()) {
					int length = Math.min(buffer.remaining(), OUT_BUFFER_SIZE);
					buffer.get(outputBuffer, 0, length);

					socket.getOutputStream().write(outputBuffer, 0, length);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			try {
				if (socket != null) {
					closeSocket();

					logger.info("[RC] Connection closed (status: " + statusCode + ", reason: " + reason + ") "
							+ device.getModel() + " (" + device.getSerialNumber() + ")");
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		/**
		 * Shutting down input first ends the reader loop with end of stream before the socket
		 * closes; the field is nulled so onFrame stops writing.
		 */
		public void closeSocket() {
			try {
				if (socket != null) {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
					socket = null;

					logger.info("[RC] Connection closed " + device.getModel() + " (" + device.getSerialNumber() + ")");
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
