/*
 * Tracks how many requests are in progress and turns that count into a load percentage (the "water
 * level"). Callers pair increaseRequestCount with decreaseRequestCount around each request, and
 * getWaterLevel divides the current count by the thread headroom left in the JVM.
 */
package sw.programme.endecloudserver.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileService {
	public static final int MAX_ALLOWED_WATER_LEVEL = 65;

	private static final int DEFAULT_THREAD_MAX = 200;

	@Value("${server.tomcat.threads.max}")
	private String threadsMaxValue;

	private int requestCount;
	private int tomcatThreadsMax;

	public FileService() {
		requestCount = 0;
		tomcatThreadsMax = 0; // 아직 설정되지 않음
	}

	/**
	 * Must be matched by one decreaseRequestCount call, or the count drifts and the water level
	 * stays inflated.
	 */
	public synchronized void increaseRequestCount() {
		requestCount++;
	}

	public synchronized void decreaseRequestCount() {
		requestCount--;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public int getWaterLevel() {
		// Loaded on first call because the injected property is not yet set in the constructor; a
		// non-numeric value makes parseInt throw.
		if (tomcatThreadsMax == 0) {
			// tomcat 최대 쓰레드 수가 설정되지 않았을 경우 설정 시도
			if (threadsMaxValue != null && !threadsMaxValue.isEmpty()) {
				tomcatThreadsMax = Integer.parseInt(threadsMaxValue);
			} else {
				// 알 수 없을 경우 기본 값 설정
				tomcatThreadsMax = DEFAULT_THREAD_MAX;
			}
		}

		// Thread.activeCount counts every live thread in the current thread group, not only
		// request threads.
		int allowedRequests = tomcatThreadsMax - Thread.activeCount(); // 사용가능한
																		// 최대 요청
																		// 수

		int waterLevel;
		if (allowedRequests <= 0) {
			waterLevel = 100;
		} else {
			// Rounds up, so 48 requests with 200 max and 40 active threads gives 48/160 = 0.3 and
			// a result of 30, while 1 request against 160 still reports 1; the result can exceed
			// 100.
			waterLevel = (int) Math.ceil((requestCount * 1.0) / (allowedRequests * 1.0) * 100.0);
		}

		return waterLevel;
	}
}
