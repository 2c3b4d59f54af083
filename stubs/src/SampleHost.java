/*
 * Stand-in for the application that hosts the ThreadOpt agent: named threads that burn CPU
 * (Busy-1, Busy-2) and named threads that sleep (Sleeper-1, Sleeper-2) for the number of seconds
 * given as its argument, then it exits.
 */
public class SampleHost {
    public static void main(String[] args) throws InterruptedException {
        final long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
        for (int i = 1; i <= 2; i++) {
            Thread busy = new Thread(() -> {
                while (System.currentTimeMillis() < end) {
                }
            }, "Busy-" + i);
            Thread sleeper = new Thread(() -> {
                try {
                    Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                }
            }, "Sleeper-" + i);
            busy.setDaemon(true);
            sleeper.setDaemon(true);
            busy.start();
            sleeper.start();
        }
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
    }
}
