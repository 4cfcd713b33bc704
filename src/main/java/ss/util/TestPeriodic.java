/*
 * Exercises a PeriodicEvent subclass from main: starts it, waits about 100 seconds, then calls
 * quit, ignoring any exception.
 */
package ss.util;

class TestPeriodic extends PeriodicEvent {

    public TestPeriodic() {
        super(30, "Test");        
        setTimeoutSeconds(10);
    }

    @Override
    public boolean runTask() throws Exception {

        System.out.println("runTask start...");
        // Sleeps 5000 ms, half of the 10-second timeout set in the constructor.
        sleepFor(5000);

        return false;
    }

    public static void main(String[] args) {
        try {
            TestPeriodic t = new TestPeriodic();
            t.start();
            // Ten sleeps of 10000 ms add up to roughly 100 seconds.
            for (int x = 0; x < 10; x++) {
                Thread.sleep(10000);
            }
            t.quit();
        } catch (Exception e) {
        }
    }
}
