// Stand-in for TensorFlow Lite's interpreter options: thread count and hardware acceleration.
package interpreter;

/** Settings an interpreter is built with; the Java stand-in runs on the calling thread. */
public class InterpreterOptions {
    /** Worker threads, -1 for the runtime's choice. */
    public int numThreads = -1;
    /** Whether delegates or accelerated kernels may be used. */
    public boolean useAcceleration = true;

    /** The files build it with 7; the stand-in takes every setting from the fields below. */
    public InterpreterOptions(int defaults) {}
}
