package stubs.windows;

/**
 * STAND-IN for a Windows host: a Java agent that makes the server believe it runs on Windows.
 *
 * <p>The server refuses to start unless commons-lang3's {@code SystemUtils.IS_OS_WINDOWS} is true,
 * which is read from the {@code os.name} system property. Passing {@code -Dos.name=Windows} on the
 * command line breaks the Linux JDK itself, because some JDK classes pick their platform code from
 * {@code os.name} when they are first initialized (Tomcat then fails with
 * {@code ClassNotFoundException: jdk/net/WindowsSocketOptions}). So this agent first initializes
 * those classes under the real OS name and only then sets {@code os.name} to "Windows 10".
 *
 * <p>Use: {@code java -javaagent:windows-agent.jar ...}; the jar's manifest has
 * {@code Premain-Class: stubs.windows.WindowsHostAgent}.
 */
public final class WindowsHostAgent {

    /** JDK classes whose static initializers choose platform code or paths by os.name. */
    private static final String[] OS_DEPENDENT_CLASSES = {
        "jdk.net.ExtendedSocketOptions",     // socket options: jdk.net.LinuxSocketOptions
        "java.lang.ProcessImpl",             // process launching: fails on an unknown OS
        "java.lang.ProcessBuilder$Redirect", // Redirect.DISCARD: /dev/null rather than NUL
        "sun.net.PortConfig",                // ephemeral port range: fails on an unknown OS
    };

    private WindowsHostAgent() {
    }

    public static void premain(String args) throws ClassNotFoundException {
        // The system class loader delegates to the platform and boot loaders, which define these.
        for (String name : OS_DEPENDENT_CLASSES) {
            Class.forName(name, true, ClassLoader.getSystemClassLoader());
        }
        System.setProperty("os.name", "Windows 10");
    }
}
